/*
 * Stand-in for the Adjust SDK's install-referrer receiver (com.adjust.sdk.AdjustReferrerReceiver).
 * It records the broadcast's "referrer" extra as a readable line in the public
 * list Adjust.sent (e.g. "installReferrer utm_source=x").
 */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {

    public AdjustReferrerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra is recorded as null, while Adjust's receiver ignores it.
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        Adjust.sent.add("installReferrer " + referrer);
    }
}
