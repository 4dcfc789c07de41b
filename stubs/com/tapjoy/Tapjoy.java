/*
 * Stand-in for the Tapjoy SDK's facade (com.tapjoy.Tapjoy).
 * connect() with a non-empty SDK key connects at once (onConnectSuccess; isConnected() then
 * answers true); an empty key fails (onConnectFailure). Nothing is sent anywhere: every call is
 * recorded as a readable line in the public list Tapjoy.sent (e.g. "connect key {...}",
 * "trackPurchase coin_100 JPY 480.0 null"). reset() forgets the connection (for tests).
 */
package com.tapjoy;

import android.content.Context;
import android.text.TextUtils;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tapjoy {

    /** Every call, oldest first. */
    public static final List<String> sent = new CopyOnWriteArrayList<String>();

    private static volatile boolean connected = false;

    private Tapjoy() {
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, String> flags, TJConnectListener listener) {
        if (TextUtils.isEmpty(sdkKey)) {
            sent.add("connect failed: missing SDK key");
            if (listener != null) {
                listener.onConnectFailure();
            }
            return false;
        }
        // Any non-empty key connects at once, without a server check, and the listener runs on the
        // caller's thread; the SDK connects in the background and can reject a key.
        connected = true;
        sent.add("connect " + sdkKey + " " + (flags == null ? "{}" : new TreeMap<String, String>(flags)));
        if (listener != null) {
            listener.onConnectSuccess();
        }
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setDebugEnabled(boolean enabled) {
        sent.add("setDebugEnabled " + enabled);
    }

    public static void setUserID(String userId) {
        sent.add("setUserID " + userId);
    }

    public static void setGcmSender(String senderId) {
        sent.add("setGcmSender " + senderId);
    }

    public static void setDeviceToken(String deviceToken) {
        sent.add("setDeviceToken " + deviceToken);
    }

    public static void setReceiveRemoteNotification(Context context, Map<String, String> data) {
        sent.add("setReceiveRemoteNotification " + (data == null ? "{}" : new TreeMap<String, String>(data)));
    }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        sent.add("trackPurchase " + productId + " " + currencyCode + " " + price + " " + campaignId);
    }

    /** Forgets the connection, so the next connect() starts afresh (for tests). */
    public static void reset() {
        connected = false;
    }
}
