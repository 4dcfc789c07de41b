/*
 * Stand-in for the Adjust SDK's install-referrer receiver (com.a.a.m, names shortened by the
 * SDK's build). It records the broadcast's "referrer" extra as a readable line in the public
 * list e.sent (e.g. "installReferrer utm_source=x").
 */
package com.a.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class m extends BroadcastReceiver {

    public m() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        e.sent.add("installReferrer " + referrer);
    }
}
