/*
 * Shows a splash logo, asks for write access to external storage on Android 6 and later, registers
 * for push messages, then after one second opens the next screen and closes itself. The launch
 * happens only through continueSplash. That call runs directly when the permission is already held
 * or not needed. Otherwise onRequestPermissionsResult makes it once every requested permission is
 * granted or the result list is empty. The next screen is the movie activity when the application
 * allows a new id and OPENING_MOVIE is not blank, otherwise the web view activity. onDestroy drops
 * a pending launch and the logo.
 */
package com.solrodex.sgp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpResourceIds;
import com.solrodex.sgp.common.AppResources;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.fcm.SgpFCMRegister;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.util.SgpLayoutUtil;
import com.solrodex.sgp.util.SgpVersionUtil;

public class SgpSplashActivity extends Activity {

    private static final String logTag = SgpSplashActivity.class.getSimpleName();

    private ImageView logoView;
    private Drawable logoDrawable;
    private AppResources commonConfig;
    /**
     * Set only in continueSplash; onDestroy uses it to cancel a launch that has not run yet.
     */
    private Handler handler;

    /**
     * Starts the chosen screen and then finishes the splash, so it is not left under the new
     * screen.
     */
    private class LaunchTask implements Runnable {
        private Intent intent;
        @Override
        public void run() {
            Logger.debug(logTag, "run");
            startActivity(intent);
            finish();
        }

        /**
         * The intent must be set before the task is posted, because run hands it straight to
         * startActivity.
         */
        public void setIntent(Intent value) {
            this.intent = value;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Logger.debug(logTag, "onCreate");

        // Goes through the getter so one AppResources is shared with registerPush.
        commonConfig = getCommonConfig();
        setContentView(SgpResourceIds.LayoutIds.sgp_splash_activity_layout);
        String logo = commonConfig.getStringResource("SPLASH_DRAWABLE_LOGO");
        Logger.info(logTag, "logo " + logo);
        // Without SPLASH_DRAWABLE_LOGO, logoView and logoDrawable stay null.
        if (!TextUtils.isEmpty(logo)) {
            logoView = (ImageView) findViewById(SgpResourceIds.ViewIds.sgpSplashLogo);
            logoDrawable = commonConfig.getDrawableResource(logo);
            logoView.setImageDrawable(logoDrawable);
        }


        // Before Android 6 storage access is granted at install time, so the splash goes straight
        // on.
        if (SgpVersionUtil.isOverMarshmallow()) {      // Android6(MorshMallow)以降で実行中確認
            Logger.warning(logTag, "isOverMarshmallow");
            checkStoragePermission();
        }else{
            continueSplash();
        }

        // Android 8.0以上の場合、プッシュの通知チャネルを作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs after the permission branch returns. With the permission already held,
            // push registration has happened first; while a request is pending, the channel is
            // created first.
            createChannel();
        }
    }

    /**
     * Android8.0以上の場合、プッシュの通知チャネルを作成
     *
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel() {
        Logger.debug(logTag, "createChannnel");
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel mChannel = new NotificationChannel(getString(SgpResourceIds.StringIds.DEFAULT_PUSH_CHANNEL_ID),
                getString(SgpResourceIds.StringIds.DEFAULT_PUSH_CHANNEL_NAME), NotificationManager.IMPORTANCE_HIGH);
        // Android accepts creating a channel again with an existing id, so this can run on every
        // launch.
        manager.createNotificationChannel(mChannel);
    }

    private void continueSplash(){
        Logger.warning(logTag, "continueSplash");
        // Push registration runs on each continueSplash call, ahead of choosing the next screen.
        registerPush();

        String movie = commonConfig.getStringResource("OPENING_MOVIE");
        Logger.debug(logTag, "movie " + movie);

        //-------------------
        // 次画面起動
        //-------------------
        SgpApplication application = SgpApplication.getInstance(this);
        Intent intent;
        // コンテント画面に遷移する
        if (application.canCreateNewId() && movie != null && movie.trim().length() > 0) {
            intent = new Intent(application, SgpMovieActivity.class);
        } else {
            intent = new Intent(application, SgpWebviewActivity.class);
        }
        LaunchTask task = new LaunchTask();
        task.setIntent(intent);
        handler = new Handler();
        // The next screen starts 1000 ms later on the thread that created this Handler, unless
        // the splash is destroyed first.
        handler.postDelayed(task, 1000);
    }
    /**
     * プッシュ通知を登録します
     */
    private void registerPush(){
        Logger.debug(logTag, "pushRegist start");
        // Any exception from reading the sender id or registering is only logged, so the launch in
        // continueSplash still goes ahead.
        try {
            String senderId = getCommonConfig().getStringResource("GCM_SENDER_ID");
            SgpFCMRegister register = new SgpFCMRegister(this);
            register.register(senderId);
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage());
        }
    }

    @SuppressLint("NewApi")
    private void checkStoragePermission(){
        // Marshmallow以上のバージョンで外部ストレージ書き込み権限があるかチェック.
        int isExternal = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Logger.debug(logTag, "checkSgpPermission isExternal = " + isExternal);
        if(isExternal != PackageManager.PERMISSION_GRANTED){
            //外部ストレージ書き込み権限なし→許可申請
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        }else{
            Logger.debug(logTag, "権限有り");
            //権限あり
            continueSplash();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        Logger.debug(logTag, "onRequestPermissionsResult requestCode = "+ requestCode);
        // The platform gives an empty result list when the request is interrupted, and that case
        // still continues the splash below.
        int grantResultsLength = grantResults.length;
        Logger.debug(logTag, "grantResultsLength  = " + grantResultsLength);
        //リクエストコード確認
        if(1 == requestCode){
            if(grantResultsLength > 0){
                //本数分実施
                boolean checkResult = true;
                for(int grantResult : grantResults){
                    if(grantResult != PackageManager.PERMISSION_GRANTED){
                        //一本でも拒否してたら抜ける.
                        checkResult = false;
                        break;
                    }
                }
                Logger.debug(logTag, "checkResult = "+ checkResult);
                if(checkResult){
                    Logger.debug(logTag, "許可");
                    //すべて許可されていたら次の画面へ
                    continueSplash();
                }else{
                    Logger.debug(logTag, "拒否");
                    //一つでも拒否されていたら、その旨を伝えて終了.
                    DialogHelper.showChoiceDialog(SgpSplashActivity.this,new DialogHelper.DialogClickListener(){
                                @Override
                                public void onClick(int whichButton) {
                                    //OKボタンを押下→アプリ閉じる.
                                    finish();
                                }
                            },getString(SgpResourceIds.StringIds.SGP_MSG_ERR_EXTERNAL_STORAGE));
                }
            }else{
                //ゼロの場合はスルー
                Logger.debug(logTag, "grantResultsLength 0");
                continueSplash();
            }
        }
    }


    /**
     * Creates the config on first use, so calls made before or after onCreate all get the same
     * instance.
     */
    public AppResources getCommonConfig(){
        if(commonConfig == null){
            commonConfig = new AppResources(this);
        }
        return commonConfig;
    }

    @Override
    protected void onDestroy(){
        Logger.warning(logTag, "onDestroy");
        // handler stays null when continueSplash never ran, for example after a denied permission.
        if (handler != null) {
            // Removing all callbacks drops a LaunchTask still waiting out its delay, so no screen
            // opens after the splash is destroyed.
            handler.removeCallbacksAndMessages(null);
        }

        // 画像を消す
        logoDrawable = null;
        SgpLayoutUtil.cleanImageView(logoView);
        super.onDestroy();
    }
}
