/*
 * Minimal JSON reply holding one success flag, false when the key is absent.
 */
package com.ixnofen.jrf.service;

import com.google.api.client.util.Key;

public class ApiResponse {
    @Key("success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
