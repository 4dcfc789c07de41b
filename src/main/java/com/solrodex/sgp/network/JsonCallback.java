/*
 * Callback through which GetJsonTask hands its result object to the caller.
 */
package com.solrodex.sgp.network;

import org.json.JSONObject;

public interface JsonCallback {
	public void onResult(JSONObject json);
}
