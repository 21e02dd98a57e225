/*
 * Static logging methods with and without a tag; every body is empty, so each call returns at once
 * and produces no output.
 */
package com.ixnofen.jrf.utils;

public class MCLog {
    private static final String LOG_TAG = "JRF";

    public static void v(String message) { }
    public static void e(String message) { }
    public static void d(String message) { }

    public static void v(String tag, String message) { }
    public static void e(String tag, String message) { }
    public static void d(String tag, String message) { }
}
