/*
 * Stand-in for the Fabric SDK's entry point (io.fabric.sdk.android.c, names shortened by the
 * SDK's build): c.a(c) starts the kits a builder (c.a) collected. Nothing is sent anywhere;
 * each start is recorded as a readable line in the public list c.started
 * (e.g. "with com.example [com.crashlytics.android.Crashlytics, io.fabric.sdk.android.m]").
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class c {

    /** Every start, oldest first. */
    public static final List<String> started = new CopyOnWriteArrayList<String>();

    private final Context context;
    private final List<Kit> kits;
    private final String appIdentifier;

    private c(Context context, List<Kit> kits, String appIdentifier) {
        this.context = context;
        this.kits = Collections.unmodifiableList(new ArrayList<Kit>(kits));
        this.appIdentifier = appIdentifier;
    }

    /** Starts the kits the given instance holds. */
    public static c a(c fabric) {
        List<String> names = new ArrayList<String>();
        for (Kit kit : fabric.kits) {
            names.add(kit.getIdentifier());
        }
        String app = fabric.appIdentifier != null ? fabric.appIdentifier : fabric.context.getPackageName();
        // Records every call and returns the instance passed in, whereas the Fabric SDK keeps only
        // the first instance it is given and returns that one each time.
        started.add("with " + app + " " + names);
        return fabric;
    }

    /** The builder. */
    public static class a {
        private final Context context;
        private final List<Kit> kits = new ArrayList<Kit>();
        private String appIdentifier;

        public a(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public a a(Kit kit) {
            if (kit == null) {
                throw new IllegalArgumentException("Kit must not be null.");
            }
            kits.add(kit);
            return this;
        }

        public a a(String appIdentifier) {
            this.appIdentifier = appIdentifier;
            return this;
        }

        public c a() {
            return new c(context, kits, appIdentifier);
        }
    }
}
