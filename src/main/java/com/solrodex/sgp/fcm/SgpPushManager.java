/*
 * Registers a device token with the game server by POSTing it, together with the app's auth code
 * and terminal ID, to the device-token URL built from the app config. startTask runs register on a
 * background thread and only logs the outcome, while register itself is static and blocking and
 * returns whether the post went through. An exception thrown inside its try block, including a
 * response other than 200 or 201, makes register return false.
 */
package com.solrodex.sgp.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.common.AppResources;
import com.solrodex.sgp.common.GsUrlBuilder;
import com.solrodex.sgp.common.PushBodyBuilder;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.HttpHelper;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;

/**
 * プッシュメッセージ関連の処理を行うクラス
 */
public class SgpPushManager {
    private static final String TAG = SgpPushManager.class.getSimpleName();
    private AsyncTask<String, Void, Boolean> mRegisterTask;
    private Context mContext = null;

    // コンストラクタ
    public SgpPushManager(Context context) {
        mContext = context;
    }

    // デバイストークン登録
    public void startTask(final String deviceToken) {
        mRegisterTask = new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                // デバイストークン
                String token = params[0];

                // デバイストークン登録
                boolean isRegist = register(mContext, token);

                Logger.info(TAG, "doInBackground isRegist " + isRegist);
                return isRegist;
            }
        };
        // The token goes in as the task parameter, and the task's Boolean result is used only for
        // the log line in doInBackground.
        mRegisterTask.execute(deviceToken);
    }

    // デバイストークン登録処理
    public static boolean register(Context context, String deviceToken) {
        // 成功のステータス
        final boolean SUCCESS = true;
        // 失敗のステータス
        final boolean FAILED = false;
        // ステータス
        boolean status = false;

        // contextnull,又はデバイストークン無い場合に終了する
        if (context == null || TextUtils.isEmpty(deviceToken)) {
            return SUCCESS;
        }

        // The context's application object must be an SgpApplication, since the auth code,
        // terminal ID and server config are read from it; a failed cast is caught and counts as a
        // failure.
        try {
            // アプリケーションクラス
            SgpApplication application = (SgpApplication) context.getApplicationContext();

            // 認証コード
            String authCode = application.getAuthCode();

            // 端末識別番号
            String termNo = application.getTermId();

            // サーバ
            AppResources server = application.getConfig();

            // URLビルダ―
            GsUrlBuilder builder = new GsUrlBuilder(server);

            // POST するURLを生成
            String uri = builder.getDeviceTokenRegisterUrl();

            // POST するデータを生成
            String body = PushBodyBuilder.build(deviceToken, authCode, termNo);

            postDeviceToken(uri, body);
            // Reaching this line means postDeviceToken returned without throwing, so the server
            // answered 200 or 201.
            status = SUCCESS;
        } catch (Exception e) {
            Logger.error(TAG, "register Failed: " + e.getMessage());
            status = FAILED;
        }

        // デバイストークン登録結果を返す
        return status;
    }

    // デバイストークン登録APIを発行
    private static void postDeviceToken(String endpoint, String body) throws IOException {
        // 本文には認証情報が含まれるためログに出さない
        Logger.debug(TAG, "postDeviceToken endpoint = " + endpoint);
        HttpURLConnection connection = HttpHelper.openConnection(endpoint);
        try {
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            // Closing the stream flushes the body before getResponseCode sends the request and
            // reads the answer.
            PrintStream out = new PrintStream(connection.getOutputStream());
            out.print(body);
            out.close();

            int status = connection.getResponseCode();
            Logger.info(TAG, "status = " + status);

            // Any other status, such as 400 or 500, becomes an IOException, which register turns
            // into false.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (connection != null) {
                // The finally block releases the connection both on success and when an error is
                // thrown.
                connection.disconnect();
            }
        }
    }
}
