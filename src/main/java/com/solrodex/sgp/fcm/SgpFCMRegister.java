/*
 * Gets an FCM registration token for a given sender ID on a background thread. Back on the main
 * thread, it hands the token to SgpPushManager, which registers it with the server, and to Tapjoy.
 * A failed token request yields null, and SgpPushManager.register skips posting a null or empty
 * token.
 */
package com.solrodex.sgp.fcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solrodex.sgp.log.Logger;
import com.tapjoy.Tapjoy;

import java.io.IOException;

/**
 * FCM Token を取得し、デバイストークン登録APIを発行するクラス
 */
public class SgpFCMRegister {
    private static final String TAG = SgpFCMRegister.class.getSimpleName();
    private Context mContext = null;

    // コンストラクタ
    public SgpFCMRegister(Context context) {
        // Only the application context is kept, so the pending task does not hold on to the
        // caller's activity.
        mContext = context.getApplicationContext();
    }

    // デバイストークン登録API発行
    public void register(String senderId) {
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                String regId = null;
                try {
                    FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                    String authorizedEntity = params[0];
                    String scope = "FCM";
                    // getToken blocks on the network, which is why it runs in doInBackground; an
                    // IOException leaves regId null.
                    regId = instanceId.getToken(authorizedEntity, scope);
                } catch (IOException e) {
                    Logger.error(TAG, e.getMessage());
                }
                return regId;
            }

            @Override
            protected void onPostExecute(String regId) {
                Logger.debug(TAG, "SgpFCMRegister.register regId : " + regId);

                // デバイストークン登録
                SgpPushManager pushManager = new SgpPushManager(mContext);
                // startTask runs its own background task, so the server post does not block this
                // main-thread callback.
                pushManager.startTask(regId);

                // Tapjoyにデバイストークンをセット
                Tapjoy.setDeviceToken(regId);
            }
        };
        task.execute(senderId);
    }
}
