/*
 * Handles incoming FCM data messages. A message without a fiverocks key becomes this app's own
 * notification and starts SgpScreenStateService, while a message with that key is passed on to
 * Tapjoy.
 */
package com.solrodex.sgp.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solrodex.sgp.common.SgpScreenStateService;
import com.tapjoy.Tapjoy;

import java.util.Map;

/**
 * FCMからのプッシュメッセージを受信するため、FirebaseMessagingServiceからの継承クラスを作成
 */
public class SgpFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * FCMからの通知受信。
     * 
     * @param message
     *            通知情報
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> map = message.getData();

        // 通知内容が格納されているか
        if (!map.isEmpty() && map.get("message") != null) {
            if (map.get("fiverocks") == null) {
                // 通常通知
                SgpNotificationUtil.generateNotification(getApplicationContext(), map.get("message"));
                // 画面ONでプッシュ受信画面、ロック解除でゲーム画面を開くため、画面状態の監視を開始
                startService(new Intent(getApplicationContext(), SgpScreenStateService.class));
            } else {
                // TapJoyからの通知
                Tapjoy.setReceiveRemoteNotification(getApplicationContext(), map);
            }
        }
    }
}
