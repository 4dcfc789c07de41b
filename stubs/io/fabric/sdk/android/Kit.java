/*
 * Stand-in for the common type of the Fabric SDK's kits (io.fabric.sdk.android).
 * The Crashlytics and io.fabric.sdk.android.m stand-ins extend it so the Fabric builder
 * stand-in (c.a) accepts both.
 */
package io.fabric.sdk.android;

public abstract class Kit {

    /** The name the Fabric stand-in records when the kit is started. */
    public String getIdentifier() {
        // Fabric's Kit leaves getIdentifier abstract; this stub answers the class name.
        return getClass().getName();
    }
}
