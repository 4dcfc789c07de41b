/*
 * Base activity that the app's screens share, handling window setup, the options menu, back-key
 * handling, long-press gestures and opening other screens. onCreate and onCreateWindow both run
 * setupWindow, which sets the application and appConfig fields, creates the shared bridge if none
 * exists yet, and applies fullscreen, title and background settings. Most other methods read those
 * fields, so they expect one of the two create paths to have run first. Many branches use
 * instanceof on the concrete subclass to change menu contents, back behaviour, the background and
 * bridge lifecycle calls. Lazy getters cache the settings, share helper, app id, user agent and
 * device code for each instance.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpGlobalFlags;
import com.solrodex.sgp.SgpResourceConfig;
import com.solrodex.sgp.SgpResourceIds;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.common.AppResources;
import com.solrodex.sgp.common.GsUrlBuilder;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.fcm.SgpNotificationUtil;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.util.SgpVersionUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

/**
 * Activity共通<br>
 * ライフサイクル関連と画面遷移関連の共通処理になります<br>
 *
 */
public abstract class SgpBaseActivity extends Activity implements GestureDetector.OnGestureListener {
	/** タグ */
	private static final String TAG = SgpBaseActivity.class.getSimpleName();

	/** 一定値 */
	public final int constantOne = 1;
	/** 一定値 */
	public final int constantTwo = 2;
	/** 一定値 */
	public final int constantThree = 3;
	/** 一定値 */
	public final int constantFour = 4;
	/** 履歴 */
	public final int historyRequestCode = 5;

	/** アプリケーションクラス */
	protected SgpApplication application = null;
	/** Activity ホルダ */
	protected SgpBaseActivity hostActivity = null;
	/** AID */
	private String cachedAppId = null;

	/** アプリの設定 */
	protected SgpResourceConfig appConfig = null;

	/** タッチ操作 */
	protected GestureDetector gestureDetector = null;

	
    /** アプリ設定 */
    public AppResources sgpSettings;
    /** シェアヘルパー */
    protected GsUrlBuilder sharedHelper;

    /** ユーザーエージェント */
    private String userAgent = null;
    /** デバイスコード */
    private String deviceCode = null;

    /** パッケージ名 */
    public String packageName = null;


    /**
     * 共有ヘルパーを取得
     *
     * @return sharedHelper
     */
    public GsUrlBuilder getSharedHelper() {
        // Built once from getSettings() and then reused, so settings that change later are not
        // picked up by this helper.
        if (sharedHelper == null) {
            sharedHelper = new GsUrlBuilder(getSettings());
        }
        return sharedHelper;
    }

    /**
     * 共有設定
     * @return SgpSettings
     */
    public AppResources getSettings() {
    	// If this is called before setupWindow, application is looked up through hostActivity,
    	// which is also set only by setupWindow.
    	if (sgpSettings == null) {
    		if (application == null) {
    			application = SgpApplication.getInstance(hostActivity);
    		}
    		sgpSettings = application.getConfig();
    	}
    	return sgpSettings;
    }

    /**
     * Fabric有効チェック
     * @return boolean
     */
    public boolean isFabricEnabled() {
    	// Returns false rather than looking up the application when setupWindow has not run yet.
    	if (application == null) {
    		return false;
    	}
    	return application.isFabricEnabled();
    }


    /**
     * AIDの取得
     * @return String
     */
    public String getAppId() {
    	// Requires application to be set already, because there is no lazy lookup here. A non-null
    	// id is cached for the activity's lifetime, and a null result is asked for again on the
    	// next call.
    	if (cachedAppId == null) {
    		cachedAppId = application.getAppId();
    	}

    	return cachedAppId;
    }

    /**
     * ライフライン onCreate(Bundle savedInstanceState)
     * @param savedInstanceState Bundle
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        // packageName is set only on this path. Subclasses that start through onCreateWindow leave
        // it null.
        packageName = getApplicationContext().getPackageName();

		// The default create path always hides the title bar.
		setupWindow(true);
	}

	/**
     * ライフライン onCreate(Bundle savedInstanceState, boolean hideTitle)
     * @param savedInstanceState
     * @param hideTitle
     */
	protected void onCreateWindow(Bundle savedInstanceState, boolean hideTitle) {
	    // Subclasses that want a custom title call this in place of super.onCreate. It goes
	    // straight to Activity.onCreate, so this class's onCreate and its packageName step are
	    // skipped.
	    super.onCreate(savedInstanceState);
		setupWindow(hideTitle);
	}

