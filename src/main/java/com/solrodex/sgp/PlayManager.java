/*
 * Sends play create, fetch and link requests to a server as URL-encoded POST bodies. From each
 * successful response it stores the term id and status in the application, and for create and
 * fetch also the invitation code, then reports to a ResultListener. createPlay and getPlay send
 * device fields plus user fields, keep the URL and body in fields, and share postListener; on
 * status 0 it offers a retry dialog that reposts those stored values. linkPlay sends only user
 * fields and uses its own listener, which reports the credentials it sent rather than any from the
 * response. Each call overwrites callback, url and requestParam, so a pending response or retry
 * uses whatever the latest call stored.
 */
package com.solrodex.sgp;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.auth.ResultListener;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.PostFinishedListener;
import com.solrodex.sgp.network.PostJsonTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プレイ情報通信処理.
 */
public class PlayManager {
    
    /** ログ用. */
    private static final String TAG = PlayManager.class.getSimpleName();
    
    //=========================================================================
    /** 親ActivityClass. */
    private SgpBaseActivity activity = null;
    
    /** 再POST用アドレス. */
    private String url = null;
    
    /** 再POST用パラメータ. */
    private String requestParam = null;
    
    /** callback. */
    private ResultListener callback = null;
    
    //=========================================================================
    /**
     * コンストラクタ.
     * @param activity 親Activity
     */
    public PlayManager(SgpBaseActivity activity) {
        // The activity supplies the device code, URLs, user agent, application object and strings,
        // and is the parent of the retry dialog.
        this.activity = activity;
    }
    
    //=========================================================================
    /**
     * プレイ情報の新規登録を開始する.
     * @param callback 実行結果通知用.
     * @param user ユーザー情報.
     */
    public void createPlay(ResultListener callback, PlayRequest user) {
        // Any exception while building or starting the request is only logged, so the callback is
        // never told and the caller gets no result at all.
        try {
            // Stored before the request starts because postListener reads this field when the
            // response arrives; a second call made before then redirects the first response to the
            // second callback.
            this.callback = callback;
            HashMap<String, String> params = createDeviceParams(activity
                    .getDeviceCode());
            
            // termId, plus the Google or Facebook id the new play is made for, as in getPlay.
            addUserParams(params, user);
            
            // The body and URL are kept in fields rather than locals because the retry dialog in
            // postListener reposts exactly these values.
            this.requestParam = buildQuery(params);
            this.url = activity.getSharedHelper().getCreateUrl();
            
            // The callers pass no authCode here, so unlike getPlay this query can be logged in
            // full.
            Logger.debug(TAG, "startCreatePlay mUrl = " + this.url
                    + " mRequestParam " + this.requestParam);
            
            // HTTP処理クラス を作成
            PostJsonTask task = new PostJsonTask(activity.getUserAgent(),
                this.postListener);
            
            // The URL goes first and the body second in the argument array, and the outcome is
            // delivered to postListener.
            task.execute(new String[] {this.url, this.requestParam });
            
        } catch (Exception ex) {
            // Only the message is logged; no status is sent to the callback here.
            Logger.error(TAG, ex.getMessage());
        }
    }
    
    /**
     * プレイ情報を取得する.
     * @param callback 実行結果通知用.
     * @param user ユーザー情報.
     */
    public void getPlay(ResultListener callback, PlayRequest user) {
        try {
            this.callback = callback;
            HashMap<String, String> params = createDeviceParams(activity
                    .getDeviceCode());
            // addUserParams fills and returns the same map it is given, so userParams and params
            // are one object.
            HashMap<String, String> userParams = addUserParams(params, user);
            
            this.requestParam = buildQuery(userParams);
            // Only the URL is logged; requestParam is left out because it holds the authCode.
            this.url = activity.getSharedHelper().getGetUrl();
            
            // パラメータには authCode が含まれるためログに出さない
            Logger.debug(TAG, "startGetPlay mUrl = " + this.url);
            
            // HTTP処理クラス を作成
            PostJsonTask task = new PostJsonTask(activity.getUserAgent(),
                this.postListener);
            
            task.execute(new String[] {this.url, this.requestParam });
        } catch (Exception ex) {
            // As in createPlay, a failure here is logged without notifying the callback.
            Logger.error(TAG, ex.getMessage());
        }
    }
    
