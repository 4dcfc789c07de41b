/*
 * Stand-in for one of the Fabric SDK's kits (io.fabric.sdk.android.m, a name shortened by the
 * SDK's build). Here it is only a kit the app hands to the Fabric builder; starting it is
 * recorded by the Fabric stand-in (io.fabric.sdk.android.c).
 */
package io.fabric.sdk.android;

public class m extends Kit {

    public m() {
    }
}
