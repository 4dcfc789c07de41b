/*
 * Handles a launch from a push notification. An intent without a "message" extra goes straight to
 * the web view screen. With a message, it shows a logo screen and a dialog, and any button opens
 * the web view 100 ms later. When canCreateNewId is false, the web view intent also carries the
 * my-page URL with app parameters. The window flags let the screen show over the lock screen and
 * turn the display on while active, and they are cleared in onStop.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpResourceConfig;
import com.solrodex.sgp.SgpResourceIds;
import com.solrodex.sgp.common.AppResources;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.util.SgpLayoutUtil;

/**
 * プッシュ通知受信時の画面
 *
 */
public class SgpMypageActivity extends Activity {
    /** ログ出力用タグ */
    private static final String TAG = SgpMypageActivity.class.getSimpleName();

    /** ウィンドウフラグ */
    private final int windowFlags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

    /** SGP application instance */
    private SgpApplication application = null;

    /** プッシュ通知画面の画像 */
    private ImageView pushImage = null;
    /** プッシュ通知アイコン画像 */
    private Drawable logoDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");

        application = SgpApplication.getInstance(this);
        getWindow().addFlags(windowFlags);
        // The launch intent goes through onNewIntent, so the first intent and later ones are
        // handled the same way.
        onNewIntent(getIntent());
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String message = null;
        if (intent != null) {
            message = intent.getStringExtra("message");
        }
        Logger.debug(TAG, "onNewIntent message = " + message);
        // A null or empty message skips the dialog and goes straight to the web view.
        if (TextUtils.isEmpty(message)) {
            Intent intentNext = new Intent(this, SgpWebviewActivity.class);
            intentNext.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentNext);
            finish();
        } else {
            viewMessage(message);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(windowFlags);
    }

    private void viewMessage(String message) {
        Logger.debug(TAG, "viewMessage message = " + message);
        // The layout is set only here, so a launch without a message never draws this screen.
        setContentView(SgpResourceIds.LayoutIds.sgp_push_receive);

        AppResources appConfig = application.getConfig();
        SgpResourceConfig prefs = application.getPrefs();

        pushImage = (ImageView) findViewById(SgpResourceIds.ViewIds.sgpPushImg);
        String uiName = appConfig.getStringResource("TITLE_DRAWABLE_LOGO");
        if (!TextUtils.isEmpty(uiName)) {
            logoDrawable = appConfig.getDrawableResource(uiName);
            pushImage.setImageDrawable(logoDrawable);
        }

        Intent intent = new Intent(this, SgpWebviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The URL is the my-page URL followed by whatever appendSgpParams returns for "?", with a
        // label naming the push as the source.
        if (!application.canCreateNewId()) {
            final SpannableStringBuilder urlStr = new SpannableStringBuilder();
            urlStr.append(prefs.getMyPageUrl());
            urlStr.append(application.appendSgpParams("?"));
            intent.putExtra("url", urlStr.toString());
            intent.putExtra("from", "Starting from FCM");
        }

        // ダイアログのボタン押下後に遷移する
        final PushShowRunnable showTask = new PushShowRunnable(intent);
        DialogHelper.showButtonsDialog(this, new DialogHelper.DialogClickListener() {
            public void onClick(int which) {
                // Any dialog button starts the web view 100 ms later and then closes this screen.
                new Handler().postDelayed(showTask, 100);
            }
        }, message, appConfig.getStringResource("APP_NAME"), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        // Images are released after the base teardown, including the layout root, which
        // findViewById finds only when viewMessage set the layout.
        logoDrawable = null;
        SgpLayoutUtil.cleanImageView(pushImage);
        SgpLayoutUtil.cleanupView(findViewById(SgpResourceIds.ViewIds.sgpPushReceiveBase));
    }

    private final class PushShowRunnable implements Runnable {
        private Intent siIntent = null;

        public PushShowRunnable(Intent intent) {
            this.siIntent = intent;
        }

        @Override
        public void run() {
            Logger.debug(TAG, "PushShowHandler run");
            startActivity(siIntent);
            finish();
        }
    }
}
