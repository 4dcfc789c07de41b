/*
 * Handles the install-referrer broadcast. It first stores the intent on the application as a
 * pending intent. Only when an ADJUST_APP_TOKEN string resource is non-empty does it also hand the
 * same intent to the Adjust SDK's referrer receiver.
 */
package com.solrodex.sgp.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.log.Logger;

public class SgpInstallReceiver extends BroadcastReceiver {
    private static final String logTag = SgpInstallReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        SgpApplication app = SgpApplication.getInstance(context);
        app.setPendingIntent(intent);
        Logger.debug(logTag, "Received INSTALL_REFERRER");
        if (!TextUtils.isEmpty(app.getPrefs().getStringResource("ADJUST_APP_TOKEN"))) {
            try {
                // Any exception from the forwarded receiver is swallowed, so the broadcast
                // handling still completes.
                new AdjustReferrerReceiver().onReceive(context, intent);
            } catch (Exception e) {
            }
        }
    }
}
