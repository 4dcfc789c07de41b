/*
 * Lets the user pick a Google account on the device and confirm the choice in a dialog. It then
 * gets an OAuth2 token for the profile scope through AccountManager, checks it against Google's
 * tokeninfo endpoint and reports a JSON result to the JsonCallback. Calls must run in order:
 * getAccounts fills accountManager and accountsByName, selectAccount looks up the name and shows
 * the dialog, and its OK button starts requestAuthToken. authCallback either starts the screen the
 * result bundle names or posts the token, and checkTokenResult either retries after invalidating a
 * rejected token or reports status and googleId. The option list stays disabled while a request is
 * pending.
 */
package com.solrodex.sgp.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.solrodex.sgp.SgpResourceIds;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.PostFinishedListener;
import com.solrodex.sgp.network.PostJsonTask;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google認証・認可関連のクラス
 */
public class GoogleAuthHelper {
    private static final String TAG = GoogleAuthHelper.class.getSimpleName();
    // SGP基本クラス参照用
    private SgpBaseActivity activity = null;
    // 選択されたアカウント
    private Account account = null;
    // 認証結果
    private Bundle authResult = null;
    // AuthToken
    private String authToken = null;
    // AccountManager
    private AccountManager accountManager = null;
    // Googleアカウント情報Map
    private HashMap<String, Account> accountsByName = null;
    // 呼び出し元へ結果を返すためのコールバックインターフェース
    public JsonCallback callback = null;

    /**
     * コンストラクタ
     */
    public GoogleAuthHelper(SgpBaseActivity act, JsonCallback ret) {
        // The activity supplies the option list, strings, dialogs and the token request, and
        // callback receives the result JSON this helper builds.
        activity = act;
        callback = ret;
    }

    /**
     * 端末に設定されたGoogleアカウントのリストを返却する
     */
    public Account[] getAccounts() {
        // Creates the AccountManager only once but rebuilds the name-to-account map on each call,
        // so selectAccount only finds accounts from the latest listing; if two accounts share a
        // name, the later one wins in the map.
        Logger.debug(TAG, "getAccountList");

        // アカウントマネージャーからGoogleアカウント種別のアカウント一覧を取得
        if (accountManager == null) {
            accountManager = AccountManager.get(activity);
        }

        // An empty array leaves the map empty, and selectAccount then does nothing for any name.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        accountsByName = new HashMap<String, Account>();
        for (int i = 0; i < accounts.length; i++) {
            Logger.debug(TAG, " name " + accounts[i].name);
            accountsByName.put(accounts[i].name, accounts[i]);
        }
        return accounts;
    }

    /**
     * Googleアカウント選択関連処理
     */
    public void selectAccount(String name) {
        // 選択したアカウント名から対応するアカウントのMapを取得
        if (name != null) {
            // getAccounts must have run first, since accountsByName is null until then; an unknown
            // name leaves account null and nothing else happens.
            account = accountsByName.get(name);
            if (account != null) {
                // オプションを選択できないようにする
                ListView optionList = (ListView) activity.findViewById(SgpResourceIds.ViewIds.sgpOauthListView);
                // Disabling the list blocks a second choice while the dialog and token request are
                // pending; it is enabled again on cancel or when authCallback runs.
                optionList.setEnabled(false);

                String dialogMsg = activity.getString(SgpResourceIds.StringIds.SGP_MSG_CHOOSE_GOOGLEID);
                if (dialogMsg != null) {
                    // 詳細メッセージの生成
                    final String message = dialogMsg + "\n" + name;
                    // テンプレートダイアログを表示
                    DialogHelper.showOkCancelDialog(activity,
                            new DialogHelper.DialogClickListener() {
                                @Override
                                public void onClick(int buttonType) {
                                    // OKボタンの処理
                                    if (buttonType == DialogInterface.BUTTON_POSITIVE) {
                                        // Only the positive button goes on to the token request;
                                        // any other button type takes the cancel branch below.
                                        Logger.debug(TAG, "to checkToken");
                                        // 選択されたアカウント名で認可フロー実施
                                        requestAuthToken();
                                    } else {
                                        // オプション選択可とする
                                        ListView optionList = (ListView) activity.findViewById(SgpResourceIds.ViewIds.sgpOauthListView);
                                        optionList.setEnabled(true);

                                        // 処理結果をSGPクライアントへ通知
                                        JSONObject result = new JSONObject();
                                        try {
                                            // Status -1 is the same failure value authCallback
                                            // reports, so the caller sees cancel and failure
                                            // alike.
                                            result.put("status", -1);
                                        } catch (JSONException e) {
                                            Logger.error(TAG, e.getMessage());
                                        }
                                        callback.onResult(result);
                                        Logger.debug(TAG, "mSelectListener.onFinished " + result);
                                    }
                                }
                            }, message);
                }
            }
        }
    }

