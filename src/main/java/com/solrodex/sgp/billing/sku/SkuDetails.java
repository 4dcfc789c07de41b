/*
 * Parses one product-detail JSON string into its product id, type, price, title and description,
 * and keeps the raw string for toString. The item type is given by the caller, or is "inapp" when
 * the one-argument constructor is used.
 */
package com.solrodex.sgp.billing.sku;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    String itemType;
    String productId;
    String type;
    String price;
    String title;
    String description;
    String json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        json = jsonSkuDetails;
        // Malformed JSON throws JSONException from here. A missing key does not throw, because
        // optString yields an empty string for it.
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
