/*
 * Builds and posts a status-bar notification for a push message, taking the target activity,
 * title, icons and channel from app resources. Tapping it opens the activity named by
 * FCM_PUSH_CLASS_NAME with the message as an extra. If an exception occurs while building or
 * posting, it is logged and no notification appears.
 */
package com.solrodex.sgp.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.solrodex.sgp.SgpResourceIds;
import com.solrodex.sgp.common.AppResources;
import com.solrodex.sgp.log.Logger;

/**
 * 通知処理を行うクラス
 */
public class SgpNotificationUtil {
    private static final String TAG = SgpNotificationUtil.class.getSimpleName();

    // 通知処理
    public static void generateNotification(Context context, String message) {
        Logger.debug(TAG, "generateNotification message = " + message);
        try {
            // メッセージを表示するアクティビティのクラス名をリソースから取得
            AppResources values = new AppResources(context);
            String clsName = values.getStringResource("FCM_PUSH_CLASS_NAME");

            Intent notificationIntent = makeIntent(context, clsName, message);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so tapping an older notification also delivers the newest message.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,  notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String title = values.getStringResource("APP_NAME");
            // The icon falls back in order: the s_icon drawable, then the app's manifest icon,
            // then the system info icon; 0 means not found at each step.
            int icon = values.getResourceId("s_icon", "drawable");

            // 存在しない場合は、AndroidManifest.xmlのアイコンを設定する
            if (0 == icon) {
                icon = values.getAppIconResId(context);
            }

            // それも取得できない場合はINFOマークを設定する
            if (0 == icon) {
                icon = android.R.drawable.ic_dialog_info;
            }

            // 通知内容を設定する
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(icon);

            // ラージアイコンを設定
            String imageName = values.getStringResource("DRAWABLE_PUSH_TAP_ICON");

            // null, 空文字列でなければ画像を設定する
            if (!TextUtils.isEmpty(imageName)) {
                // The drawable must be a BitmapDrawable, since its bitmap is taken directly for
                // the large icon.
                Drawable d = values.getDrawableResource(imageName);

                if (d != null) {
                    builder.setLargeIcon(((BitmapDrawable) d).getBitmap());
                }
            }

            builder.setContentTitle(title);
            builder.setTicker(message);
            builder.setContentText(message);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());

            // 通知を出す
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Androidのバージョンが8以上であれば必須
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 a notification without a channel is not shown, so the default
                // channel ID from resources is set there.
                builder.setChannelId(context.getString(SgpResourceIds.StringIds.DEFAULT_PUSH_CHANNEL_ID));
            }
            // The icon ID doubles as the notification ID, so a new push with the same icon
            // replaces the previous notification instead of adding another.
            manager.notify(icon, builder.build());
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    // 通知で起動させるアクティビティのインテントを生成
    private static Intent makeIntent(Context context, String className, String message) {
        Logger.debug(TAG, "makeIntent = " + className + " message = " + message);
        Intent intent = new Intent();
        intent.setClassName(context, className);

        // CLEAR_TOP with SINGLE_TOP removes activities above an existing instance of the target
        // and delivers the intent to it through onNewIntent instead of creating a new instance.
        int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        intent.setFlags(flag);
        intent.putExtra("message", message);
        return intent;
    }
}
