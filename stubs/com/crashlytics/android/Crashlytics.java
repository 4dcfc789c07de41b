/*
 * Stand-in for the Crashlytics crash-report kit (com.crashlytics.android.Crashlytics).
 * A Fabric kit the app starts through the Fabric stand-in. setString keeps the key/value in the
 * public map Crashlytics.values (what a crash report would carry) and records a readable line
 * in the public list Crashlytics.sent (e.g. "setString auth abc"). Nothing is sent anywhere.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Crashlytics extends Kit {

    /** The custom keys set so far (a null value is kept as null). */
    public static final Map<String, String> values = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    /** Every call, oldest first. */
    public static final List<String> sent = new CopyOnWriteArrayList<String>();

    public Crashlytics() {
    }

    public static void setString(String key, String value) {
        values.put(key, value);
        sent.add("setString " + key + " " + value);
    }
}
