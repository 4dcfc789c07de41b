/*
 * Stand-in for the Adjust SDK's facade (com.a.a.e, names shortened by the SDK's build):
 * a(g) starts it, a(h) tracks an event, b()/c() mark the app resumed/paused. Nothing is sent
 * anywhere: each call is recorded as a readable line in the public list e.sent
 * (e.g. "trackEvent abc123 {auth_code=xyz} revenue 480.0 JPY"). The install-referrer receiver
 * stand-in (com.a.a.m) records there too.
 */
package com.a.a;

import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class e {

    /** Every call, oldest first. */
    public static final List<String> sent = new CopyOnWriteArrayList<String>();

    private static volatile g config;

    private e() {
    }

    /** Starts the SDK with the given configuration; an empty app token is refused. */
    public static void a(g configuration) {
        if (configuration == null || TextUtils.isEmpty(configuration.appToken)) {
            sent.add("onCreate refused: missing app token");
            return;
        }
        config = configuration;
        sent.add("onCreate " + configuration.appToken + " " + configuration.environment
                + " " + configuration.logLevel + " (" + configuration.packageName + ")");
    }

    /** Tracks an event; one without an event token, or before a(g), is dropped (and noted). */
    public static void a(h event) {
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

    public static void b() {
        sent.add("onResume");
    }

    public static void c() {
        sent.add("onPause");
    }
}
