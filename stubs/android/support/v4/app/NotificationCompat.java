/*
 * Stand-in for the support library's NotificationCompat (android.support.v4.app), with the
 * shortened method names the app's build calls on its Builder. Each call hands on to the
 * platform's android.app.Notification.Builder:
 * a(int) small icon, a(CharSequence) title, b(CharSequence) text, c(CharSequence) ticker,
 * a(boolean) auto-cancel, a(long) when, a(String) channel id, a() build.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

    private NotificationCompat() {
    }

    public static class Builder {

        private final Notification.Builder platform;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            this.platform = new Notification.Builder(context);
        }

        /** Small icon. */
        public Builder a(int icon) {
            platform.setSmallIcon(icon);
            return this;
        }

        /** Content title. */
        public Builder a(CharSequence title) {
            platform.setContentTitle(title);
            return this;
        }

        /** Content text. */
        public Builder b(CharSequence text) {
            platform.setContentText(text);
            return this;
        }

        /** Ticker text. */
        public Builder c(CharSequence tickerText) {
            platform.setTicker(tickerText);
            return this;
        }

        /** Auto-cancel on tap. */
        public Builder a(boolean autoCancel) {
            platform.setAutoCancel(autoCancel);
            return this;
        }

        /** Time shown. */
        public Builder a(long when) {
            platform.setWhen(when);
            return this;
        }

        /** Notification channel (API 26 and up). */
        public Builder a(String channelId) {
            platform.setChannelId(channelId);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            platform.setLargeIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            platform.setContentIntent(intent);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return platform.build();
        }
    }
}