    /**
     * パラメータを追加する.
     * @param params ユーザー情報を追加する map.
     * @param user ユーザー情報.
     * @return 追加されたパラメータ.
     */
    HashMap<String, String> addUserParams(HashMap<String, String> params,
            PlayRequest user) {
        
        // A null or empty termId is sent as an empty value, so the termId key is always present;
        // any other value, including the text "null", is sent unchanged. The user argument must
        // not be null.
        if (TextUtils.isEmpty(user.getTermId()) && !"null".equals(user.getTermId())) {
            params.put("termId", "");
        } else {
            params.put("termId", user.getTermId());
        }
        // The other three fields are added only when non-empty, so a missing value drops the key
        // entirely instead of sending it blank.
        if (!TextUtils.isEmpty(user.getAuthCode())) {
            params.put("authCode", user.getAuthCode());
        }
        if (!TextUtils.isEmpty(user.getGoogleId())) {
            params.put("googleId", user.getGoogleId());
        }
        if (!TextUtils.isEmpty(user.getFacebookId())) {
            params.put("facebookId", user.getFacebookId());
        }
        
        return params;
    }
    
    /**
     * デバイス関連情報の HashMap を作成する.
     * @param warningDevice 警告機器情報
     * @return 作成した HashMap.
     */
    private HashMap<String, String> createDeviceParams(String warningDevice) {
        // A new map is built on every call, so nothing leaks between requests; the device code
        // passed in may be null, in which case buildQuery writes the key with no "=".
        HashMap<String, String> map = new HashMap<String, String>();
        /** 市場種別. */
        map.put("marketType", "2");
        /** 警告機器. */
        map.put("warningDevice", warningDevice);
        return map;
    }
    
    /**
     * プレイヤー情報を連携する.
     * @param callback 実行結果通知用.
     * @param user ユーザー情報.
     */
    public void linkPlay(final ResultListener callback, final PlayRequest user) {
        // Unlike createPlay and getPlay there is no try/catch here, so exceptions thrown while the
        // request is built reach the caller.
        this.callback = callback;
        this.url = activity.getSharedHelper().getLinkUrl();
        
        // Copied into finals so the response listener can report the credentials that were sent,
        // since the link response is not read for them.
        final String termId = user.getTermId();
        final String authCode = user.getAuthCode();
        final String googleId = user.getGoogleId();
        final String facebookId = user.getFacebookId();
        
        Logger.debug(TAG, "startLinkPlay " + this.url + " user " + user);
        
        // Link requests carry no device fields, only the user fields.
        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> userParams = addUserParams(params, user);
        this.requestParam = buildQuery(userParams);
        
        // HTTP処理クラス を作成
        PostJsonTask task = new PostJsonTask(activity.getUserAgent(),
            new PostFinishedListener() {
                
                /**
                 * HTTPレスポンス处理后通知.
                 * @param result 结果
                 * @see com.solrodex.sgp.network.PostFinishedListener#onPostFinished(JSONObject)
                 */
                @Override
                public void onPostFinished(JSONObject result) {
                    Logger.debug(TAG, "startLinkPlay onPostFinished  = " + result);
                    try {
                        // ステータスコード取得
                        int status = 0;
                        // A null result leaves status at 0, which falls to onStatus(0) below; this
                        // listener offers no retry dialog.
                        if (null != result) {
                            // A missing "status" key throws JSONException (reported as 424), and a
                            // value that is not an Integer throws ClassCastException (reported as
                            // 900).
                            status = (Integer) result.get("status");
                        }
                        
                        // 成功した場合
                        if (status == 201
                                || status == 200) {
                            JSONObject entry = null;
                            // The entry object is optional here; without it, or without a "status"
                            // inside it, the saved status stays 0.
                            if (result.has("entry")) {
                                entry = (JSONObject) result.get("entry");
                            }
                            
                            int saveStatus = 0;
                            if (entry != null
                                    && entry.has("status")) {
                                // The entry status arrives as a string and is parsed, e.g. "3"
                                // becomes 3; a non-numeric string fails parsing and is reported as
                                // 900.
                                saveStatus =
                                        Integer
                                                .parseInt((String) entry
                                                        .get("status"));
                            }
                            
                            // termId の保存
                            activity.getSgpApplication().setTermId(termId);
                            // The termId saved above is the one from the request, not from the
                            // response.
                            Logger.debug(TAG, "setTermId = " + termId);
                            // status の保存
                            activity.getSgpApplication().setStatus(saveStatus);
                            Logger.debug(TAG, "setStatus = " + saveStatus);
                            // callback
                            if (PlayManager.this.callback != null) {
                                // These four values are exactly the ones taken from the request
                                // before it was sent.
                                PlayManager.this.callback.onCredentials(termId, authCode,
                                    googleId, facebookId);
                            }
                        } else {
                            // Any other status, e.g. 404, is passed to the callback unchanged.
                            if (null != PlayManager.this.callback) {
                                PlayManager.this.callback.onStatus(status);
                            }
                        }
                    } catch (JSONException ex) {
                        // JSON errors map to 424 and any other exception to 900, so the callback
                        // always hears once even on malformed responses.
                        Logger.error(TAG, ex.getMessage());
                        if (null != PlayManager.this.callback) {
                            PlayManager.this.callback.onStatus(424);
                        }
                    } catch (Exception ex) {
                        Logger.error(TAG, ex.getMessage());
                        if (null != PlayManager.this.callback) {
                            PlayManager.this.callback.onStatus(900);
                        }
                    }
                }
            });
        
        task.execute(new String[] {this.url, this.requestParam });
    }
    
