/*
 * Stand-in for the Adjust SDK's facade (com.adjust.sdk.Adjust): onCreate starts it, trackEvent
 * tracks an event, onResume/onPause mark the app resumed/paused. Nothing is sent anywhere:
 * each call is recorded as a readable line in the public list Adjust.sent
 * (e.g. "trackEvent abc123 {auth_code=xyz} revenue 480.0 JPY"). The install-referrer receiver
 * stand-in (AdjustReferrerReceiver) records there too.
 */
package com.adjust.sdk;

import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {

    /** Every call, oldest first. */
    public static final List<String> sent = new CopyOnWriteArrayList<String>();

    private static volatile AdjustConfig config;

    private Adjust() {
    }

    /** Starts the SDK with the given configuration; an empty app token is refused. */
    public static void onCreate(AdjustConfig configuration) {
        if (configuration == null || TextUtils.isEmpty(configuration.appToken)) {
            sent.add("onCreate refused: missing app token");
            return;
        }
        config = configuration;
        sent.add("onCreate " + configuration.appToken + " " + configuration.environment
                + " " + configuration.logLevel + " (" + configuration.packageName + ")");
    }

    /** Tracks an event; one without an event token, or before onCreate, is dropped (and noted). */
    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            sent.add("trackEvent dropped: not started");
            return;
        }
        if (event == null || TextUtils.isEmpty(event.eventToken)) {
            sent.add("trackEvent dropped: missing event token");
            return;
        }
        sent.add("trackEvent " + event);
    }

    public static void onResume() {
        // Recorded even before onCreate. The Adjust SDK would only log there that it is not
        // initialised.
        sent.add("onResume");
    }

    public static void onPause() {
        sent.add("onPause");
    }
}
