/*
 * Stand-in for the Google Play app's in-app billing service (the service behind
 * IInAppBillingService, API version 3, type "inapp"). A run or test creates one, gives it the
 * products it sells (addProduct) and hands it to the app as the service bound for
 * "com.android.vending.billing.InAppBillingService.BIND" (Robolectric:
 * shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(...)).
 *
 * A buy is unpaid: getBuyIntent only opens a pending buy, and the result the Play app would hand
 * back (buyResult()) says "user cancelled" (RESPONSE_CODE 1) unless the run or test itself has
 * called setPaid(true); only then is the buy completed, and the purchase is owned (listed by
 * getPurchases) until consumed. Nothing is owned at the start. Every call is recorded as a
 * readable line in the public list calls.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The action of the Intent inside the BUY_INTENT PendingIntent; its extras name the buy. */
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_PACKAGE_NAME = "packageName";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

    private static final String ITEM_TYPE_INAPP = "inapp";

    /** Every call, oldest first. */
    public final List<String> calls = new CopyOnWriteArrayList<String>();

    private final Context context;
    private final Map<String, String[]> products = new LinkedHashMap<String, String[]>();
    /** Owned, not yet consumed purchases by purchase token: {packageName, sku, json, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private String[] pendingBuy = null; // {packageName, sku, developerPayload}
    private boolean paid = false;
    private int buyCount = 0;

    public PlayBillingStandIn(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // ---- set-up and results for the run or test --------------------------------------------

    /** Adds (or replaces) a product the store sells. price is the display text, e.g. "¥480". */
    public synchronized void addProduct(String sku, String price, String title, String description) {
        products.put(sku, new String[] {price, title, description});
    }

    /** Whether a buy is paid. Off unless the run or test switches it on itself. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
        calls.add("setPaid " + paid);
    }

    /** The SKU of the buy opened by the last getBuyIntent and not yet answered, or null. */
    public synchronized String pendingBuySku() {
        return pendingBuy == null ? null : pendingBuy[1];
    }

    /** The Activity result code the Play app would give for the pending buy. */
    public synchronized int buyResultCode() {
        return paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /**
     * The result Intent the Play app would hand back for the pending buy, which it closes.
     * Unpaid: RESPONSE_CODE 1 (user cancelled). Paid: RESPONSE_CODE 0 with INAPP_PURCHASE_DATA
     * (a new order) and INAPP_DATA_SIGNATURE, and the purchase becomes owned.
     */
    public synchronized Intent buyResult() {
        if (pendingBuy == null) {
            throw new IllegalStateException("no buy is pending (getBuyIntent was not called)");
        }
        String packageName = pendingBuy[0];
        String sku = pendingBuy[1];
        String payload = pendingBuy[2];
        pendingBuy = null;
        Intent result = new Intent();
        if (!paid) {
            result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            calls.add("buyResult " + sku + " -> cancelled (unpaid)");
            return result;
        }
        String[] purchase = newPurchase(packageName, sku, payload);
        result.putExtra("RESPONSE_CODE", RESULT_OK);
        result.putExtra("INAPP_PURCHASE_DATA", purchase[2]);
        result.putExtra("INAPP_DATA_SIGNATURE", purchase[3]);
        calls.add("buyResult " + sku + " -> paid " + purchase[2]);
        return result;
    }

    /**
     * Makes the app's package own an unconsumed purchase of sku (as a buy paid earlier but never
     * consumed would). Returns the purchase JSON.
     */
    public synchronized String addOwnedPurchase(String packageName, String sku) {
        String[] purchase = newPurchase(packageName, sku, null);
        calls.add("addOwnedPurchase " + purchase[2]);
        return purchase[2];
    }

    /** The JSON of every owned, unconsumed purchase. */
    public synchronized List<String> ownedPurchases() {
        List<String> list = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            list.add(purchase[2]);
        }
        return list;
    }

    // ---- IInAppBillingService -------------------------------------------------------------

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only type "inapp" is supported here, so "subs" gets 3 (billing unavailable), unlike the
        // Play billing service, which also accepts "subs" at API version 3.
        int code = supported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        calls.add("isBillingSupported " + apiVersion + " " + packageName + " " + type + " -> " + code);
        return code;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (!supported(apiVersion, type)) {
            answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        } else if (ids == null) {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
        } else {
            ArrayList<String> details = new ArrayList<String>();
            for (String id : ids) {
                String[] product = products.get(id);
                if (product == null) {
                    continue;
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("productId", id);
                    json.put("type", ITEM_TYPE_INAPP);
                    // The details carry only productId, type, price, title and description, unlike
                    // the Play billing service, whose details also give price_amount_micros and
                    // price_currency_code.
                    json.put("price", product[0]);
                    json.put("title", product[1]);
                    json.put("description", product[2]);
                    details.add(json.toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
        }
        calls.add("getSkuDetails " + packageName + " " + type + " " + ids + " -> " + answer.getInt("RESPONSE_CODE"));
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        int code;
        if (!supported(apiVersion, type)) {
            code = RESULT_BILLING_UNAVAILABLE;
        } else if (packageName == null || sku == null) {
            code = RESULT_DEVELOPER_ERROR;
        } else if (!products.containsKey(sku)) {
            code = RESULT_ITEM_UNAVAILABLE;
        } else if (ownedSku(packageName, sku)) {
            code = RESULT_ITEM_ALREADY_OWNED;
        } else {
            code = RESULT_OK;
            buyCount++;
            pendingBuy = new String[] {packageName, sku, developerPayload};
            Intent buy = new Intent(ACTION_BUY)
                    .setPackage("com.android.vending")
                    .putExtra(EXTRA_SKU, sku)
                    .putExtra(EXTRA_PACKAGE_NAME, packageName)
                    .putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
            // The buy's result comes from buyResult(), not from a Play purchase screen, and the
            // caller must hand that Intent to the app's onActivityResult itself.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, buyCount, buy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            answer.putParcelable("BUY_INTENT", pendingIntent);
        }
        answer.putInt("RESPONSE_CODE", code);
        calls.add("getBuyIntent " + packageName + " " + sku + " " + type + " -> " + code);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        if (!supported(apiVersion, type)) {
            answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        } else {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            for (String[] purchase : owned.values()) {
                if (purchase[0].equals(packageName)) {
                    skus.add(purchase[1]);
                    data.add(purchase[2]);
                    signatures.add(purchase[3]);
                }
            }
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        }
        calls.add("getPurchases " + packageName + " " + type + " -> " + answer.getInt("RESPONSE_CODE")
                + " " + answer.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        int code;
        String[] purchase = purchaseToken == null ? null : owned.get(purchaseToken);
        if (apiVersion < 3) {
            code = RESULT_BILLING_UNAVAILABLE;
        } else if (purchase == null || !purchase[0].equals(packageName)) {
            code = RESULT_ITEM_NOT_OWNED;
        } else {
            owned.remove(purchaseToken);
            code = RESULT_OK;
        }
        calls.add("consumePurchase " + packageName + " " + purchaseToken + " -> " + code);
        return code;
    }

    // ---- helpers ------------------------------------------------------------------------

    private static boolean supported(int apiVersion, String type) {
        return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type);
    }

    private boolean ownedSku(String packageName, String sku) {
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(packageName) && purchase[1].equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /** A new completed order for sku, now owned: {packageName, sku, json, signature}. */
    private String[] newPurchase(String packageName, String sku, String developerPayload) {
        String token = UUID.randomUUID().toString().replace("-", "");
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            if (developerPayload != null) {
                json.put("developerPayload", developerPayload);
            }
            json.put("purchaseToken", token);
            String data = json.toString();
            String[] purchase = new String[] {packageName, sku, data, sign(data)};
            owned.put(token, purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A signature over the purchase data (a digest here; the stand-in has no store key). */
    private static String sign(String data) {
        try {
            // This is a plain SHA-256 digest, not an RSA signature, so a check of the purchase
            // against a store public key does not accept it, as it would a real Play signature.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
