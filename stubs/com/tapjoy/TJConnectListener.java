/*
 * Stand-in for Tapjoy's connect callback (com.tapjoy.TJConnectListener).
 * Tapjoy.connect calls one of these when it has (or has not) connected.
 */
package com.tapjoy;

public interface TJConnectListener {

    void onConnectSuccess();

    void onConnectFailure();
}
