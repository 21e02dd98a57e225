/*
 * User profile parsed from JSON via @Key: name, avatar into avatarUrl, and menu_urls into a list
 * of MenuItem entries.
 */
package com.ixnofen.jrf.model;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements Serializable {

    public final static String KEY = "key.user";

    @Key("name")
    private String name;
    @Key("avatar")
    private String avatarUrl;

    @Key("menu_urls")
    private ArrayList<MenuItem> menuItems;

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * Returns the stored list itself, or null when the reply had no menu_urls key.
     */
    public ArrayList<MenuItem> getMenuItems ( ) {
        return menuItems;
    }
}
