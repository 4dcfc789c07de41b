/*
 * Shows the device's Google accounts as a list and turns the one the user picks into an activity
 * result for the caller. On each start the list is rebuilt. Tapping a row's button shows the
 * progress panel and passes the account name to GoogleAuthHelper, whose JSON callback carries a
 * status and, on 200 or 201, a googleId. With request code 4 that id is posted to the link
 * endpoint, and the server status becomes the result code; other request codes return the id at
 * once. lastClickTime blocks repeat taps until an outcome sets it back to zero.
 */
package com.solrodex.sgp.activity;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.SgpResourceIds;
import com.solrodex.sgp.auth.GoogleAuthHelper;
import com.solrodex.sgp.auth.JsonCallback;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.PostFinishedListener;
import com.solrodex.sgp.network.PostJsonTask;
import com.solrodex.sgp.util.SgpImageUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SgpOauthActivity extends SgpBaseActivity {
    private static final String logTag = SgpOauthActivity.class.getSimpleName();

    /**
     * Built again by showAccountList on every onStart; its callback handles every outcome of an
     * account tap.
     */
    private GoogleAuthHelper accountSelector = null;
    /**
     * Read from the launching intent's "requestCode" extra, 0 when absent; only 4 takes the server
     * link path in startPfOauth.
     */
    private int requestCode = 0;
    /**
     * Time in ms of the last accepted account tap; 0 means no request is pending, so the next tap
     * passes the 30-second guard at once.
     */
    private long lastClickTime = 0;
    /**
     * Left, top, right and bottom margins for the cancel button, each passed through
     * SgpImageUtil.getSize like the button's width and height.
     */
    private static final int[] margins = new int[] {0,  20,  0,  20};

    /**
     * The lint suppression covers that this method calls onCreateWindow on the superclass instead
     * of super.onCreate.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreateWindow(savedInstanceState, false);

        Logger.debug(logTag, "onCreate");

        setContentView(SgpResourceIds.LayoutIds.sgp_oauth_activity_layout);

        Logger.debug(logTag, "setContentView sgp_oauth_activity_layout");

        setupTitleBar();

        TextView title = (TextView) findViewById(SgpResourceIds.ViewIds.sgpOauthTitle);
        title.setText(appConfig.getOauthTitle());
        // The size is given in raw pixels from SgpImageUtil.getTextSize, so the platform applies
        // no further sp scaling.
        title.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                SgpImageUtil.getTextSize(this, 640, 24));

        String titleColor = appConfig.getStringResource("OAUTH_TITLE_COLOR");
        Logger.debug(logTag, "onCreate titileColor " + titleColor);
        // An empty or missing OAUTH_TITLE_COLOR keeps the title color from the layout.
        if (!TextUtils.isEmpty(titleColor)) {
            title.setTextColor(Color.parseColor(titleColor));
        }

        String titleBg = appConfig.getListTitleBg();
        Logger.debug(logTag, "onCreate bgColor " + titleBg);
        if (!TextUtils.isEmpty(titleBg)) {
            // The background image is resized to the full display width, with its height from
            // getSize, before it is applied.
            title.setBackgroundDrawable(SgpImageUtil.resizeDrawable(this, appConfig.getDrawableResource(titleBg), SgpImageUtil.getDispWidth(this), SgpImageUtil.getSize(this, 640, 74)));
        }

        ImageButton backBtn = (ImageButton)findViewById(SgpResourceIds.ViewIds.sgpOauthButtonCancel);

        String btnImage = appConfig.getCancelButtonDrawable();
        // Without a configured cancel image the button keeps its layout drawable, size and
        // margins; the click handler below is attached either way.
        if (!TextUtils.isEmpty(btnImage)) {
            int btnWidth  = SgpImageUtil.getSize(this, 640, 267);
            int btnHeight = SgpImageUtil.getSize(this, 640,  71);
            backBtn.setImageDrawable(SgpImageUtil.resizeDrawable(this, appConfig.getDrawableResource(btnImage), btnWidth, btnHeight));
            // The layout params get the same width and height the drawable was resized to.
            backBtn.getLayoutParams().height = btnHeight;
            backBtn.getLayoutParams().width  = btnWidth;
            backBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ((ViewGroup.MarginLayoutParams)backBtn.getLayoutParams()).setMargins(SgpImageUtil.getSize(this, 640, margins[0]), SgpImageUtil.getSize(this, 640, margins[1]),
                                                                       SgpImageUtil.getSize(this, 640, margins[2]), SgpImageUtil.getSize(this, 640, margins[3]));
            backBtn.invalidate();
        }

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(logTag, "setResult RESULT_OK");
                // Cancelling reports RESULT_OK with no data, the same result the no-account dialog
                // gives, so the caller receives no googleId.
                setResult(RESULT_OK, null);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Doing the list setup here rather than in onCreate re-reads requestCode and rebuilds the
        // helper and adapter each time the activity comes back to the foreground.
        showAccountList();
    }

    private void showAccountList() {
        Logger.debug(logTag, "setItemList");
        requestCode = getIntent().getIntExtra("requestCode", 0);
        // The callback receives the helper's JSON answer to selectAccount; a null object leaves
        // status at 0, which showError reports as a network error with CODE:OA000.
        accountSelector = new GoogleAuthHelper(this, new JsonCallback(){
            @Override
            public void onResult(JSONObject json) {
                Logger.debug(logTag, "OnAccountSelectListener onFinished" + json);
                try {
                    int status = 0;
                    if (json != null) {
                        if (json.has("status")) {
                            status = (int)json.get("status");
                        } else {
                            // statusのキーがなければエラーで-1にしておく
                            status = -1;
                        }
                    }
                    // A negative status, as from a missing key, only hides the progress panel and
                    // clears the tap guard so the user can pick again; no message is shown.
                    if (status < 0) {
                        lastClickTime = 0;
                        LinearLayout progress = (LinearLayout)findViewById(SgpResourceIds.ViewIds.sgpOauthProgress);
                        progress.setVisibility(View.GONE);
                    } else if (status == 200 || status == 201) {
                        // On 200 or 201 the JSON must also carry googleId; without it
                        // JSONException is thrown and only logged, and the panel and guard stay as
                        // they were.
                        String googleId = (String)json.get("googleId");
                        startPfOauth(googleId);
                    } else {
                        showError(status);
                    }
                } catch (JSONException exception) {
                    Logger.error(logTag, exception.getMessage());
                }
            }
        });

        // Each start hides the progress panel and clears the guard, so a request left pending when
        // the activity stopped does not block taps.
        lastClickTime = 0;
        LinearLayout progress = (LinearLayout)findViewById(SgpResourceIds.ViewIds.sgpOauthProgress);
        progress.setVisibility(View.GONE);

        Account[] accounts = accountSelector.getAccounts(); // アカウント取得
        if (accounts == null || accounts.length == 0) {
            // アカウントがない場合エラーを表示して終了
            String message = appConfig.getStringResource("SGP_MSG_ERR_ACCOUNT_NONE");
            // Any button of this dialog closes the screen with RESULT_OK and no data.
            DialogHelper.showChoiceDialog(this, new DialogHelper.DialogClickListener(){
                @Override
                public void onClick(int whichButton) {
                    setResult(RESULT_OK, null);
                    finish();
                }
            }, message);
        } else {
            ListView listView = (ListView)findViewById(SgpResourceIds.ViewIds.sgpOauthListView);
            ListAdapter adapter = new AccountAdapter(this, accounts);
            listView.setAdapter(adapter);
        }
    }

    /**
     * gid is final so the anonymous POST callback can read it.
     */
    private void startPfOauth(final String gid) {
        Logger.debug(logTag, "startPfOauth gid =  " + gid + " mRequestCode " + requestCode);
        switch (requestCode) {
            case 4:
                HashMap<String, String> postData = new HashMap<>();
                postData.put("termId",   application.getTermId());
                postData.put("authCode", application.getAuthCode());
                postData.put("googleId", gid);
                // The map is encoded by buildQuery and sent with the user agent to the post URL
                // with "link/" appended.
                String url = appConfig.getPostUrl() + "link/";
                Logger.debug(logTag, "startPfOauth url " + url);
                String userAgent = getUserAgent();

                Logger.debug(logTag, "3-2 INTENT_OAUTH_LINK startPfOauth link");
                new PostJsonTask(userAgent, new PostFinishedListener(){
                    @Override
                    public void onPostFinished(JSONObject json) {
                        // The guard is cleared on every POST reply, so after a failed link the
                        // user can tap again at once.
                        lastClickTime = 0;
                        try {
                            int status = 0;
                            if (json != null) {
                                // A null reply leaves status at 0, so showError shows the network
                                // message with CODE:OA000.
                                status = (int)json.get("status");
                            }
                            if (requestCode == 4) {
                                if (status == 200 || status == 201) {
                                    // 紐づけ成功、画面を閉じる
                                    application.setGoogleId(gid);
                                    Intent results = new Intent();
                                    results.putExtra("googleId", gid);
                                    // The server status, 200 or 201, is returned as the result
                                    // code instead of RESULT_OK, with googleId in the extras; the
                                    // id is stored on the application first.
                                    setResult(status, results);
                                    finish();
                                } else {
                                    showError(status);
                                }
                            }
                        } catch (JSONException exception) {
                            Logger.error(logTag, exception.getMessage());
                        }
                    }
                }).execute(url, buildQuery(postData));
                break;
            // Any other request code returns at once without a server call, as RESULT_CANCELED
            // carrying googleId and termId.
            default:
                Intent signUpResultIntent = new Intent();
                signUpResultIntent.putExtra("googleId", gid);
                signUpResultIntent.putExtra("termId", application.getTermId());
                setResult(RESULT_CANCELED, signUpResultIntent);
                finish();
        }
    }

    /**
     * Lists accounts as rows, each with a select button and the account name; getView casts items
     * to Account, and showAccountList builds it with an Account array.
     */
    class AccountAdapter<T> extends BaseAdapter {

        private final LayoutInflater inflater;
        private final T[] items;

        public AccountAdapter(Context context, T[] items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public T getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            ImageButton button;
            TextView titleView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call without using convertView; the holder is still
            // stored as the view's tag.
            View view = inflater.inflate(SgpResourceIds.LayoutIds.sgp_oauth_listview_layout, null);

            ViewHolder holder = new ViewHolder();
            holder.button = (ImageButton) view.findViewById(SgpResourceIds.ViewIds.sgpOauthBtn);
            // An empty or missing select image leaves the button's drawable from the layout.
            String uImagePath = appConfig.getSelectButtonDrawable();
            if(uImagePath != null && uImagePath.length() > 0){
                Drawable uImage = appConfig.getDrawableResource(uImagePath);
                holder.button.setImageDrawable(uImage);
                holder.button.invalidate();
            }
            holder.button.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    // Example: an accepted tap at 100000 ms sets lastClickTime to 100000. A tap at
                    // 120000 is ignored because 100000 is not below 90000, while one at 130001
                    // passes. A reset to 0 lets any later tap through.
                    long newTime = Calendar.getInstance().getTimeInMillis();
                    // 30秒以内の連続タップは無視する
                    if(lastClickTime < newTime - 30000L){
                        LinearLayout progress = (LinearLayout)findViewById(SgpResourceIds.ViewIds.sgpOauthProgress);
                        // プログレスバー表示
                        if(progress != null){
                            progress.setVisibility(View.VISIBLE);
                        }
                        // A null item hides the panel again and resets the guard instead of
                        // starting a selection.
                        Account account = (Account)getItem(position);
                        if (account != null) {
                            lastClickTime = newTime;
                            // The guard is set before selectAccount, so taps made while the
                            // request runs are ignored; the answer comes back through the
                            // JsonCallback from showAccountList.
                            accountSelector.selectAccount(account.name);
                        } else {
                            lastClickTime = 0;
                            if(progress != null){
                                // プログレスバー非表示
                                progress.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });

            holder.titleView = (TextView) view.findViewById(SgpResourceIds.ViewIds.sgpOauthItem);
            holder.titleView.setText(((Account) items[position]).name);
            holder.titleView.setTextColor(Color.WHITE);
            view.setTag(holder);

            String listBg = appConfig.getListBg();
            view.setBackgroundDrawable(appConfig.getDrawableResource(listBg));
            RelativeLayout itemBase = (RelativeLayout)view.findViewById(SgpResourceIds.ViewIds.sgpOauthListBase);
            // Taps on the row base run this empty listener, so only the button starts a selection.
            itemBase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            return view;
        }
    }

    /**
     * Every error path first clears the guard and hides the progress panel, then shows the message
     * in a dialog and leaves the screen open for another try.
     */
    private void showError(int errorCode) {

        Logger.warning(logTag, "viewError " + errorCode);

        lastClickTime = 0;
        LinearLayout progress = (LinearLayout)findViewById(SgpResourceIds.ViewIds.sgpOauthProgress);
        progress.setVisibility(View.GONE);

        String errorMsg = null;
        switch (errorCode) {
            // Status 0 comes from a null JSON reply in either callback.
            case 0:
                // ネットワーク通信エラー
                errorMsg = getString(SgpResourceIds.StringIds.SGP_MSG_ERR_NETWORK) + "\nCODE:OA000";
                break;
            case 432:
                // Googleアカウント上限数
                errorMsg = getString(SgpResourceIds.StringIds.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT);
                break;
            case 433:
                // GoogleID未登録
                errorMsg = getString(SgpResourceIds.StringIds.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID);
                break;
            case 434:
                // 招待コード無効
                errorMsg = getString(SgpResourceIds.StringIds.SGP_MSG_ERR_INVALID_INVITATION_CODE);
                break;
            case 404:
                // googleIDエラー
                errorMsg = getString(SgpResourceIds.StringIds.SGP_MSG_ERR_ACCOUNT_UNKNOWN);
                break;
            default:
                // 上記以外のエラー
                errorMsg = getString(SgpResourceIds.StringIds.SGP_MSG_ERR_OTHER) + String.format(Locale.US, "\nCODE:OA%03d", errorCode);
        }

        if(errorMsg == null){
            setResult(RESULT_OK, null);
            finish();
        } else {
            DialogHelper.showMessage(hostActivity, errorMsg);
        }
    }
}