	/**
	 * ウインドウの設定を行う
	 * @param hideTitle タイトルバー非表示
	 */
	private void setupWindow(boolean hideTitle) {
		// Created once, with this activity as both context and listener. Of the listener callbacks
		// below, only onLongPress does anything.
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(this, this);
		}

		// アプリケーションクラス取得
		hostActivity = this;
		// application and appConfig are set here, and most later members depend on them.
		application = SgpApplication.getInstance(hostActivity);
		appConfig = application.getPrefs();
		// Only the first activity that reaches here while no bridge exists creates the bridge
		// with initBridge.
		if (application.getBridge() == null) {
			application.initBridge(this);
		}


		// ウィンドウ関連の設定
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature below must run before any content view is set, so subclasses have
		// to reach this method before setContentView.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		if (hideTitle) {
 			// With the custom title chosen in the else branch, setupTitleBar must be called
 			// afterwards to fill the title slot.
 			requestWindowFeature(Window.FEATURE_NO_TITLE);
 		} else {
 		    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
 		}

 		// 背景色設定
 		View decorView = getWindow().getDecorView();
 		String bkColor = appConfig.getBackgroundColor();
 		// A null or empty color falls back to black. A non-empty string is handed to
 		// Color.parseColor, which throws IllegalArgumentException if it cannot parse the string.
 		if ((bkColor != null)&&(bkColor.length() > 0)) {
 			decorView.setBackgroundColor(Color.parseColor(bkColor));
 		} else {
 			decorView.setBackgroundColor(Color.BLACK);
 		}

 		// 背景画像設定
 		if ((this instanceof SgpWebviewActivity) || (this instanceof SgpMovieActivity)) {
 			// Webview and movie screens keep only the background color, and this return skips the
 			// background image.
 			return;
 		}

 		String bgImage = appConfig.getBackgroundDrawable();
 		if (!TextUtils.isEmpty(bgImage)) {
 		    Drawable icon = appConfig.getDrawableResource(bgImage);
			// setBackground is available from API 16 on. Older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				decorView.setBackground(icon);
			} else {
				decorView.setBackgroundDrawable(icon);
			}
 		}
	}

	/**
	 * タイトルバーの設定
	 */
	protected void setupTitleBar() {
		// Places the title-bar layout in the custom title slot. This only works when the window
		// requested FEATURE_CUSTOM_TITLE, meaning onCreateWindow was called with hideTitle false.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, SgpResourceIds.LayoutIds.sgp_titlebar_layout);
		ImageView icon = (ImageView) findViewById(SgpResourceIds.ViewIds.sgpTitlebarIcon);
		icon.setImageResource(appConfig.getAppIcon());
		TextView tv = (TextView) findViewById(SgpResourceIds.ViewIds.sgpTitlebarTitle);
		tv.setText(appConfig.getAppName());

		String tc = appConfig.getTitleBarColor();
		// Only null keeps the layout's default text color. The background check above also skips
		// an empty string, but this one does not.
		if (tc != null) {
			tv.setTextColor(Color.parseColor(tc));
		}
	}

	/**
	 * システムからの「戻る」キーの処理(順)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // The back key is consumed on both down and up, but it acts only on ACTION_UP, so one
	    // press calls goBackToCaller once. All other keys go through the default dispatch.
	    boolean result = true;
	    int keyCode = event.getKeyCode();
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((event.getAction()) == KeyEvent.ACTION_UP) {
                goBackToCaller();
            }
	    } else {
	        result = super.dispatchKeyEvent(event);
	    }
	    return result;
	}

	/**
	 * オプションメニューを開く
	 */
	@Override
	public void openOptionsMenu()
	{
		Configuration config = getResources().getConfiguration();
		// When the screen size bucket is above LARGE, the shared Configuration object is set to
		// LARGE just while the menu opens and then restored to its original value.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				> Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	/**
	 * オプションメニューを作成
	 * @param menu Menu
	 * @return boolean
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returning true without inflating anything leaves these screens with no menu items.
	    if (this instanceof SgpBillingActivity) {
			// 支払い画面はオプションメニューなし
			return true;
		}
		if (this instanceof SgpHistoryActivity || this instanceof SgpOauthActivity) {
			// 履歴画面・認証画面はオプションメニューなし
			return true;
		}
		// アプリメニューの作成
		getMenuInflater().inflate(SgpResourceIds.MenuIds.sgp_menu_layout, menu);

		// 初期化メニュー追加
		if(Logger.isEnabled()) {
			// This init item uses id constantOne (1), and it is added only while logging is
			// enabled.
			menu.add(0, constantOne, 0, getString(SgpResourceIds.StringIds.SGP_CAPTION_INIT)).setIcon(android.R.drawable.ic_menu_delete);
		}

		// 表示・非表示を制御するメニュー
		MenuItem itemHistory = menu.findItem(SgpResourceIds.ViewIds.sgpMenuItemHistory);
		MenuItem itemFacebook = menu.findItem(SgpResourceIds.ViewIds.sgpMenuItemFB);
		MenuItem itemPush = menu.findItem(SgpResourceIds.ViewIds.sgpMenuItemPush);
		MenuItem itemProgress = menu.findItem(SgpResourceIds.ViewIds.sgpProgress);
		// The progress icon mirrors the global flag. Selecting the item toggles the flag and
		// rebuilds the menu, which redraws the icon.
		if (SgpGlobalFlags.enabled) {
			itemProgress.setIcon(android.R.drawable.btn_star_big_on);
		} else {
			itemProgress.setIcon(android.R.drawable.btn_star_big_off);
		}
		MenuItem itemTop = menu.findItem(SgpResourceIds.ViewIds.sgpMenuItemToTop);

		// History is shown only on the webview screen, only when both the auth code and the term
		// id are non-empty, and only when svnoZero is false. For example, a webview screen with
		// auth "abc" and term "" hides history.
		boolean isSvnoZero = getSettings().isSvnoZero();
		boolean isShowHistory = (this instanceof SgpWebviewActivity) ? true : false;		// WebView画面のみメニュー表示
		if (isShowHistory) {
			// equals is called on the returned values, so both getters are expected to return
			// non-null strings.
			if(application.getAuthCode().equals("") ||
					application.getTermId().equals("")){
				// 認証コードもしくは端末IDがなければHistoryボタンは非表示
				isShowHistory = false;
			}
		}
		// svnoZero overrides the webview check and also hides the push, progress and top items
		// below. The Facebook item is always hidden.
		if (isSvnoZero) {
		    isShowHistory = false;
		}

		if (itemHistory != null) {
			itemHistory.setVisible(isShowHistory);
	    }

		if (itemFacebook != null) {
		    itemFacebook.setVisible(false);
	    }

		if (itemPush != null) {
			itemPush.setVisible(!isSvnoZero);
		}

		if (itemProgress != null) {
		    itemProgress.setVisible(!isSvnoZero);
		}

		if (itemTop != null) {
		    itemTop.setVisible(!isSvnoZero);
	    }

		// The return value comes from Activity's default handling after the items have been
		// configured.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * メニュー選択
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// An item id that matches none of these branches, including the init item added with
		// constantOne, falls through to confirmInit.
		if (item.getItemId() == SgpResourceIds.ViewIds.sgpMenuItemAbout) {
			// バージョン表示
			showVersionDialog();

		} else if (item.getItemId() == SgpResourceIds.ViewIds.sgpMenuItemExit) {
			// アプリケーション終了
			confirmExit();

		}else if (item.getItemId() == SgpResourceIds.ViewIds.sgpProgress) {
			// プログレスの状態を切り替える
		    toggleProgress();

			// Rebuilding the menu makes onCreateOptionsMenu run again so the progress icon shows
			// the new flag.
			invalidateOptionsMenu();
		    
		} else if (item.getItemId() == SgpResourceIds.ViewIds.sgpMenuItemToTop) {
			// トップへ戻る
		    showTopView();

		} else if (item.getItemId() == SgpResourceIds.ViewIds.sgpMenuItemHistory) {
			// 履歴画面を表示する
		    startHistory();

		} else if (item.getItemId() == SgpResourceIds.ViewIds.sgpMenuItemPush) {
			// プッシュ通知のダミー表示
		    onPushMenuSelected();

		} else {
			// アプリの初期化
			confirmInit();

		}
		return true;
	}

	/**
	 * トップへ戻るクリック
	 */
	public void showTopView() {
		Logger.debug(TAG, "showTopView");
		// Only the webview screen does anything here. Other screens just log.
		if (this instanceof SgpWebviewActivity) {
			hostActivity = this;
			((SgpWebviewActivity) hostActivity).showTopView2();
		}
	}


	/**
	 * プログレス設定
	 */
	public void toggleProgress() {
	    // Flips a static flag shared by all activities. The log prints the value after the flip.
	    boolean isShow = SgpGlobalFlags.enabled;
        Logger.debug(TAG, "chengeProgress result isShow " + !isShow);
        SgpGlobalFlags.enabled = !SgpGlobalFlags.enabled;
	}

	/**
	 * プッシュ通知(テスト用)
	 */
	private void onPushMenuSelected() {
        Logger.debug(TAG, "menuPushAction");
        // Posts a local notification with a fixed text through the application context.
        SgpNotificationUtil.generateNotification(this.getApplicationContext(), "★test_push_message★");
	}

	/**
     * バージョン表示
     */
    @SuppressLint("InflateParams")
	private void showVersionDialog() {

        // Any exception while building the dialog is only logged, and in that case no dialog
        // appears.
        try {
            String title = appConfig.getAppName();
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(SgpResourceIds.LayoutIds.sgp_version_dialog_layout, null);
            int build = appConfig.getVersionCode();
            String version = String.format("Version %s", appConfig.getVersionName());
            // For example, versionName "1.2" with build 34 gives "Version 1.2  (build 34)". A
            // build of 0 or less gives just "Version 1.2".
            version += (build > 0) ? String.format(Locale.US, "  (build %d)", build) : "";

            TextView tvVersion = (TextView) dialogView.findViewById(SgpResourceIds.ViewIds.sgpVersionBuild);
            tvVersion.setText(version);

            // 招待コード
            final String inviteCode = application.getInvitationCode();
            // A null or empty invite code hides both its label and its base view.
            if(inviteCode != null && inviteCode.length() > 0) {
            	TextView tvInviteCode = (TextView) dialogView.findViewById(SgpResourceIds.ViewIds.sgpVersionInvite);
            	tvInviteCode.setText(inviteCode);
            } else {
            	dialogView.findViewById(SgpResourceIds.ViewIds.sgpVersionLabelInvite).setVisibility(View.GONE);
            	dialogView.findViewById(SgpResourceIds.ViewIds.sgpVersionInvitBase).setVisibility(View.GONE);
            }

            // 連携仮ID
            final String gadid = application.getGoogleId();
            TextView tvGadid = (TextView) dialogView.findViewById(SgpResourceIds.ViewIds.sgpVersionLinked);
            // A null or empty linked id hides its label and its text view.
            if(gadid != null && gadid.length() > 0) {
            	tvGadid.setText(gadid);
            } else {
            	dialogView.findViewById(SgpResourceIds.ViewIds.sgpVersionLabelLinked).setVisibility(View.GONE);
            	tvGadid.setVisibility(View.GONE);
            }

        	Button btnCopy = (Button) dialogView.findViewById(SgpResourceIds.ViewIds.sgpVersionCopyButton);
        	btnCopy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			        // inviteCode is final so the listener can capture it. The copy button stays
			        // visible and copies that value even when the invite rows are hidden.
			        clipboard.setText(inviteCode);
			        DialogHelper.showMessage(hostActivity, getString(SgpResourceIds.StringIds.SGP_MSG_INFO_COPIED_CLIPBOARD));
				}
        	});
            // A dialog with a single OK button and no click listeners, built around the inflated
            // view.
            DialogHelper.showDialog(this, null, null, title,
            		new String[]{getString(android.R.string.ok)},
                    dialogView);

        } catch (Exception e) {
        	Logger.debug(TAG, e.getMessage());
        }
    }

	/**
	 * 簡易ダイアログを表示
	 * @param message ダイアログメッセージ
	 */
    protected void showMessage(String message) {
    	DialogHelper.showMessageWithTitle(this, message, null);
    }

	/**
	 * アプリケーション終了の確認
	 */
    protected void confirmExit() {
    	DialogHelper.DialogClickListener listener = new DialogHelper.DialogClickListener() {
    		@Override
   			public void onClick(int type) {
   				// Only the positive button exits the app. Cancel just closes the dialog.
   				if (type == DialogInterface.BUTTON_POSITIVE) {
   					exitApp();
   				}
    		}
    	};
    	String message = hostActivity.getString(SgpResourceIds.StringIds.SGP_MSG_CONFIRM_EXIT);
    	DialogHelper.showOkCancelDialog(this, listener, message);
    }

    /**
     * アプリケーション終了
     */
    protected void exitApp() {
    	// Runs in this order: the keep-screen-on flag is cleared, the task is sent to the back,
    	// and then this process is killed by its own pid.
    	clearKeepScreenOn();
    	moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
		finish();
    }

    /**
     * 初期化確認
     */
    protected void confirmInit() {
    	DialogHelper.DialogClickListener listener = new DialogHelper.DialogClickListener() {
    		@Override
   			public void onClick(int type) {
    			if (type == DialogInterface.BUTTON_POSITIVE) {
    				try {
    					// Both deleteData calls must succeed before exitApp runs. If either
    					// throws, the error is logged and the app keeps running.
    					SgpUtility.deleteData(hostActivity, null, true);
    					SgpUtility.deleteData(hostActivity, null, false);
    					exitApp();
        			} catch(Exception e) {
        			    Logger.debug(TAG, e.getMessage());
        			}
   				}
    		}
    	};
    	String message = getString(SgpResourceIds.StringIds.SGP_MSG_CONFIRM_INIT);
    	DialogHelper.showOkCancelDialog(this, listener, message);
    }

    /**
     * 呼び出し元へ戻る
     */
    protected void goBackToCaller() {
    	Logger.debug(TAG, "backCallerActivity");
    	// startOauth and startHistory put this extra with a positive value, so those screens
    	// finish with RESULT_OK. An activity started without the extra reads 0.
    	int requestCode = getIntent().getIntExtra("requestCode", 0);
    	if (requestCode > 0) {
    		setResult(Activity.RESULT_OK, null);
    		finish();
    	} else {
    		// Billing, history and oauth screens close even without the extra, which covers
    		// billing because startBilling sets none. Every other screen asks whether to exit the
    		// whole app.
    		if (this instanceof SgpBillingActivity || this instanceof SgpHistoryActivity || this instanceof SgpOauthActivity) {		// 支払い、履歴、認証画面のみ無条件にActivityを閉じる
   				setResult(Activity.RESULT_OK, null);
    			finish();
    		}else {
    			confirmExit();
    		}
    	}
    }


	/**
	 * GestureDetector.OnGestureListener
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		// Every gesture callback except onLongPress returns false or does nothing, so those events
		// fall through to super.onTouchEvent.
		return false;
	}
	@Override
	public void onShowPress(MotionEvent arg0) {

	}
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent arg0) {
		// A long press opens the options menu through the openOptionsMenu override above.
		openOptionsMenu();
	}
	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	/**
	 * 画面を押した時の設定
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector is given every touch first. Only events it reports as handled stop here.
		if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}


    /**
     * スリープ状態にしない
     */
    public void keepScreenOn() {
		// Paired with clearKeepScreenOn, which onPause and exitApp both call, so the flag does not
		// survive a pause.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * スリープ状態にしない解除
	 */
    public void clearKeepScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

    /**
     * SgpApplicationクラスの取得
     * @return SgpApplication
     */
    public SgpApplication getSgpApplication() {
    	if (application == null) {
    		// Uses the same lazy lookup through hostActivity as getSettings.
    		application = SgpApplication.getInstance(hostActivity);
    	}
    	return application;
    }

    /**
     * SgpResourceConfigの取得
     * @return SgpResourceConfig
     */
    public SgpResourceConfig getAppConfig() {
    	// Returns null until setupWindow has run.
    	return appConfig;
    }

    /**
     * ライフライン onResume()
     */
	@Override
	public void onResume() {
	    super.onResume();
		Logger.debug(TAG, "onResume");

		// Only the webview screen forwards resume to the shared bridge, and it passes
		// hostActivity.
		if (this instanceof SgpWebviewActivity) {
			if (application.getBridge() != null) {
				application.getBridge().onResume(hostActivity);
			}
		}
    }

	/**
	 * ライフライン onPause()
	 */
	@Override
	public void onPause() {
	    Logger.debug(TAG, "onPause");
		// The keep-screen-on flag is cleared before the superclass pause. Only the webview screen
		// then notifies the bridge.
		clearKeepScreenOn();
		super.onPause();

		if (this instanceof SgpWebviewActivity) {
	    	if (application.getBridge() != null) {
	    		application.getBridge().onPause(hostActivity);
	    	}
		}
	}

	/**
	 * ライフライン onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Logger.debug(TAG, "onStart");

	}

	/**
	 * ライフライン onStop()
	 */
	@Override
	protected void onStop() {
		Logger.debug(TAG, "onStop");
		super.onStop();		
	}
	

	/**
	 * ライフライン onDestroy()
	 */
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    Logger.debug(TAG, "onDestroy");

    }

	/**
	 * ユーザーエージェント取得
	 * @return String
	 */
	public String getUserAgent() {
		// Computed once per instance. versionUtil is created on the first call and kept in the
		// field declared below.
		if (userAgent == null) {
			if (versionUtil == null) {
				versionUtil = new SgpVersionUtil(this);
				Logger.info(TAG, "getUserAgent new SgpVersionUtil");
			}
			userAgent = SgpUtility.getUserAgentForBuild(this, versionUtil.getBuild());
		}
		return userAgent;
	}
	private SgpVersionUtil versionUtil;

	/**
	 * デバイスコード取得
	 * @return String
	 */
	public String getDeviceCode() {
	    if (deviceCode == null) {
			// Starts at 0, becomes 1 for an emulator, or becomes 9 when isNtEnabled is true. The
			// emulator check comes first, so it wins, and the result is cached as a string such as
			// "1".
			int v = 0;
			if (isEmulator()) {
	            v = 1; // エミュレータ
	        } else if (SgpUtility.isNtEnabled(getApplicationContext())) {
	        	v = 9;
	        }
			deviceCode = String.valueOf(v);
	    }
		return deviceCode;
	}

	/**
	 * エミュレータ判定
	 * @return boolean
	 */
	private boolean isEmulator() {
	    // Detection runs only while logging is enabled, and otherwise this always returns false.
	    // It matches a product name starting with "vbox" or equal to "sdk" or "google_sdk".
	    if (Logger.isEnabled()) {
			if(Build.PRODUCT.indexOf("vbox") == 0 || Build.PRODUCT.equals("sdk") || Build.PRODUCT.equals("google_sdk")) {
	            return true;
	        }
		}
	    return false;
	}

	/**
	 * クエリ文字列を生成します
	 * @param params 生成するデータ
	 * @return URLエンコード済みのクエリ文字列
	 */
	public String buildQuery(HashMap<String, String> params) {
		// Builds key=value pairs joined by "&", with each part URL-encoded as UTF-8. A null value
		// writes just the key with no "=", and pair order follows HashMap iteration. For example,
		// {"a b":"x&y"} gives "a+b=x%26y", and an empty map gives "".
		StringBuilder builder = new StringBuilder();
		boolean isFirst = true;
		try {
			for (String key : params.keySet()) {
				if (isFirst) {
					isFirst = false;
				} else {
				    builder.append("&");
				}
				builder.append(URLEncoder.encode(key, "UTF-8"));
				if (params.get(key) != null) {
				    builder.append("=");
			    	builder.append(URLEncoder.encode(params.get(key), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			Logger.error(TAG,  "makeQuery " + e.getMessage());
		}
		return builder.toString();
	}

	/**
	 * OAuth認証画面表示
	 * @param requestCode ReqID
	 */
	public void startOauth(int requestCode) {
		// The request code is passed both as an extra and as the result code, so the oauth
		// screen's goBackToCaller sees a value above 0 and finishes with RESULT_OK.
		Logger.debug(TAG, "startOauth requestCode = " + requestCode);
		try {
			Intent intent = new Intent(this, SgpOauthActivity.class);
			intent.putExtra("requestCode", requestCode);
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			Logger.error(TAG,  e.getMessage());
		}
	}
	/**
	 *
	 * 課金画面表示
	 *
	 */
	public void startBilling() {
		Logger.debug(TAG, "startBilling");
		try {
			Intent intent = new Intent(this, SgpBillingActivity.class);
			// Uses constantOne as the request code and puts no requestCode extra on the intent.
			startActivityForResult(intent, constantOne);
		} catch (Exception e) {
			Logger.error(TAG,  e.getMessage());
		}
	}
	/**
	 * 履歴画面表示
	 */
	public void startHistory() {
	    try {
			Intent intent = new Intent(this, SgpHistoryActivity.class);
			// Passes 5 both as the extra and as the request code, following the same pattern as
			// startOauth.
			intent.putExtra("requestCode", historyRequestCode);
			startActivityForResult(intent, historyRequestCode);
		} catch (Exception e) {
			Logger.error(TAG,  e.getMessage());
		}
	}


	/**
	 * ImageViewの開放
	 * @param imageView ImageView
	 */
	protected void releaseImageView(ImageView imageView) {
        if (imageView != null) {
        	// Clears the bitmap, the drawable and the click listener so the view stops holding
        	// them. A null view is ignored.
        	imageView.setImageBitmap(null);
        	imageView.setImageDrawable(null);
        	imageView.setOnClickListener(null);
        }
    }
}
