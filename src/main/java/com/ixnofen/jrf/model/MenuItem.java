/*
 * Menu entry filled by the Google HTTP client JSON parser through the @Key names title, image and
 * url, where image lands in iconUrl. Only url has a setter, so it is the one field that can be
 * rewritten after parsing.
 */
package com.ixnofen.jrf.model;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class MenuItem implements Serializable {
    public static final String ITEM_SHOW = "data_target";

    public static final String ITEM_NOTIFICATIONS = "notifications";

    @Key("title")
    private String title;
    @Key("image")
    private String iconUrl;
    @Key("url")
    private String url;

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
