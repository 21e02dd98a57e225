/*
 * Holds build-wide constants; LOG_DEBUG is always the inverse of IS_LIVE, so toggling IS_LIVE
 * flips both.
 */
package com.ixnofen.jrf;

public class Config {

    public static final boolean IS_LIVE = true;

    public static final boolean LOG_DEBUG = !IS_LIVE;
    public static final String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
    public static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";

}