    /**
     * HTTPレスポンスの结果通知用.
     */
    private final PostFinishedListener postListener =
            new PostFinishedListener() {
                
                /**
                 * HTTPレスポンス处理后通知.
                 * @param result 结果
                 * @see com.solrodex.sgp.network.PostFinishedListener#onPostFinished(JSONObject)
                 */
                @Override
                public void onPostFinished(JSONObject result) {
                    // Shared by createPlay, getPlay and its own retry, and it reads the callback,
                    // url and requestParam fields as they are when the response arrives.
                    Logger.debug(TAG, "onPostFinished " + result);
                    try {
                        // ステータスコード
                        int status = 0;
                        if (null != result) {
                            // A missing status throws JSONException, and a non-Integer value
                            // throws ClassCastException.
                            status = (Integer) result.get("status");
                        }
                        
                        // リクエスト結果が200もしくは201の場合
                        if (status == 201
                                || status == 200) {
                            // Unlike linkPlay, the entry is required here; a missing entry throws
                            // JSONException and the callback gets 424.
                            JSONObject entry =
                                    (JSONObject) result.get("entry");
                            
                            // termId取得
                            String termId =
                                    (String) entry
                                            .get("termId");
                            // The termId must be non-blank; for example, "  " trims to length 0
                            // and ends as onStatus(424) with nothing saved.
                            if (termId == null || termId.trim().length() == 0) {
                                throw new JSONException("termId is null");
                            }
                            
                            // authCode取得
                            String authCode =
                                    (String) entry
                                            .get("authCode");
                            // authCode has the same rule as termId; both checks run before
                            // anything is stored, so a bad response leaves the application's saved
                            // values untouched.
                            if (authCode == null || authCode.trim().length() == 0) {
                                throw new JSONException("authCode is null");
                            }
                            
                            // Google ID取得
                            String googleId = null;
                            if (entry.has("googleId")) {
                                googleId =
                                        (String) entry
                                                .get("googleId");
                            }
                            
                            // invitation code取得
                            String invitationCode = null;
                            // A missing invitationCode stays null and is still saved below, so it
                            // replaces any code stored earlier.
                            if (entry.has("invitationCode")) {
                                invitationCode =
                                        (String) entry
                                                .get("invitationCode");
                            }
                            
                            // Facebook ID取得
                            String facebookId = null;
                            // The response uses the key "facebook_id" while the request sends
                            // "facebookId"; a missing value is passed on as null.
                            if (entry.has("facebook_id")) {
                                facebookId =
                                        (String) entry
                                                .get("facebook_id");
                            }
                            
                            // status取得
                            int saveStatus = 0;
                            // The entry status is parsed from a string as in linkPlay and defaults
                            // to 0 when absent.
                            if (entry.has("status")) {
                                saveStatus =
                                    Integer
                                        .parseInt((String) entry
                                            .get("status"));
                            }
                            
                            // termId の保存
                            activity.getSgpApplication().setTermId(termId);
                            Logger.info(TAG, "setTermId = " + termId);
                            // invitation code の保存
                            activity.getSgpApplication().setInvitationCode(invitationCode);
                            Logger.info(TAG, "setInvitationCode = "
                                    + invitationCode);
                            // status の保存
                            activity.getSgpApplication().setStatus(saveStatus);
                            Logger.info(TAG, "setStatus = " + saveStatus);
                            // callback
                            if (callback != null) {
                                // The callback gets the credentials from the response, with
                                // googleId and facebookId possibly null.
                                callback.onCredentials(termId, authCode,
                                    googleId, facebookId);
                            }
                        } else {
                            // Status 0 also covers a null result, and is the only case that offers
                            // a retry; the first button label is the positive button.
                            if (status == 0) {
                                // 通信エラーの場合、再試行するか確認する
                                String[] buttons = {
                                    activity.getString(SgpResourceIds.StringIds.SGP_CAPTION_RERTY),
                                    activity.getString(android.R.string.cancel) };
                                String message = activity
                                        .getString(SgpResourceIds.StringIds.SGP_MSG_ERR_NETWORK);
                                DialogHelper.showButtonsDialog(activity,
                                    new DialogHelper.DialogClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            // Retry reposts the stored url and requestParam
                                            // through this same listener, so another failure shows
                                            // the dialog again; cancel reports status 0.
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                // パラメータには authCode が含まれるためログに出さない
                                                Logger.info(TAG, "再開 mUrl " + url);
                                                new PostJsonTask(activity.getUserAgent(),
                                                    PlayManager.this.postListener)
                                                        .execute(new String[] {url, requestParam });
                                            } else if (null != callback) {
                                                callback.onStatus(0);
                                            }
                                        }
                                    }, message, null, buttons);
                            } else if (null != callback) {
                                // リクエスト結果が不正の場合、ステータスコードを返す
                                callback.onStatus(status);
                            }
                        }
                    } catch (JSONException ex) {
                        // JSON errors, including the blank termId or authCode checks above, report
                        // 424; other exceptions, such as bad casts or number parsing, report 900.
                        Logger.error(TAG, ex.getMessage());
                        if (null != callback) {
                            callback.onStatus(424);
                        }
                    } catch (Exception ex) {
                        Logger.error(TAG, ex.getMessage());
                        if (null != callback) {
                            callback.onStatus(900);
                        }
                    }
                }
            };
    
    /**
     * makeQuery - 将map转换为字符串.
     * @param map 参数Map
     * @return 字符串
     */
    private String buildQuery(HashMap<String, String> map) {
        // Builds a form-encoded body from the map, e.g. {termId:"a b", marketType:"2"} gives
        // "termId=a+b&marketType=2" or the reverse order.
        StringBuilder buf = new StringBuilder();
        
        // 字符串结合
        String charset = "UTF-8";
        boolean first = true;
        try {
            // HashMap iteration order is unspecified, so the order of pairs in the body can vary
            // between calls.
            for (String key : map.keySet()) {
                // An "&" goes before every pair except the first, so there is no leading or
                // trailing separator.
                if (first) {
                    first = false;
                } else {
                    buf.append("&");
                }
                buf.append(URLEncoder.encode(key, charset));
                // A null value writes only the encoded key with no "=", and the next pair still
                // gets its "&".
                if (map.get(key) == null) {
                    continue;
                }
                buf.append("=");
                buf.append(URLEncoder.encode(map.get(key), charset));
            }
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported in Java, but if this were thrown the partly built string
            // would still be returned.
            Logger.error(TAG, "makeQuery " + ex.getMessage());
        }
        return buf.toString();
    }
}
