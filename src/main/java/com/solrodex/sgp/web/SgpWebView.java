/*
 * A WebView that loads pages with an extra request header, and drives a bottom navigation bar, the
 * keep-screen-on state and receipt resending by matching each URL against string arrays from the
 * app config. The constructors store only the application context. init must be called with the
 * hosting activity before most other methods, because they dereference that activity. init reads
 * the URL lists, configures the settings, inflates and sizes the navigation bar, and creates the
 * progress dialog and the clients. loadUrlWithHeaders and loadRecoveryUrl share skipNextLoad,
 * reloadUrl and pendingUrl so that one page is not loaded twice after a billing recovery reload.
 * When there is no network, both methods show a dialog offering Retry or Cancel.
 */
package com.solrodex.sgp.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solrodex.sgp.SgpGlobalFlags;
import com.solrodex.sgp.SgpResourceIds;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.billing.BillingRecoveryListener;
import com.solrodex.sgp.common.BillingBridge;
import com.solrodex.sgp.common.WebViewAppNavigationButtonManager;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpNetworkUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * SGPのWebコンテンツを管理するWebViewクラス
 */
public class SgpWebView extends WebView {

	private static final String TAG = SgpWebView.class.getSimpleName();

	/**
	 * ProgressDialog
	 */
	public ProgressDialog progressDialog;

	/**
	 * SgpWebViewActivity
	 */
	private SgpWebviewActivity activity = null;

	/**
	 * BillingBridge
	 */
	public BillingBridge commonHelper = null;

	/**
	 * WebViewAppNavigationButtonManager
	 */
	private WebViewAppNavigationButtonManager navigationButtonManager = null;
	/**
	 * 非表示条件の引数が設定された配列
	 */
	private String[] navigationHiddenUrls = null;
	/**
	 * 非活性条件の引数が設定された配列
	 */
	private String[] navigationDisabledUrls = null;
	/**
	 * ナビゲーションバーの縦幅
	 */
	private int naviBarMargin = 0;
	/**
	 * タイトルを表示しないURLのリスト
	 */
	public String[] noTitleUrls = null;
	/**
	 * 領収書の再送信判断をするURLのリスト
	 */
	private String[] sendReceiptUrls = null;
    /**
     * スクリーンオフ制御しないURLのリスト
     */
    private String[] wakeLockUrls = null;

	/**
	 * The application context captured by every constructor. Only the debug toast in
	 * checkSendReceipt uses it.
	 */
	private Context appContext = null;

	/**
     * プッシュ通知受信時の待避先URL
     */
    private String pendingUrl = null;

	/**
	 * 強制再読み込み時URL
	 */
	private String reloadUrl = null;

	/**
	 * 強制再読み込み時URLによるリロード時ロード不要フラグ
	 */
	private Boolean skipNextLoad = false;

	/**
	 * 特定条件で表示されるエラーダイアログ
	 */
	public AlertDialog errorDialog = null;

	/**
	 * Non-null while a timeout task is running. startTimer creates a task only when this is null,
	 * and stopTimer and onViewTimeout set it back to null.
	 */
	private SgpWebTimerTask timer = null;
	/**
	 * ページ読み込み後に履歴を消去するかどうか
	 */
    public boolean clearHistoryPending = false;

    /** カスタムヘッダ*/
    private Map<String, String> customHeaders = null;

    /** ナビゲーションボタンレイアウト */
    private LinearLayout naviLayout = null;

    /** ナビゲーションボタン親レイアウト */
    private LinearLayout naviButtonBase = null;

    /** ProgressBar */
    private LinearLayout progressLayout;

    /** Mypage URL*/
    private String myPageUrl;

