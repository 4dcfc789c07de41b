/*
 * Receives a launch intent, passes it with this activity to the application bridge's handleInstall
 * when both exist, then finishes 10 ms later through a posted runnable.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.solrodex.sgp.SgpApplication;

/**
 * 起動インテントを受け取り、すぐに終了する画面
 *
 */
public class SgpInstallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 起動インテントを通知
        SgpApplication application = SgpApplication.getInstance(getApplicationContext());
        if (application != null && application.getBridge() != null) application.getBridge().handleInstall(this, getIntent());

        // 少し待ってから終了する
        new Handler().postDelayed(new FinishRunnable(), 10);
    }

    /**
     * インテント受信後、画面の終了をディレイさせるためのRunnable
     *
     */
    class FinishRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // Any exception from finish is only printed.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
