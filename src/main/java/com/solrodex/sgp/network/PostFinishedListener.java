/*
 * Callback through which PostTask and PostJsonTask report a reply; PostJsonTask may pass null.
 */
package com.solrodex.sgp.network;

import org.json.JSONObject;

/**
 * json解析結果通知Callback
 */
public interface PostFinishedListener {
    public void onPostFinished(JSONObject json);
}