	/**
	 * コンストラクタ
	 * @param context
	 */
    public SgpWebView(final Context context) {
		super(context);
		appContext = context.getApplicationContext();
	}


	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
    public SgpWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		appContext = context.getApplicationContext();
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
    public SgpWebView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		appContext = context.getApplicationContext();
	}

	/**
	 * ProgressDialogを表示する
	 */
	public void showProgressDialog() {
		Logger.debug(TAG, "showProgressDialog " + SgpGlobalFlags.enabled);
		// When SgpGlobalFlags.enabled is false, the dialog is never shown and the progress bar in
		// the activity layout is hidden instead.
		if (SgpGlobalFlags.enabled) {
			if (progressDialog != null) {
				progressDialog.show();
			}
		} else {
			// 非表示とする
			hideProgress();
		}

	}

    /**
     * ProgressDialogを閉じる
     */
	public void dismissProgressDialog() {
		Logger.debug(TAG, "dismissProgressDialog");
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * SgpのProgressBarを非表示とする
	 */
	public void hideProgress() {
		Logger.debug(TAG, "isProgressHide");
		// The progress layout is looked up once and then cached. This needs the activity set by
		// init.
		if (progressLayout == null) {
			progressLayout = (LinearLayout) activity
					.findViewById(SgpResourceIds.ViewIds.sgpWebviewProgress);
		}

		// Only a visible bar is changed. postInvalidate can be called from a thread other than the
		// UI thread.
		if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
			progressLayout.setVisibility(View.GONE);
			progressLayout.postInvalidate();
		}
	}

    /**
     * ナビゲーションバーを非表示にするURLかどうか判定する
     * @param urlString 接続先URL
     * @return 非表示にする場合はtrue
     */
	@SuppressLint("DefaultLocale")
	private boolean isNaviHiddenUrl(String urlString) {
		// Checks run in a fixed order. A data: URL never hides the bar. A URL that cannot be
		// parsed shows it. The top page with its query removed hides it. After that, each
		// configured rule can hide it. A rule of the form "key=value" matches when the query
		// parameter key has value among its '_'-separated parts, and any other rule matches as a
		// substring of the URL. For example, the rule "mode=full" against "…/p?mode=a_full&x=1"
		// finds "mode=a_full", splits "a_full" into "a" and "full", and so hides the bar.
		boolean isNaviHidden = false;

		// indexOf != 0 means the URL does not start with "data:". Such URLs also skip the scene
		// update.
		if (urlString.indexOf("data:") != 0) {
			activity.getSgpApplication().setScene(urlString);

			URL url = null;

            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
            	Logger.error(TAG, e.getMessage());
            	// A scheme java.net.URL does not know (e.g. "about:blank") is checked no further: the bar is shown.
            	return isNaviHidden;
            }

			// Removes "?query" so the bare URL can be compared with the top page. When there is no
			// query, getQuery() is null and the text searched for is "?null", which normally
			// leaves the URL unchanged. A "#fragment" is not removed.
			String checkUrl = urlString.replace("?" + url.getQuery(), "");
			// The top page URL is fetched from the shared helper on first use and then cached.
			if (topPageUrl == null) {
				topPageUrl = activity.getSharedHelper().getTopUrl();
			}

			if (checkUrl.compareTo(topPageUrl) == 0) {
				// トップページならナビは非表示
				isNaviHidden = true;
				Logger.info(TAG, "トップページならナビは非表示");
				return isNaviHidden;
			}

			if ((navigationHiddenUrls == null) || (navigationHiddenUrls.length <= 0)) {
				return isNaviHidden;
			}

			isNaviHidden = false;
			for (int i = 0; i < navigationHiddenUrls.length; i++) {
				// An '=' after the first character marks a parameter rule. A rule that starts with
				// '=' or has no '=' is matched as a plain substring.
				if (navigationHiddenUrls[i].indexOf('=') > 0) {
					// パラメータ指定の場合
					String[] rule = navigationHiddenUrls[i].split("=");
					String[] paramValues = null;
					if (url.getQuery() != null) {
						String[] queryParams = url.getQuery().split("&");
						for (int j = 0; j < queryParams.length; j++) {
							// Only the first query parameter whose name starts with rule[0]
							// followed by "=" is used.
							if (queryParams[j].indexOf(rule[0] + "=") == 0) {
								// The -1 limit keeps an empty value, so "mode=" yields the single
								// empty part "". Only the text between the first and second '=' is
								// taken.
								paramValues = queryParams[j].split("=", -1)[1].split("_");
								break;
							}
						}
					}

					if (paramValues != null) {
						for (int j = 0; j < paramValues.length; j++) {
							if (paramValues[j].compareTo(rule[1]) == 0) {
								isNaviHidden = true;
								break;
							}
						}
					}

					if (isNaviHidden) {
						return isNaviHidden;
					}
				} else {
					// URLベース
					if (urlString.contains(navigationHiddenUrls[i])) {
						// 含まれていればtrueで返す
						isNaviHidden = true;
						return isNaviHidden;
					}
				}
			}
		}

		return isNaviHidden;
	}

    /**
     * スリープ抑制を更新する
     * @param urlString URL
     */
    public void updateWakeLock(String urlString) {

        // A data: URL leaves the screen-on state as it is. Any other URL keeps the screen on if it
        // contains one of the configured substrings, and clears it otherwise.
        if (urlString.indexOf("data:") != 0) {

            if ((wakeLockUrls != null) && (wakeLockUrls.length > 0)) {

                for (int i = 0; i < wakeLockUrls.length; i++) {
                    if (urlString.contains(wakeLockUrls[i])) {
                        activity.keepScreenOn();
                        return;
                    }
                }
            }
            activity.clearKeepScreenOn();
        }
    }

	// トップページのURL
	private String topPageUrl;

	/**
	 * 領収書再送を行う
	 * @param urlString
	 */
	public void checkSendReceipt(String urlString) {

		// Ignores data: URLs. Otherwise it records the URL as pending and needs a receipt resend
		// when the URL contains the My Page URL or one of the configured substrings. Any other
		// page clears skipNextLoad.
		if (urlString.indexOf("data:") != 0) {
			// loadRecoveryUrl's callback reads this. A later loadUrlWithHeaders call, or the
			// callback itself, clears it.
			pendingUrl = urlString;

			boolean isNeedReceipt = false;

			// The My Page URL is fetched from the app config on first use and then cached.
			if (myPageUrl == null) {
				myPageUrl = activity.getAppConfig().getMyPageUrl();
			}
			Logger.info(TAG, "checkSendReceipt mMyPageURL = " + myPageUrl);

	        if (urlString.contains(myPageUrl)) {
	        	isNeedReceipt = true;
	        } else if ((sendReceiptUrls != null) && (sendReceiptUrls.length > 0)) {
	        	for (int i = 0; i < sendReceiptUrls.length; i++) {
	        		if (urlString.contains(sendReceiptUrls[i])) {
	        			isNeedReceipt = true;
	        			break;
	        		}
	        	}
	        }

	        if (isNeedReceipt) {
	        	// The first receipt page reached after a launch whose intent carries "from" only
	        	// stores that intent under "Intent" and returns without recovery. Later visits
	        	// find the stored intent and run recovery. A launch without "from" runs recovery
	        	// straight away and stores nothing.
	        	Intent intent = (Intent)activity.getSgpApplication().getExtra("Intent");
	        	if (intent == null) {
	        		intent  = activity.getIntent();
	        		if (intent.hasExtra("from")) {
	        			// プッシュ通知からの起動
	        			activity.getSgpApplication().putExtra("Intent", intent);
	        			// The toast appears only while logging is enabled.
	        			if (Logger.isEnabled()) {
	        				Toast.makeText(appContext, "Starting from FCM", Toast.LENGTH_LONG).show();
	        			}
	        			return;
	        		}
	        	} else {
	        		Logger.info(TAG, "checkSendReceipt intent != null");
	        	}

	        	// プッシュ通知から起動ではなく「マイページ」で表示された場合は、領収書を再送する
	 			Logger.debug(TAG, "to recoveryAction");
	 			loadRecoveryUrl(urlString);
	        } else {
	        	// This page makes no recovery call, so a skip set for its reload must not outlive it.
	        	skipNextLoad = false;
	        }
		}
	}

	/** ナビゲーションバーを更新する
	 * @param urlString 接続先URL
	 */
	public void updateNaviBar(String urlString) {
		boolean isHide = isNaviHiddenUrl(urlString);
		setHideNaviBar(isHide);
	}

	/**
	 * Looks the bar up in the activity on first use and caches it. It returns null when the layout
	 * has no such view.
	 */
	public LinearLayout getNaviLayout() {
        if (naviLayout == null) {
            naviLayout = (LinearLayout) activity.findViewById(SgpResourceIds.ViewIds.sgpWebviewNavigationbarF);
        }
        return naviLayout;
	}

	/**
	 * ナビゲーションバーの表示・非表示を制御する
	 * @param isHide true:非表示 false:表示
	 */
	public void setHideNaviBar(boolean isHide) {
		Logger.info(TAG, "setHideNaviBar isHide = " + isHide);

		naviLayout = getNaviLayout();

		if (naviLayout != null) {

			// Assumes the parent is a RelativeLayout. The bottom margin is naviBarMargin while the
			// bar is shown and 0 while it is hidden, so the page area ends above the bar.
			RelativeLayout.LayoutParams layParam = (RelativeLayout.LayoutParams) getLayoutParams();

			if (isHide) {
				naviLayout.setVisibility(View.GONE);
				layParam.bottomMargin = 0;
			} else {
				naviLayout.setVisibility(View.VISIBLE);
				naviLayout.invalidate();
				layParam.bottomMargin = naviBarMargin;
			}
		}
	}

	/**
	 * Finds the button container by resource name on first use and caches it.
	 */
	public LinearLayout getNaviButtonBase() {
	    if (naviButtonBase == null) {
            int buttonId = activity.getSettings().getResourceId(
                    "navibutton_layout", "id");
            naviButtonBase = (LinearLayout) activity.findViewById(buttonId);
        }
        return naviButtonBase;
	}

	/**
	 * Replaces the WebView history step with the page script backHistory(). The script runs only
	 * while the first navigation button is enabled. Because it goes through loadUrlWithHeaders, it
	 * can be swallowed by skipNextLoad or replaced by the offline dialog.
	 */
	@Override
	public void goBack() {
	    Logger.info(TAG, "goBack");

        naviButtonBase = getNaviButtonBase();
		ImageButton ib = (ImageButton) naviButtonBase.getChildAt(0);

		if (ib.isEnabled()) {
		    Logger.info(TAG, "ib isEnabled");

		    loadUrlWithHeaders("javascript:backHistory();");
		}
	}

	/**
	 * ナビゲーションバーの各ボタンの活性・非活性を制御する
	 * @param urlString
	 */
	public void updateNaviButtons(String urlString) {
		// Changes nothing unless the manager exists and the disabled-URL list is non-empty. Button
		// 0 is then always disabled, and every other button is enabled unless the URL contains a
		// listed substring.
		boolean isEnable = false;

		if ((navigationButtonManager != null) &&
				(navigationDisabledUrls != null) &&
				(navigationDisabledUrls.length > 0)) {

			isEnable = true;
			for (int i = 0; i < navigationDisabledUrls.length; i++) {
				if (urlString.contains(navigationDisabledUrls[i])) {
					isEnable = false;
					break;
				}
			}

			int buttonId = activity.getAppConfig().getResourceId("navibutton_layout", "id");
			LinearLayout base = (LinearLayout)activity.findViewById(buttonId);

			setNaviButtonEnabled(0, false);
			// Starts at index 1 because button 0 was set just above.
			for (int i = 1; i < base.getChildCount(); i++) {
				setNaviButtonEnabled(i, isEnable);
			}
		}
	}

	/**
	 * ナビゲーションバーの活性・非活性を制御
	 * @param buttonPos ボタンインデックス
	 * @param enabled 制御を実施するならばtrue
	 */
	public void setNaviButtonEnabled(int buttonPos, boolean enabled) {
		// buttonPos must be a valid child index, and that child must be an ImageButton. The
		// container is looked up again on every call.
		int buttonId = activity.getAppConfig().getResourceId("navibutton_layout", "id");
		LinearLayout base = (LinearLayout) activity.findViewById(buttonId);
		ImageButton ib = (ImageButton)base.getChildAt(buttonPos);

		if (enabled) {
			ib.setEnabled(true);
		} else {
			ib.setEnabled(false);
		}
	}

	/** タイマーを開始する */
	public void startTimer() {
	    Logger.info(TAG, "startTimer");

		// Only one timeout task exists at a time. Any previous error dialog is closed first.
		if (timer == null) {
			dismissErrorDialog();

			timer = new SgpWebTimerTask(this);
			timer.execute();
		}
	}

	/** タイマーを中止する */
	public void stopTimer() {
		if (timer != null) {
			timer.cancel(false);
			timer.onCancelled();
			timer = null;
		}
		dismissErrorDialog();
	}

	/** エラーアラートダイアログを閉じる */
	private void dismissErrorDialog() {
		// Any exception from dismiss is ignored, and the reference is cleared in every case.
		if (errorDialog != null) {
			try {
				errorDialog.dismiss();
			} catch (Exception e) {
				// ここで出るExceptionは考慮しない
			}
			errorDialog = null;
		}
	}

	/**
	 * 指定した時間以上応答がない場合にエラー画面を表示する
	 * @param flg
	 */
	public synchronized void onViewTimeout(boolean flg) {
	    Logger.info(TAG, "viewTimeout flg = " + flg);

		if (flg) {
			activity.viewTimeout();
		} else {
			activity.clearDebugText();
			clearDebugView();
		}
		if (timer != null) {
			timer.onCancelled();
			timer = null;
		}
	}


	@SuppressLint("SetJavaScriptEnabled")
    public void init(SgpWebviewActivity activity) {

		// If any step in this block throws, the rest of the block is skipped. The margin, progress
		// dialog and clients below are still set, with commonHelper possibly still null.
		try {
			this.activity = activity;

			// Each list is read only while it is null, so calling init again keeps the first
			// values.
			if (navigationHiddenUrls == null) {
				navigationHiddenUrls = this.activity.getAppConfig().getStringArrayResource("navigationbar_hidden_urls");
			}

			if (navigationDisabledUrls == null) {
				navigationDisabledUrls = this.activity.getAppConfig().getStringArrayResource("navigationbar_disabled_urls");
			}

			if (noTitleUrls == null) {
				noTitleUrls  = this.activity.getAppConfig().getStringArrayResource("no_title_urls");
			}

			if (sendReceiptUrls == null) {
				sendReceiptUrls = this.activity.getAppConfig().getStringArrayResource("send_receipt_urls");
			}

			if (wakeLockUrls == null) {
	            wakeLockUrls = this.activity.getAppConfig().getStringArrayResource("send_wake_lock_urls");
	        }
			// WebView
			this.setVerticalScrollbarOverlay(true);

			// WebViewの設定
			this.getSettings().setPluginState(WebSettings.PluginState.ON);
			this.getSettings().setJavaScriptEnabled(true);
			getSettings().setDomStorageEnabled(true);
			// Local storage data goes to a private app directory named "localstorage".
			String databasePath = this.activity.getApplicationContext()
					.getDir("localstorage", Context.MODE_PRIVATE).getPath();
			getSettings().setDatabasePath(databasePath);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 5.0以上は第三者のCookieも有効にする
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
            }

	        getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
	        getSettings().setSupportMultipleWindows(false);

			// ナビゲーションバー
			int layoutId = this.activity.getAppConfig().getLayoutResource("navigationbar_f_layout"); //navigationbar_f
			// The inflated navigation root is the button manager. It is attached to the bar and
			// hidden until setHideNaviBar shows it.
			navigationButtonManager = (WebViewAppNavigationButtonManager) this.activity
					.getLayoutInflater().inflate(layoutId, null);
			navigationButtonManager.setWebView(this);

			naviLayout = getNaviLayout();

			if (naviLayout != null) {
				naviLayout.addView(navigationButtonManager);
				naviLayout.setVisibility(View.GONE);
			}

			// Each entry is "WxH", giving the aspect ratio of the button at the same index.
			// Missing or malformed entries fall back to 16x11.
			String[] buttonSizes = this.activity.getAppConfig().getStringArrayResource("BUTTON_SIZE_F");
			float w, h;
			naviButtonBase = getNaviButtonBase();
			naviButtonBase.setGravity(Gravity.BOTTOM);
			if (naviButtonBase != null) {
				int countBtn = naviButtonBase.getChildCount();
				if (0 < countBtn) {

					int maxHeight = 0;
					int buttonWidth = 0;
					int buttonHeightPx = 0;

					// Example: a display 1080 wide with 4 buttons gives buttonWidth 270. Size
					// "16x11" then gives a height of 11 × (270 / 16) = 185.625, truncated to 185.
					for (int i = 0; i < countBtn; i++) {
						w = 16f;
						h = 11f;
						if ((buttonSizes != null) && (i < buttonSizes.length)) {
							String[] parts = buttonSizes[i].split("x");
							if (parts.length == 2) {
								try {
									w = Float.parseFloat(parts[0]);
									h = Float.parseFloat(parts[1]);
								} catch (NumberFormatException ex) {
									// 例外の場合は初期値が設定される
									w = 16f;
								}
							}
						}

						buttonWidth = SgpImageUtil.getDispWidth(this.activity) / countBtn;
						buttonHeightPx = (int)(h * (buttonWidth / w));

						if (maxHeight < buttonHeightPx) {
							maxHeight = buttonHeightPx;
						}

						// The bar margin comes from the first button's height times
						// getButtonMargin(), or equals that height when the factor is 0. For
						// example, 185 × 0.5 gives 92.
						if (i == 0) {
							// 1回目だけマージンを決定する
							if (this.activity.getAppConfig().getButtonMargin() != 0) {
								naviBarMargin = (int) (buttonHeightPx * this.activity.getAppConfig().getButtonMargin());
							} else {
								naviBarMargin = buttonHeightPx;
							}
						}

						ImageButton ib = (ImageButton) naviButtonBase.getChildAt(i);

						ib.getLayoutParams().height = buttonHeightPx;
						ib.getLayoutParams().width = buttonWidth;
						ib.setScaleType(ImageView.ScaleType.FIT_XY);
						ib.invalidate();
					}
					// The bar is as tall as its tallest button plus the container's top padding.
					naviLayout.getLayoutParams().height = maxHeight + naviButtonBase.getPaddingTop();
				}
			}

			// The first button starts disabled.
			setNaviButtonEnabled(0, false);

			commonHelper = new BillingBridge(this.activity);

		} catch (Exception ex) {
			Logger.error(TAG, ex.getMessage());
		}

		// Runs even after a failure above. It assumes RelativeLayout parameters.
		RelativeLayout.LayoutParams layParam = (RelativeLayout.LayoutParams) getLayoutParams();
		layParam.bottomMargin = naviBarMargin;

		progressDialog = new ProgressDialog(this.activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setWebViewClient(new SgpWebViewClient(this.activity));
		setWebChromeClient(new SgpWebChromeClient(this.activity, commonHelper,
		        progressDialog));
		// Remote debugging of page contents is turned on from API 19 unless isSvnoZero() is true.
		if (!this.activity.getSettings().isSvnoZero() &&
		        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    Logger.debug(TAG, "setWebContentsDebuggingEnabled");
		    setWebContentsDebuggingEnabled(true);
		}

		// A long press opens the options menu only while the navigation bar is visible. It returns
		// false, so the event is not consumed.
		this.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				Logger.debug(TAG, "onLongClick");
				naviLayout = getNaviLayout();
				if (naviLayout != null && naviLayout.getVisibility() == View.VISIBLE){
					SgpWebView.this.activity.openOptionsMenu();
				}

				return false;
			}
		});

    }

	/**
	 * 指定したURLを、HTTPヘッダを付与してロードする
	 * @param url
	 */
	public void loadUrlWithHeaders(final String url) {

		// The checks run in this order. A pending skip swallows exactly one call, whatever its
		// URL. With no network, a dialog is shown. If the URL equals reloadUrl, this one call is
		// dropped because recovery already loaded it. Any other URL clears reloadUrl and
		// pendingUrl and loads with the shared headers.
		Logger.debug(TAG, "loadUrlWithExtraHeaders " + url);
        
		// 不要ロードの禁止処理
		if (skipNextLoad) {
		  skipNextLoad = false;
		  return;
		}

		if (SgpNetworkUtils.isConnected(activity)) {
		  Logger.debug(TAG, "mPfSenderReloadFlg " + reloadUrl);
		  // Example: recovery reloads "A". A later call for "A" is dropped and clears reloadUrl. A
		  // call for "B" instead clears reloadUrl and loads "B".
		  if (reloadUrl != null) {
		    if (reloadUrl.compareTo(url) == 0) {
		      // 同一URLは事前にロードを実施済みなのでロード無し
		      reloadUrl = null;
		      return;
		    }
		    reloadUrl = null;
		  }

		  pendingUrl = null;

		  // The header map is built once, with X-SOL-UA set to the activity's user agent, and
		  // reused for every load.
		  if ((customHeaders == null) || (customHeaders.size() == 0)) {
		    customHeaders = getCustomHeaders(activity.getUserAgent());
		  }

		  loadUrl(url, customHeaders);
		} else {
		  // ネットワークがない時
		  String btnStrs[] = { activity.getString(SgpResourceIds.StringIds.SGP_CAPTION_RERTY), activity.getString(android.R.string.cancel) };
		  DialogHelper.DialogClickListener listener = new DialogHelper.DialogClickListener() {

		    @Override
		    public void onClick(int which) {
		      // Retry calls this method again, so connectivity is checked again and the dialog can
		      // reappear.
		      if (which == DialogInterface.BUTTON_POSITIVE) {
		        // Retry repeats the same call, so connectivity is checked again. Cancel exits the
		        // app.
		        loadUrlWithHeaders(url);
		      } else {
		        activity.doExit();
		      }
		    }
		  };

		  DialogHelper.showButtonsDialog(activity, listener, activity.getString(SgpResourceIds.StringIds.SGP_MSG_ERR_NETWORK), null, btnStrs);
		}
	}

	/**
	 * カスタムヘッダを生成して返す
	 * @param userAgent User-Agent文字列
	 * @return カスタムヘッダ
	 */
	public Map<String, String> getCustomHeaders(String userAgent) {
		Logger.debug(TAG, "getCustomHeaders userAgent = " + userAgent);

		// Once the map is non-empty, the userAgent argument is ignored.
		if ((customHeaders == null) || (customHeaders.size() == 0)) {
			customHeaders = new HashMap<String, String>();
			customHeaders.put("X-SOL-UA", userAgent);
		}

		Logger.debug(TAG, "getCustomHeaders " + customHeaders);
		return customHeaders;
	}

    /** BillingRecoveryを実行しURLのロードを行う
     * @param url URL */
    public void loadRecoveryUrl(final String url) {

        // Shares the single-use skip with loadUrlWithHeaders, so a skip set by an earlier reload
        // is used up here.
        if (skipNextLoad) {
            skipNextLoad = false;
            return;
        }

        if (SgpNetworkUtils.isConnected(activity)) {
            // checkSendReceipt sets pendingUrl before calling here. So the page is normally
            // reloaded only when recovery reports a positive count. If a loadUrlWithHeaders call
            // cleared pendingUrl in the meantime, the page is reloaded whatever the count.
            activity.startBillingRecovery(new BillingRecoveryListener() {
              @Override
              public void onFinished(int count) {
                  // プッシュ通知起動待避ページロード後に復帰処理を行った場合
                  if ((count > 0) || (pendingUrl == null)) {

                      if ((customHeaders == null) || (customHeaders.size() == 0)) {
                          customHeaders = getCustomHeaders(activity.getUserAgent());
                      }

                      // Set before loading, so the reloaded page's own recovery call (a receipt
                      // page's checkSendReceipt) is swallowed; any other page clears it.
                      // reloadUrl then swallows a later call for this same URL.
                      skipNextLoad = true;
                      loadUrl(url, customHeaders);
                      reloadUrl = url;
                  }
                  // Cleared whether or not a reload happened.
                  pendingUrl = null;
              }
            });
        } else {
            // ネットワークがない時
            String btnStrs[] = { activity.getString(SgpResourceIds.StringIds.SGP_CAPTION_RERTY), activity.getString(android.R.string.cancel) };
            DialogHelper.DialogClickListener listener = new DialogHelper.DialogClickListener() {

                @Override
                public void onClick(int which) {
                    // Retry performs a plain load through loadUrlWithHeaders, so billing recovery
                    // is not run again.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        loadUrlWithHeaders(url);
                    } else {
                        activity.doExit();
                    }
                }
            };

            DialogHelper.showButtonsDialog(activity, listener, activity.getString(SgpResourceIds.StringIds.SGP_MSG_ERR_NETWORK), null, btnStrs);
        }
    }



    /** デバッグ表示クリア */
    public void clearDebugView() {
        // Empties both debug text views if the activity has them. It resets the progress value to
        // 0 only while progress display is enabled, and logs any exception without passing it on.
        Logger.debug(TAG, "clearDebugView " + SgpGlobalFlags.enabled);
        try {
            if (activity != null) {
                if (activity.debugView != null) {
                    activity.debugView.setText("");
                    activity.debugView.invalidate();
                }

                if (activity.webScriptDebugView != null) {
                    activity.webScriptDebugView.setText("");
                    activity.webScriptDebugView.invalidate();
                }
            }

            // Progressバー非表示時以外の場合
            if ((progressDialog != null) && SgpGlobalFlags.enabled) {
                progressDialog.setProgress(0);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "clearDebugView " + e.getMessage());
        }
    }

}
