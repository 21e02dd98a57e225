/*
 * JSON reply mapping urls, apis and cookies to string maps, plus an authenticated flag that
 * getLoggedIn exposes; cookies has no getter here.
 */
package com.ixnofen.jrf.service;

import com.google.api.client.util.Key;

import java.util.Map;

public class MaintenanceResponse {

    @Key("urls")
    private Map<String, String> urls;

    @Key("apis")
    private Map<String, String> apis;

    @Key("authenticated")
    private boolean authenticated;

    @Key("cookies")
    private Map<String, String> cookies;

    public Map<String, String> getUrls() {
        return urls;
    }

    public Map<String, String> getApis() {
        return apis;
    }

    public boolean getLoggedIn() {
        return authenticated;
    }

}