    // Google認可API処理
    private void requestAuthToken() {
        try {
            // The scope string asks for an OAuth2 token for the user-info profile scope; the
            // answer arrives asynchronously in authCallback, and an exception thrown while
            // starting the request is only logged here.
            accountManager.getAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.profile", null, activity, authCallback, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Google認可API結果コールバック処理
     */
    private AccountManagerCallback<Bundle> authCallback = new AccountManagerCallback<Bundle>() {
        // Runs when the token request finishes; it enables the option list again first and
        // prepares status -1, so each early exit below reports the same failure JSON.
        public void run(AccountManagerFuture<Bundle> future) {
            Logger.debug(TAG, "AccountManagerCallback run");

            JSONObject result = new JSONObject();
            try {
                // オプション選択可とする
                ListView optionList = (ListView) activity.findViewById(SgpResourceIds.ViewIds.sgpOauthListView);
                optionList.setEnabled(true);

                try {
                    result.put("status", -1);
                } catch (JSONException e) {
                    Logger.error(TAG, e.getMessage());
                }

                // 認証要求結果からBundleを取得する
                try {
                    // getResult rethrows the request's failure; each of the three caught cases
                    // reports status -1 and returns, and the network and authenticator cases also
                    // show an error message.
                    authResult = future.getResult();
                } catch (OperationCanceledException e) {
                    Logger.error(TAG, "操作キャンセル");
                    callback.onResult(result);
                    return;
                } catch (IOException e) {
                    String message = null;
                    callback.onResult(result);
                    Logger.error(TAG, "IOException " + e.getMessage());
                    // メッセージ表示
                    message = activity.getString(SgpResourceIds.StringIds.SGP_MSG_ERR_NETWORK);
                    DialogHelper.showMessage(activity, message);
                    return;
                } catch (AuthenticatorException e) {
                    String message = null;
                    Logger.error(TAG, "AuthenticatorException " + e.getMessage());
                    callback.onResult(result);
                    // メッセージ表示
                    message = activity.getString(SgpResourceIds.StringIds.SGP_MSG_ERR_GOOGLEID);
                    DialogHelper.showMessage(activity, message);
                    return;
                }

                // Bundleから認証に必要な情報を取得する
                Intent launch = (Intent) authResult.get("intent");
                // A bundle carrying an intent means the user must still act in Google's screen
                // before a token is issued; otherwise the bundle holds the token itself.
                if (launch != null) {
                    Logger.error(TAG, "intent != null Googleの画面を呼び出し");

                    // Googleアカウント選択画面を呼び出す
                    launch.setFlags(launch.getFlags()
                            & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Clearing FLAG_ACTIVITY_NEW_TASK keeps the launched screen in this activity's
                    // task, because an activity started in a new task does not deliver its result
                    // back through startActivityForResult.
                    activity.startActivityForResult(launch, 0);
                } else {
                    Logger.error(TAG, "intent == null Googleにトークンを送信して認証");

                    // 認可ユーザー情報を保存しておく
                    authToken = authResult.getString(AccountManager.KEY_AUTHTOKEN);

                    // Auth APIリクエスト作成
                    HashMap<String, String> param = new HashMap<String, String>();
                    // The token is also kept in authToken so checkTokenResult can invalidate it if
                    // Google rejects it.
                    param.put("access_token", authToken);
                    // トークンの値はログに出さない
                    Logger.error(TAG, "mToken = ****");
                    // PostJsonTask posts the query to tokeninfo in the background and hands the
                    // returned JSON to checkTokenResult.
                    PostJsonTask task = new PostJsonTask(null, new PostFinishedListener() {
                        @Override
                        public void onPostFinished(JSONObject result) {
                            Logger.debug(TAG, "onPostFinished  " + result);
                            checkTokenResult(result);
                        }
                    });
                    String query = activity.buildQuery(param);
                    Logger.debug(TAG, "AUTH_URI https://www.googleapis.com/oauth2/v1/tokeninfo");
                    task.execute(new String[] { "https://www.googleapis.com/oauth2/v1/tokeninfo", query });
                }
            } catch (Exception e) {
                // Other exceptions in this callback are only logged.
                Logger.error(TAG, e.getMessage());
            }
        }
    };

    /**
     * Google認可結果処理
     * 
     * @param result
     *            認可結果のJSON
     */
    private void checkTokenResult(JSONObject result) {
        // Decides from the tokeninfo JSON whether to retry or report. For example, {"code":401}
        // with a held token invalidates it and calls requestAuthToken again, and
        // {"status":400,"error":"invalid_token"} does the same. {"status":200} reports status 200
        // with the account name as googleId, and a null result reports status 0 with no googleId.
        Logger.error(TAG, "checkTokenAsync = " + result);

        try {
            String googleId = null;
            int status = 0;

            if (result != null) {
                int code = 0;

                // codeキーが含まれればステータス取得する
                if (result.has("code")) {
                    // The cast requires code to be stored as an Integer; any other type throws and
                    // ends in the generic catch below.
                    code = (Integer) result.get("code");
                }

                // codeが401で認可APIを失敗していた場合は、再度認可処理(AuthToken再取得)を実行する
                if ((code == 401) && (authToken != null)) {
                    // AuhtTokenを無効化
                    accountManager.invalidateAuthToken("com.google", authToken);
                    // 認可フロー実施
                    requestAuthToken();
                    // Returning leaves the report to the new request's result, so a rejected token
                    // is retried with a fresh one rather than reported.
                    return;
                } else { // codeが正常値の場合
                    // statusキーが含まれれば、ステータス取得
                    if (result.has("status")) {
                        status = (Integer) result.get("status");
                    }

                    // statusコードが400かつinvalid_tokenが返ってきた場合は、再度認可処理(AuthToken再取得)を実行する
                    if ((status == 400)
                            && result.has("error")
                            && ((String) result.get("error"))
                                    .compareTo("invalid_token") == 0) {
                        // Unlike the 401 case, an invalid_token error retries even when no token
                        // is stored, only skipping the invalidation.
                        if (authToken != null) {
                            // AuhtTokenを無効化
                            accountManager.invalidateAuthToken(
                                    "com.google", authToken);
                        }
                        // 認可フロー実施
                        requestAuthToken();
                        return;
                    }
                }
            }
            // statusが成功or新規作成の場合は、Google ID を設定
            if ((status == 200)
                    || (status == 201)) {
                // Only 200 and 201 set googleId, taken from the account chosen in selectAccount.
                googleId = account.name;
            }

            // Jsonの作成
            JSONObject resultJson = new JSONObject();
            // In org.json, putting a null googleId removes the key, so a failed check carries only
            // status.
            resultJson.put("status", status);
            resultJson.put("googleId", googleId);
            // 処理結果をSGPクライアントへ通知
            callback.onResult(resultJson);

        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
