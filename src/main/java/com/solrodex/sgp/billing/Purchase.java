/*
 * Parses one Google Play in-app purchase. It keeps the raw INAPP_PURCHASE_DATA JSON and its
 * signature unchanged, and the constructor reads the order id, the product id (returned as the
 * sku) and the purchase token from that JSON once.
 */
package com.solrodex.sgp.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play のアプリ内アイテム購入情報
 */
public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String orderId;
	private final String sku;
	private final String token;

	/**
	 * @param jsonPurchaseInfo INAPP_PURCHASE_DATA の JSON
	 * @param signature INAPP_DATA_SIGNATURE
	 * @throws JSONException JSON として読めない場合
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		// The JSONObject constructor throws JSONException for text that is not a JSON object.
		// optString gives an empty string for a missing key, so the three parsed getters never
		// return null.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.orderId = o.optString("orderId");
		this.sku = o.optString("productId");
		this.token = o.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase:" + originalJson;
	}
}
