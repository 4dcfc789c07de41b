/*
 * Stand-in for a Tapjoy placement (com.tapjoy.TJPlacement), e.g. the offer wall.
 * Works in steps: requestContent() (once Tapjoy is connected) makes content available and
 * ready and tells the listener (onRequestSuccess, onContentReady); showContent() shows ready
 * content once (onContentShow, then onContentDismiss) and uses it up, so the next show needs
 * a new request. Without a connection a request fails (onRequestFailure). Each step is
 * recorded as a readable line in the public list Tapjoy.sent (e.g. "showContent offerwall").
 */
package com.tapjoy;

import android.content.Context;

public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;
    private boolean contentAvailable = false;
    private boolean contentReady = false;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void requestContent() {
        if (!Tapjoy.isConnected()) {
            Tapjoy.sent.add("requestContent " + name + " failed: not connected");
            if (listener != null) {
                listener.onRequestFailure(this, new TJError("Tapjoy is not connected"));
            }
            return;
        }
        Tapjoy.sent.add("requestContent " + name);
        // Both callbacks fire at once on the caller's thread; the SDK fetches content over the
        // network and calls back later.
        contentAvailable = true;
        if (listener != null) {
            listener.onRequestSuccess(this);
        }
        contentReady = true;
        if (listener != null) {
            listener.onContentReady(this);
        }
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) {
            Tapjoy.sent.add("showContent " + name + " ignored: no content ready");
            return;
        }
        contentAvailable = false;
        contentReady = false;
        Tapjoy.sent.add("showContent " + name);
        if (listener != null) {
            listener.onContentShow(this);
        }
        // Dismiss follows at once; the SDK reports it only when the user closes the content.
        Tapjoy.sent.add("dismissContent " + name);
        if (listener != null) {
            listener.onContentDismiss(this);
        }
    }
}
