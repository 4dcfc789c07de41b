/*
 * Receives the JSON result of an asynchronous operation such as Google sign-in.
 */
package com.solrodex.sgp.auth;

import org.json.JSONObject;

/**
 * コールバック用インターフェース
 */
public interface JsonCallback {
    void onResult(JSONObject result);
}
