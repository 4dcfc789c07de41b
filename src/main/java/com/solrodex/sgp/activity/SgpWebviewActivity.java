/*
 * Drives the app's launch flow and hosts the game web view. After a connectivity check it shows a
 * wait screen, then either a create screen for users who can get a new id or a continue screen for
 * returning ones, and finally swaps to the web view layout. Each screen is built by
 * setContentView, then its ImageView buttons are found again and configured from resource names
 * read from sgpSettings, and buttonNo acts as one shared gate so only one account action runs at a
 * time. Account actions send a PlayRequest through PlayManager, and the replies come back to
 * startListener or facebookListener, which start play, return to the create screen, or route
 * failures through afterError's dialog. onActivityResult and the lifecycle overrides tie returning
 * sign-in, billing and login activities, and pause, resume and teardown, back into the same web
 * view and state.
 */
package com.solrodex.sgp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.solrodex.sgp.PlayManager;
import com.solrodex.sgp.PlayRequest;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.auth.ResultListener;
import com.solrodex.sgp.billing.BillingRecoveryListener;
import com.solrodex.sgp.billing.SgpBillingRecovery;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpLayoutUtil;
import com.solrodex.sgp.util.SgpNetworkUtils;
import com.solrodex.sgp.util.SgpVersionUtil;
import com.solrodex.sgp.web.SgpWebView;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * appConfig, application, sgpSettings, hostActivity, packageName and historyRequestCode are used
 * here without being declared, so they come from the superclass chain; sgpSettings in particular
 * is reassigned by several screen builders through getSettings.
 */
public class SgpWebviewActivity extends SgpBaseActivity {

  /** ログ用タグ */
  private static final String TAG = SgpWebviewActivity.class.getSimpleName();

  /** Web画面を表示するコンポーネント */
  public SgpWebView webView = null;
  /**セッションオブジェクト*/
  private PlayManager session = null;


  /** callbackManager */
  private CallbackManager callbackManager;


  /** タイトルのimageView Objectを保持する変数 */
  private ImageView titleImageView;

  /** 作成画面のinfoView Objectを保持する変数 */
  private ImageView createInfoView;
  /** 作成画面のstartButton Objectを保持する変数 */
  private ImageView createStartButton;
  /** 作成画面のgoogleButton Objectを保持する変数 */
  private ImageView createGoogleButton;
  /** 作成画面のMovieButton Objectを保持する変数 */
  private ImageView createMovieButton;
  /** 作成画面のAppsButton Objectを保持する変数 */
  private ImageView createAppsButton;

  /** 継続画面のinfoView Objectを保持する変数 */
  private ImageView getInfoView;
  /** 継続画面のmyPageButton Objectを保持する変数 */
  private ImageView getMyPageButton;
  /** 継続画面のtopButton Objectを保持する変数 */
  private ImageView getTopButton;
  /** 継続画面のAppButton Objectを保持する変数 */
  private ImageView getAppsButton;
  /** 継続画面のMovieButton Objectを保持する変数 */
  private ImageView getMovieButton;


  /** 押下されたボタンの状態 */
  private int buttonNo = 0;
  /** Idle: 初期状態を判断するステート */
  private final int stateIdle = 0;
  /** 新規ボタンの状態を判断するステート */
  private final int stateNewUser = 1;
  /** 新規Facebook接続ボタンの状態を判断するステート */
  private final int stateNewFacebook = 2;
  /** 新規Googleボタンの状態を判断するステート */
  private final int stateNewGoogle = 3;
  /** MyPageボタンの状態を判断するステート */
  private final int stateMyPage = 4;
  /** TOPボタンの状態を判断するステート */
  private final int stateTop = 5;
  /** 続きから（Facebookログイン）ボタンの状態を判断するステート */
  private final int stateContinueFacebook = 6;
  /** Appsボタンの状態を判断するステート */
  private final int stateApps = 7;

  /** 待機状態を判定する */
  private boolean isWaitLayout = false;

  /** SgpBillingRecovery */
  private SgpBillingRecovery billingRecovery = null;

  /**
   * Display size in pixels, cached by setupFooterMargins; zero means not measured yet, and once
   * filled the value is reused on every later call for the life of this instance.
   */
  private int displayWidth = 0;
  private int displayHeight = 0;

  /**
   * Both overlay text views stay null until playContinue calls debugViewSetting, and showTopView2
   * cleans them when leaving the web view.
   */
  public TextView debugView = null;
  public TextView webScriptDebugView = null;

  /**
   * The session must exist before checkConnected runs, because the path through continueCreate can
   * call session.getPlay immediately; callbackManager must also exist before either screen
   * registers its login button with it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /** セッションオブジェクトの生成 */
    session = new PlayManager(this);

    // Facebook連携時のみCallbackManagerを生成する
    if (appConfig.isFacebookEnabled()) {
      // Created only when Facebook login is enabled; both login buttons register against this
      // manager, and they are hidden when the feature is off.
      callbackManager = CallbackManager.Factory.create();
    }

    // ネットワーク接続判定
    checkConnected();

    // The bridge lives on the application object, so it is created once and reused by later
    // instances of this activity; the launch event is sent on every onCreate with whatever auth
    // code the application holds at that moment.
    if (application.getBridge() == null) {
      application.initBridge(this);
      Logger.debug(TAG, "create setAdManager");
    }
    application.getBridge().adjustSendLaunchEvent(application.getAuthCode());
  }





  /** 新バージョンの案内を表示し、ストアへ遷移して終了する */
  public void showNewVersionDialog() {
    // Resets to the title layout first so the dialog appears over a plain title screen rather than
    // whatever screen was showing.
    makeTitleView();
    String message = getString(R.string.SGP_MSG_INFO_USE_NEW_VERSION);
    DialogHelper.showChoiceDialogWithTitle(hostActivity,
      new DialogHelper.DialogClickListener() {

        @Override
        public void onClick(int which) {
          // The listener ignores which, so every choice opens the store page for this package and
          // then ends the app; startActivity is issued before finish and killProcess so the store
          // intent is handed off first, and FLAG_ACTIVITY_NO_HISTORY keeps the store page out of
          // the back stack.
          Uri uri = Uri
            .parse("https://play.google.com/store/apps/details?id=" + getApplication().getPackageName());
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
          startActivity(intent);
          exitApp();
          finish();
          android.os.Process.killProcess(android.os.Process.myPid());
        }
      }
      ,
      message, appConfig.getAppName()
    );
  }

  /**
   * タイトル画面を表示する sgp_title_activity_layout.xml
   */
  private void makeTitleView() {
    // Any failure, such as a missing view or a color string that Color.parseColor rejects, is
    // swallowed here and surfaces only through showMessage when logging is enabled.
    try {
      Logger.info(TAG, "makeTitleView sgp_title_activity_layout");
      setContentView(R.layout.sgp_title_activity_layout);
      isWaitLayout = false;
      // SGPSDKの背景色更新
      String bkGroundColor = appConfig.getTitleBackgroundColor();
      if (bkGroundColor != null) {
        RelativeLayout titleBase = (RelativeLayout) findViewById(R.id.sgpTitleBase);
        // Color.parseColor accepts forms such as "#336699" or "#FF336699" and throws
        // IllegalArgumentException otherwise; that exception lands in the catch below and leaves
        // the default background.
        titleBase.setBackgroundColor(Color.parseColor(bkGroundColor));
      }

      titleImageView = getTitleImageView();
      // タイトルロゴの更新
      String sgpImage = sgpSettings.getStringResource("TITLE_DRAWABLE_LOGO");
      // The logo resource name is read from sgpSettings, while the drawable itself is resolved
      // through appConfig here; the other screen builders resolve it through sgpSettings.
      if (!TextUtils.isEmpty(sgpImage)) {
        Drawable topImg = appConfig.getDrawableResource(sgpImage);
        titleImageView.setImageDrawable(topImg);
      }
    } catch (Exception e) {
      if (Logger.isEnabled()) {
        showMessage("SgpWebviewActivity.makeTitleView: error :" + e.getMessage());
      }
    }
  }

  /**
   * ネットワーク接続チェック
   */
  private void checkConnected() {
    // Re-runs itself on Retry, so the user can keep retrying until a connection appears; any other
    // button leads to doExit.
    Logger.debug(TAG, "checkConnected");
    if (SgpNetworkUtils.isConnected(this)) {
      // アプリケーションコンテンツの選択
      continueCreate();
    } else {
      String[] captions = new String[2];
      captions[0] = getString(R.string.SGP_CAPTION_RERTY);
      captions[1] = getString(android.R.string.cancel);
      DialogHelper.showButtonsDialog(
        this,
        new DialogHelper.DialogClickListener() {

          @Override
          public void onClick(int which) {
            // Only the positive button retries; the negative button and any other value passed to
            // onClick both exit.
            if (which == DialogInterface.BUTTON_POSITIVE) {
              checkConnected();
            } else {
              doExit();
            }
          }
        },
        getString(R.string.SGP_MSG_ERR_NETWORK), null, captions
      );

    }
  }

  /**
   * The recovery helper is created once and reused for later calls; listener may be null, which is
   * what continueCreate passes.
   */
  public void startBillingRecovery(BillingRecoveryListener listener) {
    if (billingRecovery == null) {
      billingRecovery = new SgpBillingRecovery(hostActivity);
    }
    if (billingRecovery != null) {
      billingRecovery.start(listener);
    }
  }


  /**
   * 待機画面を表示し、ユーザーの状態に応じて次の画面へ進む sgp_wait_activity_layout.xml
   */
  private void continueCreate() {
    // Besides the first pass from checkConnected, this is re-entered by restartPlay and by
    // afterError's reload choice, so it rebuilds the wait screen and repeats every check each
    // time.
    try {
      Logger.debug(TAG, "continueCreate sgp_wait_activity_layout");
      setContentView(R.layout.sgp_wait_activity_layout);
      isWaitLayout = true;

      //SGPSDK設定値の取得
      sgpSettings = getSettings();
      // タイトルロゴの更新
      ImageView waitImage = (ImageView) findViewById(R.id.sgpWaitImageView);
      // Without a configured logo name the image view is removed from layout entirely instead of
      // showing an empty frame.
      String sgpImage = sgpSettings.getStringResource("TITLE_DRAWABLE_LOGO");
      if (!TextUtils.isEmpty(sgpImage)) {
        Drawable topImg = sgpSettings.getDrawableResource(sgpImage);
        waitImage.setImageDrawable(topImg);
      } else {
        waitImage.setVisibility(View.GONE);
      }
      waitImage.invalidate();

      // Checked again because the re-entries from restartPlay and afterError skip checkConnected;
      // Retry here loops back into continueCreate itself.
      if (!SgpNetworkUtils.isConnected(this)) {
        String[] captions = new String[2];
        captions[0] = getString(R.string.SGP_CAPTION_RERTY);
        captions[1] = getString(android.R.string.cancel);
        DialogHelper.showButtonsDialog(
          this,
          new DialogHelper.DialogClickListener() {

            @Override
            public void onClick(int which) {
              if (which == DialogInterface.BUTTON_POSITIVE) {
                continueCreate();
              } else {
                doExit();
              }
            }
          },
          getString(R.string.SGP_MSG_ERR_NETWORK), null, captions
        );
        return ;
      }
      // ストレージの確認
      try {
        // A storage failure ends startup: showStartupError offers only an exit button, and the
        // return keeps the account flow below from starting.
        SgpUtility.checkAllStorage(this);
      } catch (Exception e) {
        // ストレージが認識されない場合
        showStartupError(R.string.SGP_MSG_ERR_EXTERNAL_STORAGE);
        return ;
      }

      // Stays null when the launch intent has no "url" extra; storing null then makes playContinue
      // fall back to createTopUrl.
      String startUrl = null;
      Intent intent = getIntent();
      try {
        // 起動時に「url」パラメータを受け取った場合はコンテンツURLを書き換える
        startUrl = intent.getStringExtra("url");
      } catch (Exception e) {
        Logger.error(TAG, e.getMessage());
      }
      Logger.info(TAG, "continueCreate url = " + startUrl);

      // 開始URLを設定
      application.setStartUrl(startUrl);


      // 新規ユーザーの場合は作成画面を表示
      if (application.canCreateNewId()) {
        // New ids are offered first; the billing recovery and continue routing below only apply to
        // an installation that cannot create a new id.
        Logger.info(TAG, "新規 createNewStartView");
        createNewStartView();
      } else {

        // 課金リカバリーが必要な場合
        if (application.needsBillingRecovery()) {
          // The flag is cleared before recovery starts, so recovery is attempted once per flag and
          // not again on a later pass through continueCreate.
          application.clearBillingRecovery();
          startBillingRecovery(null);
        }

        // id only selects the route. With no "from" extra it becomes the drawable id of
        // gametop_btn_mypage, and a positive id shows the continue screen; with a "from" extra, a
        // lookup result of 0 or less, or an exception, play starts directly. For example, a plain
        // launcher start shows the continue screen, while an intent carrying a "from" value goes
        // straight to getPlay.
        int id;
        try {
          // 起動元を取得する
          String message = null;
          message = intent.getStringExtra("from");
          Logger.info(TAG, "continueCreate message " + message);
          if (TextUtils.isEmpty(message)) {
            id = appConfig.getResourceId("gametop_btn_mypage", "drawable");
          } else {
            id = 0;
          }
        } catch (Exception e) {
          e.printStackTrace();
          id = 0;
        }
        Logger.info(TAG, "continueCreate id " + id);
        if (id > 0) {
          Logger.info(TAG, "to playContinueLayout");
          playContinueLayout();
        } else {
          Logger.info(TAG, "2-1 push startGetPlay");
          // Uses the stored term id and auth code only, with no Google or Facebook id; the reply
          // arrives at startListener, which starts play or falls back to the create screen.
          PlayRequest user = new PlayRequest(application.getTermId(), application.getAuthCode(), null, null);
          session.getPlay(startListener, user);
        }

      }
    } catch (Exception e) {
      // Any unexpected exception while building the screens is swallowed, leaving whatever layout
      // was last set, and is only reported when logging is enabled.
      if (Logger.isEnabled()) {
        showMessage("SgpWebviewActivity.viewTitle: error :" + e.getMessage());
      }
    }
  }

  /**
   * webView終了
   * 受け取ったwebViewを保持し、その内容をクリアして破棄する
   */
  private void cleanWebView(SgpWebView cleanView) {
    // Assigns the argument to the webView field before tearing it down, so passing webView itself,
    // as every caller here does, always ends with the field null. The clients are cleared and the
    // view detached first so no callbacks reach this activity during destroy, and the finally
    // block runs destroy and the null assignment even when stopLoading or removal throws.
    Logger.error(TAG, "webClean");
    webView = cleanView;
    if (webView != null) {
      try {
        webView.stopLoading();

        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        unregisterForContextMenu(webView);
        ViewGroup vp = (ViewGroup) webView.getParent();
        if (vp != null) {
          vp.removeView(webView);
        }
      } catch (Exception e) {
        Logger.error(TAG, "webClean " + e.getMessage());
        //Does Nothing
      } finally {
        webView.destroy();
        webView = null;
      }
    }
  }

  /** ウィンドウを閉じて終了する */
  public void doExit() {
    Logger.info(TAG, "doExit");
    // The web view is torn down before exitApp so it is not left attached to a layout while the
    // app shuts down.
    cleanWebView(webView);
    exitApp();
  }

  /**
   * 起動エラーを表示する
   * @param msgId
   */
  private void showStartupError(int msgId) {
    // Startup errors end the app: the logo is hidden and the only dialog action is doExit. Unlike
    // makeTitleView, an empty color string is skipped here as well as null.
    Logger.info(TAG, "startupError msgId = " + msgId);
    Logger.debug(TAG, "startupError sgp_title_activity_layout");
    setContentView(R.layout.sgp_title_activity_layout);
    isWaitLayout = false;
    // SGPSDKの背景色更新
    String bkGroundColor = appConfig.getTitleBackgroundColor();
    if (!TextUtils.isEmpty(bkGroundColor)) {
      RelativeLayout titleBase = (RelativeLayout) findViewById(R.id.sgpTitleBase);
      titleBase.setBackgroundColor(Color.parseColor(bkGroundColor));
    }

    titleImageView = getTitleImageView();
    titleImageView.setVisibility(View.GONE);

    DialogHelper.showChoiceDialog(
      hostActivity,
      new DialogHelper.DialogClickListener() {

        @Override
        public void onClick(int which) {
          doExit();
        }
      }, getString(msgId)
    );
  }

  /**
   * タイトル画面のImageViewを取得する
   * @return ImageView
   */
  public ImageView getTitleImageView() {
    // Looked up again on every call because each setContentView replaces the hierarchy; the result
    // is null when the current layout lacks sgpTitleImageView.
    titleImageView = (ImageView) findViewById(R.id.sgpTitleImageView);
    return titleImageView;
  }

  /**
   * 作成・起動画面のViewを表示する sgp_create_layout.xml
   */
  private void createNewStartView() {

    Logger.error(TAG, "createNewStartView sgp_create_layout");
    // isWaitLayout true lets onLongPress open the options menu on this screen.
    setContentView(R.layout.sgp_create_layout);
    isWaitLayout = true;

    sgpSettings = getSettings();

    try {
      // 背景色の設定
      String bkGroundColor = appConfig.getFirstBackgroundColor();
      if (bkGroundColor != null) {
        RelativeLayout createBase = (RelativeLayout) findViewById(R.id.sgpCreateBase);
        createBase.setBackgroundColor(Color.parseColor(bkGroundColor));
      }

      // ボタン管理ステートの初期化
      buttonNo = stateIdle;

      // タイトルロゴの設定
      String sgpImage = sgpSettings.getStringResource("TITLE_DRAWABLE_LOGO");
      Logger.info(TAG, "TITLE_DRAWABLE_LOGO : " + sgpImage);
      if (!TextUtils.isEmpty(sgpImage)) {
        createInfoView = getCreateInfoView();
        Drawable topImg = sgpSettings.getDrawableResource(sgpImage);
        createInfoView.setImageDrawable(topImg);
      }

      // Googleボタンの設定
      createGoogleButton = getCreateGoogleButton();
      String imagenm = sgpSettings.getStringResource("CREATE_GOOGLE_BUTTON");
      Logger.info(TAG, "CREATE_GOOGLE_BUTTON : " + imagenm);
      if (!TextUtils.isEmpty(imagenm)) {
        createGoogleButton.setImageDrawable(sgpSettings.getDrawableResource(imagenm));
        createGoogleButton.setOnClickListener(
          new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
              // The Google choice is recorded in buttonNo before the sign-in activity starts;
              // onActivityResult request 2 reads it back and, with stateNewGoogle, looks up
              // existing play with getPlay rather than creating one.
              if (buttonNo == stateIdle) {
                buttonNo = stateNewGoogle;
                startOauth(2);
              }
            }
          }
        );
      } else {
        createGoogleButton.setVisibility(View.GONE);
        createGoogleButton.invalidate();
      }


      // Movieボタンの設定
      createMovieButton = getCreateMovieButton();
      String youtubeImage = sgpSettings.getStringResource("DRAWABLE_MOVIE");
      Logger.info(TAG, "DRAWABLE_MOVIE : " + youtubeImage);
      if (!TextUtils.isEmpty(youtubeImage)) {
        createMovieButton.setImageDrawable(sgpSettings.getDrawableResource(youtubeImage));
        createMovieButton.setOnClickListener(
          new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
              // Opening the movie screen does not change buttonNo, so the other buttons stay
              // usable when the user comes back.
              if (buttonNo == stateIdle) {
                //動画画面へ遷移
                Intent intent = SgpMovieActivity.createIntent(hostActivity);
                Logger.debug(TAG, "movieButton onClick");
                startActivity(intent);
              }
            }
          }
        );
      } else {
        createMovieButton.setVisibility(View.GONE);
        createMovieButton.invalidate();
      }

      // スタートボタンの設定
      createStartButton = getCreateStartButton();
      imagenm = sgpSettings.getStringResource("CREATE_DRAWABLE_START");
      Logger.debug(TAG, "CREATE_DRAWABLE_START : " + imagenm);
      // Unlike the optional buttons, the start button has no empty check: its drawable is looked
      // up with whatever name is configured and it is always shown.
      createStartButton.setImageDrawable(sgpSettings.getDrawableResource(imagenm));
      createStartButton.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View arg0) {
            // Sets stateNewUser before createPlay so startListener treats the result as a new user
            // and sends the new-user event; the wait layout replaces the buttons, which blocks
            // further taps until a reply returns.
            if (buttonNo == stateIdle) {
              Logger.debug(TAG, "1-1 NEW_USER createNewStartView startCreatePlay");
              buttonNo = stateNewUser;
              showWaitLayout();
              PlayRequest user = new PlayRequest(application.getTermId(), null, null, null);
              session.createPlay(startListener, user);
            }
          }
        }
      );

      // Appsボタンの設定
      createAppsButton = getCreateAppsButton();
      String appsName = sgpSettings.getStringResource("CREATE_DRAWABLE_APP");
      Logger.info(TAG, "CREATE_DRAWABLE_APP : " + appsName);
      if (!TextUtils.isEmpty(appsName)) {
        createAppsButton.setImageDrawable(sgpSettings.getDrawableResource(appsName));
        createAppsButton.setOnClickListener(
          new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
              // Failures to open the jump URL, such as a null URL or no app able to view it, are
              // caught and only reported when logging is enabled; buttonNo is never changed on
              // this screen.
              if (buttonNo == stateIdle) {
                try {
                  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appConfig.getContinueJumpUrl()));
                  intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                  hostActivity.startActivity(intent);
                } catch (Exception e) {
                  if (Logger.isEnabled()) {
                    showMessage("createNewStartView: error :" + e.getMessage());
                  }
                }
              }
            }
          }
        );
      } else {
        createAppsButton.setVisibility(View.GONE);
        createAppsButton.invalidate();
      }

      /** Facebook連携時の処理 */

      LoginButton fb = (LoginButton) findViewById(R.id.sgpCreateFBbtn);
      if (appConfig.isFacebookEnabled()) {
        // Registered again each time this screen is built; the login result reaches this callback
        // through onActivityResult forwarding to callbackManager.
        fb.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
          @Override
          public void onSuccess(LoginResult loginResult) {
            handleLoginResult(loginResult);
          }

          private void handleLoginResult(LoginResult result) {

            //Facebook IDを取得
            String fbId = result.getAccessToken().getUserId();
            application.setFacebookId(fbId);
            // ボタン管理ステート設定
            buttonNo = stateNewFacebook;
            PlayRequest user = new PlayRequest(application.getTermId(), application.getAuthCode(), application.getGoogleId(), application.getFacebookId());
            Logger.debug(TAG, "2-2 NEW_FACEBOOK startGetPlay " + user);
            session.getPlay(facebookListener, user);

          }

          @Override
          public void onCancel() {
            Logger.debug(TAG, "FB_button onCancel");
          }

          @Override
          public void onError(FacebookException exception) {
            Logger.error(TAG, "FB_button onError " + exception.getMessage());

          }
        });

      } else {
        // Not supported Facebook
        fb.setVisibility(View.GONE);
        fb.invalidate();
      }

      // フッター部分の調整
      float margin = appConfig.getTitleButtonBottomMargin();
      // The bottom margin is a fraction of display height; for example 0.05 on a 1920-pixel-tall
      // display gives 96 pixels. When the Facebook button is anchored to the parent bottom
      // (getRules holds a nonzero value at that index) it receives the margin, otherwise the
      // Google button does. Packages whose name contains "oncef" use setupFooterMargins instead.
      if (!packageName.contains("oncef")) {
        Logger.debug(TAG,"bottomMargin " + margin);
        int[] ruleValues = ((RelativeLayout.LayoutParams) fb.getLayoutParams()).getRules();
        if (appConfig.isFacebookEnabled() && ruleValues[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0) {
          Logger.debug(TAG,"Facebook連携有 且つ Facebookのログインボタンが最下部の場合: " + ruleValues[RelativeLayout.ALIGN_PARENT_BOTTOM] + " : " + (int) (SgpImageUtil.getDispHeight(this) * margin));
          ((ViewGroup.MarginLayoutParams) fb.getLayoutParams()).bottomMargin = (int) (SgpImageUtil.getDispHeight(this) * margin);
          fb.invalidate();
        } else {
          Logger.debug(TAG,"Facebookログインボタンが最下部で無い場合: " + ruleValues[RelativeLayout.ALIGN_PARENT_BOTTOM] + " : " + (int) (SgpImageUtil.getDispHeight(this) * margin));
          createGoogleButton = getCreateGoogleButton();
          ((ViewGroup.MarginLayoutParams) createGoogleButton.getLayoutParams()).bottomMargin = (int) (SgpImageUtil.getDispHeight(this) * margin);
          createGoogleButton.invalidate();
        }
      }else {
        //4:3  Multi Aspect Ratio
        Logger.debug(TAG,"createNewStartView setupImageView");
        // The cast of the layout params to RelativeLayout or MarginLayoutParams throws if the
        // layout differs, and that exception falls into the catch below.
        setupFooterMargins(true);
      }

    } catch (Exception e) {
      if (Logger.isEnabled()) {
        showMessage("createNewStartView error :" + e.getMessage());
      }
    }
  }

  /**
   * 継続選択表示をする sgp_continue_layout.xml
   */
  private void playContinueLayout()
  {
    Logger.debug(TAG, "playContinueLayout sgp_continue_layout");
    // Same construction order as the create screen: layout, logo, buttons, login button and then
    // footer margins, each button hidden when its resource name is empty.
    setContentView(R.layout.sgp_continue_layout);
    isWaitLayout = true;

    try {
      // タイトルロゴの設定
      sgpSettings = getSettings();
      String sgpImage = sgpSettings.getStringResource("TITLE_DRAWABLE_LOGO");
      Logger.info(TAG, "TITLE_DRAWABLE_LOGO : " + sgpImage);
      if (!TextUtils.isEmpty(sgpImage)) {
        getInfoView = getGetInfoView();
        Drawable topImg = sgpSettings.getDrawableResource(sgpImage);
        getInfoView.setImageDrawable(topImg);
      }

      // Appsボタンの設定
      getAppsButton = getGetAppsButton();
      String imagenm = sgpSettings.getStringResource("GET_DRAWABLE_APP");
      Logger.info(TAG, "GET_DRAWABLE_APP : " + imagenm);
      if (!TextUtils.isEmpty(imagenm)) {
        getAppsButton.setImageDrawable(sgpSettings.getDrawableResource(imagenm));
        getAppsButton.setOnClickListener(
          new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
              // buttonNo is set and immediately returned to stateIdle, so launching the jump URL
              // never leaves the other buttons blocked.
              if (buttonNo == stateIdle) {
                buttonNo = stateApps;
                try {
                  buttonNo = stateIdle;
                  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appConfig.getContinueJumpUrl()));
                  intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                  hostActivity.startActivity(intent);
                } catch (Exception e) {
                  if (Logger.isEnabled()) {
                    showMessage("playContinueLayout error :" + e.getMessage());
                  }
                }
              }
            }
          }
        );
      } else {
        getAppsButton.setVisibility(View.GONE);
        getAppsButton.invalidate();
      }

      // Movieボタンの設定
      getMovieButton = getGetMovieButton();
      String youtubeImage = sgpSettings.getStringResource("DRAWABLE_MOVIE");
      Logger.info(TAG, "DRAWABLE_MOVIE : " + youtubeImage);
      if (!TextUtils.isEmpty(youtubeImage)) {
        getMovieButton.setImageDrawable(sgpSettings.getDrawableResource(youtubeImage));
        getMovieButton.setOnClickListener(
          new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
              // Started with startActivity, not startActivityForResult, so the request_code extra
              // only travels inside the intent and no result comes back to onActivityResult.
              if (buttonNo == stateIdle) {
                Intent intent = new Intent(SgpWebviewActivity.this, SgpMovieActivity.class);
                intent.putExtra("request_code", 1);
                startActivity(intent);
              }
            }
          }
        );
      } else {
        getMovieButton.setVisibility(View.GONE);
        getMovieButton.invalidate();
      }

      // TOPボタンの設定
      getTopButton = getGetTopButton();
      String topimnm = sgpSettings.getStringResource("GET_DRAWABLE_TOP");
      Logger.info(TAG, "GET_DRAWABLE_TOP : " + topimnm);
      if (!TextUtils.isEmpty(topimnm)) {
        getTopButton.setImageDrawable(sgpSettings.getDrawableResource(topimnm));
        getTopButton.setOnClickListener(
          new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
              // Keeps the stored start URL, so playContinue loads it, or the top URL when none is
              // stored; the reply goes to startListener.
              if (buttonNo == stateIdle) {
                buttonNo = stateTop;
                showWaitLayout();
                PlayRequest user = new PlayRequest(application.getTermId(), application.getAuthCode(), null, null);
                Logger.debug(TAG, "2－4 Continue TOP_PAGE mGetTopBtn to startGetPlay");
                session.getPlay(startListener, user);
              }
            }
          }
        );
      } else {
        getTopButton.setVisibility(View.GONE);
        getTopButton.invalidate();
      }

      // MyPageボタンの設定
      getMyPageButton = getGetMyPageButton();
      String mypageimgnm = sgpSettings.getStringResource("GET_DRAWABLE_MYPAGE");
      Logger.info(TAG, "GET_DRAWABLE_MYPAGE : " + mypageimgnm);
      if (!TextUtils.isEmpty(mypageimgnm)) {
        getMyPageButton.setImageDrawable(sgpSettings.getDrawableResource(mypageimgnm));
        getMyPageButton.setOnClickListener(
          new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
              // The start URL becomes the my-page URL followed by the parameters appendSgpParams
              // builds after "?", so playContinue loads that page after a successful getPlay. The
              // wait layout is set twice, and showWaitLayout's blank version, with isWaitLayout
              // false, is what stays on screen.
              if (buttonNo == stateIdle) {
                buttonNo = stateMyPage;
                setContentView(R.layout.sgp_wait_activity_layout);

                // タイトルロゴの設定
                ImageView waitImage = (ImageView) findViewById(R.id.sgpWaitImageView);
                String sgpImage = sgpSettings.getStringResource("TITLE_DRAWABLE_LOGO");
                if (!TextUtils.isEmpty(sgpImage)) {
                  Drawable topImg = sgpSettings.getDrawableResource(sgpImage);
                  waitImage.setImageDrawable(topImg);
                } else {
                  waitImage.setVisibility(View.GONE);
                }

                waitImage.invalidate();
                isWaitLayout = false;
                showWaitLayout();

                String myPageUrl = appConfig.getMyPageUrl() + application.appendSgpParams("?");
                application.setStartUrl(myPageUrl);
                Logger.debug(TAG, "2-6 playContinueLayout MY_PAGE url = " + myPageUrl);
                PlayRequest user = new PlayRequest(application.getTermId(), application.getAuthCode(), null, null);
                session.getPlay(startListener, user);
              }
            }
          }
        );
      } else {
        getMyPageButton.setVisibility(View.GONE);
        getMyPageButton.invalidate();
      }

      // Facebookボタンの設定
      LoginButton fb = (LoginButton) findViewById(R.id.sgpGetFBbtn);
      if (appConfig.isFacebookEnabled()) {
        fb.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
          @Override
          public void onSuccess(LoginResult loginResult) {
            handleLoginResult(loginResult);
          }

          private void handleLoginResult(LoginResult result) {

            //Facebook IDを取得
            String fbId = result.getAccessToken().getUserId();
            application.setFacebookId(fbId);
            // ボタン管理ステート設定
            buttonNo = stateContinueFacebook;
            Logger.debug(TAG, "2-5 mFacebookStart CONTINUE_FACEBOOK");
            PlayRequest user = new PlayRequest(application.getTermId(), application.getAuthCode(), application.getGoogleId(), application.getFacebookId());
            session.getPlay(facebookListener, user);
          }

          @Override
          public void onCancel() {
            Logger.debug(TAG, "onCancel");
          }

          @Override
          public void onError(FacebookException exception) {
            Logger.error(TAG, "onError");
          }
        });
      } else {
        //非対応
        fb.setVisibility(View.GONE);
        fb.invalidate();
      }

      // フッター部分の調整
      float margin = appConfig.getTitleButtonBottomMargin();
      Logger.error(TAG, "bottomMargin " + margin);
      // Same rule as the create screen, except that the apps button takes the margin when the
      // Facebook button is not bottom-anchored.
      if (!packageName.contains("oncef")) {
        int[] ruleValues = ((RelativeLayout.LayoutParams) fb.getLayoutParams()).getRules();
        if (appConfig.isFacebookEnabled() && ruleValues[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0) {
          Logger.debug(TAG,"Facebook連携有 且つ Facebookのログインボタンが最下部の場合: " + ruleValues[RelativeLayout.ALIGN_PARENT_BOTTOM] + " : " + (int) (SgpImageUtil.getDispHeight(this) * margin));
          ((ViewGroup.MarginLayoutParams) fb.getLayoutParams()).bottomMargin = (int) (SgpImageUtil.getDispHeight(this) * margin);
          fb.invalidate();
        } else {
          Logger.debug(TAG,"Facebook連携無 又は Facebook連携有でFacebookログインボタンが最下部で無い場合: " + ruleValues[RelativeLayout.ALIGN_PARENT_BOTTOM] + " : " + (int) (SgpImageUtil.getDispHeight(this) * margin));
          getAppsButton = getGetAppsButton();
          ((ViewGroup.MarginLayoutParams) getAppsButton.getLayoutParams()).bottomMargin = (int) (SgpImageUtil.getDispHeight(this) * margin);
          getAppsButton.invalidate();
        }
      } else {
        // 4:3 Multi Aspect Ratio
        Logger.debug(TAG,"playContinueLayout setupImageView");
        setupFooterMargins(false);
      }
    } catch (Exception e) {
      if (Logger.isEnabled()) {
        showMessage("playContinueLayout error :" + e.getMessage());
      }
    }
  }

  /**
   * Multi Aspect Ratio 対応の余白設定
   */
  private void setupFooterMargins(boolean isCreate) {
    // Centers the footer over a 640x1136 content area. If the display is relatively wider than
    // 640:1136, the content width becomes 640 * height / 1136 and the spare width is split into
    // equal side margins; for 1536x2048 that is 1153.8, giving (1536 - 1153.8) / 2 = 191 pixels
    // per side. Taller or exactly matching displays get no side margin.
    Logger.debug(TAG, "setupImageView");
    if (displayWidth == 0) {
      displayWidth = SgpImageUtil.getDispWidth(this);
    }
    if (displayHeight == 0) {
      displayHeight = SgpImageUtil.getDispHeight(this);
    }


    Display dis = getWindowManager().getDefaultDisplay();
    DisplayMetrics dm = new DisplayMetrics();
    dis.getMetrics(dm);
    float density  = dm.density;

    Logger.debug(TAG,"setupImageView density " + density);

    double contentWidth = displayWidth;
    double contentHeight = displayHeight;
    int marginH = 0;
    int marginW = 0;
    // 640x1136 を基準とした縦横比の判定
    double baseAspect = 640.0 / 1136.0;
    double aspect = (double) displayWidth / (double) displayHeight;
    if (baseAspect > aspect) {
      contentHeight = 1136.0 * displayWidth / 640.0;
      marginH = (int)((displayHeight - contentHeight) / 2.0);

    } else if ((baseAspect) < aspect) {
      contentWidth = 640.0 * displayHeight / 1136.0;
      marginW = (int)((displayWidth - contentWidth) / 2.0);
    }
    // The bottom margin is measured again from the host activity rather than taken from the cached
    // displayHeight.
    int bottomMargin = (int) (SgpImageUtil.getDispHeight(hostActivity) * appConfig.getTitleButtonBottomMargin());
    if (isCreate) {
      // isCreate picks the create layout's footer container; the continue layout's container has a
      // different id, and findViewById would return null for the one that is not shown.
      LinearLayout contentFooter = (LinearLayout) findViewById(R.id.sgpCreateContent);
      ((ViewGroup.MarginLayoutParams) contentFooter.getLayoutParams()).bottomMargin = bottomMargin;

      ((ViewGroup.MarginLayoutParams) contentFooter.getLayoutParams()).leftMargin = marginW;
      ((ViewGroup.MarginLayoutParams) contentFooter.getLayoutParams()).rightMargin = marginW;
      contentFooter.invalidate();
    } else {
      LinearLayout contentFooter = (LinearLayout) findViewById(R.id.sgpGetContent);
      ((ViewGroup.MarginLayoutParams) contentFooter.getLayoutParams()).bottomMargin = bottomMargin;

      ((ViewGroup.MarginLayoutParams) contentFooter.getLayoutParams()).leftMargin = marginW;
      ((ViewGroup.MarginLayoutParams) contentFooter.getLayoutParams()).rightMargin = marginW;
      contentFooter.invalidate();
    }
  }
  /**
   * A blank wait screen: the logo is cleared and hidden. isWaitLayout is left unchanged, so it
   * keeps whatever value the calling screen set.
   */
  private void showWaitLayout() {
    setContentView(R.layout.sgp_wait_activity_layout);

    ImageView waitImage = (ImageView) findViewById(R.id.sgpWaitImageView);
    waitImage.setImageDrawable(null);
    waitImage.setVisibility(View.GONE);
    waitImage.invalidate();
  }

  /**
   * Topページを形成
   */
  private String createTopUrl() {
    // The top URL comes from the shared helper, with the SGP query parameters appended after "?".
    String LogOnText = application.getTermId();
    String topUrl = getSharedHelper().getTopUrl() + application.appendSgpParams("?");
    Logger.info(TAG, "createTopUrl topUrl = " + topUrl);
    return topUrl;
  }

  /**
   * Tapjoy接続
   */
  public void connectTapjoy() {
    // Does nothing until the bridge exists; sgpSettings is refreshed first so the key comes from
    // the current settings.
    if (application.getBridge() != null) {
      sgpSettings = getSettings();
      String key = sgpSettings.getStringResource("TAPJOY_SDK_KEY");
      application.getBridge().connectTapjoy(key);
    }
  }

  /**
   * The game screen. Saved state is cleared, the start URL is taken as is or replaced by the top
   * URL when empty, and the result is stored back so later code sees the URL actually loaded. The
   * web view is registered with the application and initialised before loading, then the previous
   * screens' image views are released.
   */
  private void playContinue() {
    try {
      buttonNo = stateIdle;

      //開始URLを更新
      String url = null;
      application.clearSavedState();
      url = application.getStartUrl();
      if (TextUtils.isEmpty(url)) {
        url = createTopUrl();
      }
      application.setStartUrl(url);
      Logger.info(TAG, "playContinue url = " + url);

      setContentView(R.layout.sgp_webview_activity_layout);
      isWaitLayout = false;
      webView = (SgpWebView) findViewById(R.id.sgpWebView);
      // If the layout has no web view the app exits rather than continuing with a null view.
      if (webView == null) {
        doExit();
      } else {
        if (application.isFabricEnabled()) {
          Crashlytics.setString("auth", application.getAuthCode());
          Crashlytics.setString("term", application.getTermId());
        }
        application.setWebView(webView);
        webView.init(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrlWithHeaders(url);
        cleanImageViews();
        // デバッグ用View
        debugViewSetting();
      }
    } catch (Exception e) {
      if (Logger.isEnabled()) {
        showMessage("playContinue error :" + e.getMessage());
      }
    }
  }

  /**
   * Releases every cached button of both screens, whichever one was shown. After the web view
   * layout is set, findViewById finds neither base, and that null result is what is passed to
   * cleanupView.
   */
  public void cleanImageViews() {
    Logger.info(TAG, "cleanImageView");

    releaseImageView(titleImageView);

    releaseImageView(createInfoView);
    releaseImageView(createStartButton);
    releaseImageView(createGoogleButton);
    releaseImageView(createMovieButton);
    releaseImageView(createAppsButton);

    releaseImageView(getInfoView);
    releaseImageView(getMyPageButton);
    releaseImageView(getTopButton);
    releaseImageView(getAppsButton);
    releaseImageView(getMovieButton);


    View view = findViewById(R.id.sgpCreateBase);
    SgpLayoutUtil.cleanupView(view);
    view = findViewById(R.id.sgpGetBase);
    SgpLayoutUtil.cleanupView(view);
  }

  /** エラーを表示 */
  private void showError(String hed, int status) {
    // Errors reported this way are not start errors, so afterError neither restores saved state
    // nor offers a reload.
    afterError(hed, status, false, false);
  }

  /**
   * エラー内容に応じたメッセージを表示する
   * @param hed
   * @param status
   * @param isStartFlg
   * @param facebookStartFlg
   */
  private void afterError(
    String hed,
    int status,
    boolean isStartFlg,
    boolean facebookStartFlg
  ) {

    // Shows an error dialog over the title screen. Its single action is chosen in priority order:
    // Google retry, then exit, then reload through continueCreate. For example, status 404 with
    // isStartFlg true clears exitFlg, so pressing OK reloads; status 433 without the Facebook flag
    // retries Google sign-in instead.
    Logger.debug(
      TAG,
      "afterError hed " + hed + " status = " + status + " isStart "
      + isStartFlg + " isFacebook " + facebookStartFlg
    );
    String message = null;
    boolean exitFlg = true;
    boolean bRetry = false;

    makeTitleView();

    switch (status) {
      case HttpURLConnection.HTTP_NOT_FOUND:
        message = getString(R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN);
        exitFlg = false;
        break;
      // 499 skips the error dialog entirely and shows the new-version dialog, which always leaves
      // the app.
      case 499: //version up
        showNewVersionDialog();
        return;
      case 433:
        message = getString(R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID);
        exitFlg = false;
        if (!facebookStartFlg) {
          bRetry = true;
        }
        break;
      case 434:
        message = getString(R.string.SGP_MSG_ERR_INVALID_INVITATION_CODE);
        exitFlg = false;
        break;
      case 432:
        message = getString(R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT);
        exitFlg = false;
        break;
      // Both listeners reset buttonNo to stateIdle before they call here, so from them status 0
      // keeps exitFlg true and the dialog exits. The code reads, for example, "CODE:GS000" for hed
      // "GS".
      case 0:
        message = getString(R.string.SGP_MSG_ERR_NETWORK) + String.format("\nCODE:%s000", hed);
        if (isStartFlg && buttonNo != stateIdle) {
          exitFlg = false;
        }
        break;
      default:
        message = getString(R.string.SGP_MSG_ERR_OTHER);
        // Positive statuses are padded to three digits, so hed "GS" with 503 gives "CODE:GS503"
        // and 7 gives "CODE:GS007"; zero is handled above and negatives get the fixed
        // "CODE:SGPWA01".
        if (status > 0) {
          message = message + String.format(Locale.US, "\nCODE:%s%03d", hed, status);
        } else {
          message = message + "\nCODE:SGPWA01";
        }
    }

    // Start errors undo the account switch by restoring the state saved by restartPlay or by
    // account switching in onActivityResult.
    if (isStartFlg) {
      application.restoreState();
    }
    if (message != null) {
      // The title layout is rebuilt only when none of the title, continue or web view bases is in
      // the current hierarchy; the tap image is then hidden.
      if (findViewById(R.id.sgpTitleBase) == null
        && findViewById(R.id.sgpGetBase) == null
        && findViewById(R.id.sgpWebviewBase) == null) {
        Logger.debug(TAG, "setContentView sgp_title_activity_layout");
        setContentView(R.layout.sgp_title_activity_layout);
        isWaitLayout = false;
        // SGPSDKの背景色更新
        String bkGroundColor = appConfig.getTitleBackgroundColor();
        if (bkGroundColor != null) {
          RelativeLayout titleBase = (RelativeLayout) findViewById(R.id.sgpTitleBase);
          titleBase.setBackgroundColor(Color.parseColor(bkGroundColor));
        }


        titleImageView = getTitleImageView();
        Drawable topImg = appConfig.getDrawableResource("top_img");
        titleImageView.setImageDrawable(topImg);
        titleImageView = (ImageView) findViewById(R.id.sgpTitleImageTap);
        titleImageView.setVisibility(View.GONE);
      }

      Logger.debug(TAG, "afterError bRetry " + bRetry + " exitFlg = " + exitFlg + " isStartFlg " + isStartFlg);
      // Copied into finals so the anonymous dialog listener can capture them after this method
      // returns.
      final boolean doRetry = bRetry;
      final boolean doExit = exitFlg;
      final boolean doReload = isStartFlg;
      DialogHelper.showChoiceDialog(
        hostActivity,
        new DialogHelper.DialogClickListener() {

          @Override
          public void onClick(int which) {
            if (doRetry) {
              startOauth(2);
            } else if (doExit) {
              doExit();
            } else if (doReload) {
              continueCreate();
            }
          }
        },
        message
      );
    }
  }

  /**
   * Activity resultからstatusCodeとIntentDataを受け取り、リクエストに応じた処理を行う
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Request 64206 goes straight to callbackManager. Activity.RESULT_OK is -1, so the second
    // branch catches RESULT_OK and any other negative code for all other requests except 1 and
    // only re-arms the buttons; the switch therefore sees only zero or positive result codes.
    Logger.debug(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
    try {
      if (requestCode == 64206) {
        //Call super method
        super.onActivityResult(requestCode, resultCode, data);
        //Pass the response to facebook login callback
        callbackManager.onActivityResult(requestCode, resultCode, data);
      } else if ((resultCode < 0) && (requestCode != 1 && requestCode != 64206)) {
        buttonNo = stateIdle;
      } else {
        switch (requestCode) {
          // リカバリーアクション
          case 1:
            Logger.error(TAG, "INTENT_BILLING resultCode " + resultCode);
            // For the recovery request, any result other than 1 reloads the current page through
            // loadRecoveryUrl, or starts play when no web view exists yet.
            if (resultCode != 1) {
              if (webView != null) {
                Logger.info(TAG, "recoveryAction " + webView.getUrl());
                webView.loadRecoveryUrl(webView.getUrl());
              } else {
                Logger.error(TAG, "INTENT_BILLING playContinue");
                playContinue();
              }
            }
            break;
          case 2:
            // stateNewGoogle, set by the create screen's Google button, looks up play with the
            // stored auth code; otherwise, as after afterError's Google retry where buttonNo was
            // reset, a new play is created from the Google id alone.
            if (buttonNo == stateNewGoogle) {
              Logger.debug(TAG, "2-3 継続データ INTENT_OAUTH_CHECK : GOOGLE_START");
              String googleId = data.getStringExtra("googleId");
              PlayRequest user = new PlayRequest(application.getTermId(), application.getAuthCode(), googleId, null);
              session.getPlay(startListener, user);
            } else {
              Logger.debug(TAG, "1-2 新規データ INTENT_OAUTH_CHECK : GOOGLE_START");
              String googleId = data.getStringExtra("googleId");
              PlayRequest user = new PlayRequest(application.getTermId(), null, googleId, null);
              session.createPlay(startListener, user);
            }
            break;
          case 3:
            // アカウント切り替え
            application.saveState();
            doFacebookLogout();
            // 新規データとしてログイン
            String googleId = data.getStringExtra("googleId");
            Logger.debug(TAG, "2-7 新規データ アカウント切り替え " + googleId);
            PlayRequest user = new PlayRequest(application.getTermId(), null, googleId, null);
            session.getPlay(startListener, user);
            break;
          case 4:
            // Only result codes 200 and 201 show the linked message; any other result is ignored.
            if (resultCode == 200
              || resultCode == 201) {
              String message = getString(R.string.SGP_MSG_INFO_ACCOUNT_LINKED);
              DialogHelper.showMessage(hostActivity, message);
            }
            break;
          // Reloads the current page through loadRecoveryUrl, using webView without a null check,
          // unlike request 1.
          case historyRequestCode:
            webView.loadRecoveryUrl(webView.getUrl());
            break;
        }
      }
    } catch (Exception e) {
      if (Logger.isEnabled()) {
        showMessage("onActivityResult: error :" + e.getMessage());
      }
      // Any exception here, such as a missing data intent for requests 2 or 3, becomes an error
      // dialog reading "CODE:AP500" whose only action is exit.
      showError("AP", 500);
    }
  }

  /**
   * Saving first lets a failed restart return to the previous account, because afterError restores
   * state for start errors.
   */
  public void restartPlay() {
    Logger.info(TAG, "restartPlay");
    application.saveState();
    continueCreate();
  }

  /**
   * フォーカス変更時は何もしない
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
  }

  /**
   * While a web view exists, back key releases are consumed and turned into web page back
   * navigation; the press still reaches super, but the release that would normally close the
   * activity does not, so back never leaves this screen while the web view exists.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean bReturn = true;
    // バックキーの処理はWebView内のページバック処理とする。
    if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
      && (event.getAction() == KeyEvent.ACTION_UP)
      && webView != null) {
      webView.goBack();
    } else {
      bReturn = super.dispatchKeyEvent(event);
    }
    return bReturn;
  }

  /**
   * Runs on every start on Marshmallow and later; request code 3 is matched in
   * onRequestPermissionsResult, and a denial ends the app.
   */
  @Override
  public void onStart() {
    super.onStart();
    // Marshmallow以降はストレージのパーミッションを確認する
    if (SgpVersionUtil.isOverMarshmallow()) {
      Logger.debug(TAG,"onStart checkSgpPermission");
      checkSgpPermission(3);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    Logger.debug(TAG, "onResume");
    // Background music resumes before the web view itself; onResume is invoked by reflection, so a
    // missing or failing method is silently ignored.
    if (webView != null && webView.commonHelper != null) {
      webView.commonHelper.resumeBgm();
      Logger.info(TAG, "onResume resumeSound");
    }
    if (webView != null) {
      try {
        webView.getClass().getMethod("onResume").invoke(webView);
      } catch (Exception e) {
        //Does Nothing
      }
    }
  }

  @Override
  public void onRestart() {
    super.onRestart();
    Logger.debug(TAG, "onRestart");
  }

  @Override
  public void onPause() {
    Logger.debug(TAG, "onPause");

    // The web view and its music are paused before super.onPause, the reverse of the order used in
    // onResume.
    if (webView != null) {
      try {
        webView.getClass().getMethod("onPause").invoke(webView);
      } catch (Exception e) {
        Logger.error(TAG, e.getMessage());
      }
    }

    if (webView != null && webView.commonHelper != null) {
      webView.commonHelper.pauseBgm();
      Logger.info(TAG, "onPause pauseSound");
    }

    super.onPause();
  }

  @Override
  public void onStop() {
    Logger.debug(TAG, "onStop");
    super.onStop();
  }

  /**
   * The sound helper is released while webView is still set, because cleanWebView nulls the field;
   * the navigation bar id is looked up by resource name.
   */
  @Override
  public void onDestroy() {
    Logger.debug(TAG, "onDestroy");

    if (webView != null && webView.commonHelper != null) {
      webView.commonHelper.release();
    }

    View navBar = findViewById(getAppConfig().getResourceId("navigationbar_f_layout", "id"));
    SgpLayoutUtil.cleanupView(navBar);
    cleanWebView(webView);

    super.onDestroy();
  }

  /** セッションオブジェクトから戻る処理 */
  private ResultListener startListener = new ResultListener() {

    // Handles a successful reply. An empty auth code sends the user to the create screen, and a
    // positive application status ends startup with the play-limit error. Otherwise new-user
    // presses (stateNewUser or stateNewFacebook) send the new-user event, the ids are saved,
    // connectTapjoy runs and play starts. The log shows the auth code only when it is empty and
    // masks it otherwise.
    @Override
    public void onCredentials(String termId, String authCode, String googleId,
      String fbId) {
      Logger.debug(TAG, "onStart termId = " + termId + " authCode = " + (TextUtils.isEmpty(authCode) ? authCode : "****")
        + " googleId = " + googleId + " facebookId = " + fbId);
      try {
        if (TextUtils.isEmpty(authCode)) {
          // 新規アカウント作成
          createNewStartView();
        } else if (application.getStatus() > 0) {
          showStartupError(R.string.SGP_MSG_ERR_LIMIT_PLAY);
        } else {
          if (buttonNo == stateNewUser || buttonNo == stateNewFacebook) {
            Logger.debug(TAG,"NEW_USER or NEW_FACEBOOK");
            if (application.getBridge() != null) {
              Logger.debug(TAG,"call AdManager");
              application.getBridge().sendNewUserEventFromWebview((SgpWebviewActivity) hostActivity, authCode);
            }
          }

          application.setTermId(termId);
          application.saveIds(authCode, googleId, fbId);

          Logger.debug(TAG, "GameStart connectTapjoy");
          connectTapjoy();
          playContinue();
        }
      } catch (Exception e) {
        if (Logger.isEnabled()) {
          showMessage("OnStartFinishedListener error :" + e.getMessage());
        }
      }
    }

    @Override
    public void onStatus(int statuscode) {
      // Every failure re-arms the buttons first; 555 still proceeds to play with the stored URL,
      // and any other status goes to afterError as a start error, so saved state is restored.
      Logger.error(TAG, "onError " + statuscode);
      buttonNo = stateIdle;

      if (statuscode == 555) {
        playContinue();
      } else {
        // エラー処理
        afterError("GS",statuscode,true,false);
      }
    }
  };

  /**
   * Sends the new-user event only for the new-user and new-Facebook button states, and only when
   * the bridge exists.
   */
  private void installAdManager(String authCode){
    Logger.debug(TAG, "installAdManager authCode = " + (TextUtils.isEmpty(authCode) ? authCode : "****") + " mButtonNo = " + buttonNo);
    if (buttonNo == stateNewUser || buttonNo == stateNewFacebook) {
      Logger.debug(TAG,"new Play");
      if (application.getBridge() != null) {
        Logger.debug(TAG,"call AdManager");
        application.getBridge().sendNewUserEventFromWebview((SgpWebviewActivity) hostActivity, authCode);
      }
    }
  }

  /**
   * Clears both the stored Facebook id and the SDK session, and re-arms the buttons so the user
   * can choose again.
   */
  private void doFacebookLogout(){
    Logger.info(TAG,"doFacebookLogout");
    buttonNo = stateIdle;
    application.setFacebookId(null);
    LoginManager.getInstance().logOut();
  }

  private ResultListener facebookListener = new ResultListener() {
    @Override
    public void onCredentials(String termId, String authCode, String googleId,
      String fbId) {
      // An empty auth code returns to the create screen and a positive status ends startup.
      // Otherwise the server auth code is compared with the local one: with no local code or an
      // equal one (compareTo returns 0) the ids are saved and play starts; a different code asks
      // the user to confirm the switch.
      Logger.error(TAG, "mFacebookStart onStart authCode = " + (TextUtils.isEmpty(authCode) ? authCode : "****") + " ");
      try {
        if (authCode == null || (authCode.length() == 0)) {
          createNewStartView();
          return;
        } else if (application.getStatus() > 0) {
          showStartupError(R.string.SGP_MSG_ERR_LIMIT_PLAY);
          return;
        }

        String localAuth = application.getAuthCode();
        if (localAuth == null || (localAuth.length() == 0)) {
          Logger.debug(TAG,"*****既存AuthCodeなし*****");
          installAdManager(authCode);
          application.saveIds(authCode, googleId, fbId);
          Logger.debug(TAG, "Facebook連携:ローカルAuth無し connectTapjoy");
          connectTapjoy();
          playContinue();
        } else if (localAuth != null && localAuth.compareTo(authCode) == 0) {
          Logger.debug(TAG,"*****既存AuthCodeあり：AuthCode変更なし*****");
          installAdManager(authCode);
          application.saveIds(authCode, googleId, fbId);
          Logger.debug(TAG, "Facebook連携:ローカルAuth同一 connectTapjoy");
          connectTapjoy();
          playContinue();
        } else {
          Logger.debug(TAG,"*****既存AuthCodeあり：AuthCode変更あり*****");
          DialogHelper.DialogClickListener okListener = new DialogHelper.DialogClickListener() {
            @Override
            public void onClick(int which) {
              // Confirming adopts the server account and starts play; any other choice logs out of
              // Facebook and leaves the current screen in place.
              if (which == DialogInterface.BUTTON_POSITIVE) {
                installAdManager(authCode);
                application.saveIds(authCode, googleId, fbId);
                Logger.debug(TAG, "Facebook連携:Auth不一致時 connectTapjoy");
                connectTapjoy();
                playContinue();
              } else {
                Logger.debug(TAG,"doFacebookLogout");
                doFacebookLogout();
              }
            }
          };
          DialogHelper.showOkCancelDialogWithTitle(hostActivity,
            okListener,
            getString(R.string.SGP_MSG_CONFIRM_FACEBOOK),
            getString(R.string.SGP_TITLE_CONFIRM_FACEBOOK)
          );
        }
      } catch (Exception e) {
        if (Logger.isEnabled()) {
          showMessage("mFacebookStart error :" + e.getMessage());
        }
      }
    }

    @Override
    public void onStatus(int errorStatus) {
      // A 404 means no account matches the Facebook id. Without a local auth code a new play is
      // created from the Facebook id; with one, the Facebook id is linked to it. Both requests
      // reply to this same listener, so success or failure loops back here.
      Logger.error(TAG, "FB onError status = " + errorStatus);
      if (errorStatus == 555) {
        buttonNo = stateIdle;
        playContinue();
      } else if (errorStatus == HttpURLConnection.HTTP_NOT_FOUND) {
        String localAuth = application.getAuthCode();
        if (localAuth == null || (localAuth.length() == 0)) {
          Logger.info(TAG,"1-3 *****既存AuthCodeなし：Facebook連携でユーザ新規作成*****");
          PlayRequest user = new PlayRequest(application.getTermId(), null, null, application.getFacebookId());
          Logger.debug(TAG,"to startCreatePlay user " + user);
          session.createPlay(facebookListener, user);
        } else {
          Logger.info(TAG,"3-1 *****既存AuthCodeあり：Facebook連携で紐付け*****");
          PlayRequest user = new PlayRequest(application.getTermId(), localAuth, null, application.getFacebookId());
          Logger.debug(TAG,"to startLinkPlay user " + user);
          session.linkPlay(facebookListener, user);
        }
      } else {
        // Logging out first re-arms the buttons; the Facebook flag passed to afterError suppresses
        // the Google retry that status 433 would otherwise offer.
        doFacebookLogout();
        afterError("GS", errorStatus, true, true);
      }
    }
  };

  /**
   * Leaves the game for the continue screen: the debug views, web view and navigation bar are torn
   * down, and the start URL is cleared so the Top button later loads createTopUrl.
   */
  public void showTopView2() {
    Logger.debug(TAG, "showTopView");
    SgpLayoutUtil.cleanTextView(debugView);
    SgpLayoutUtil.cleanTextView(webScriptDebugView);


    cleanWebView(webView);

    View webviewBase = findViewById(R.id.sgpWebviewBase);
    SgpLayoutUtil.cleanupView(webviewBase);

    View navigationbar = findViewById(getAppConfig().getResourceId("navigationbar_f_layout", "id"));
    SgpLayoutUtil.cleanupView(navigationbar);

    application.setStartUrl(null);
    playContinueLayout();
  }

  @Override
  public void onLongPress(MotionEvent arg0) {
    // isWaitLayout is true only on the create, continue and wait screens, so the long-press
    // options menu is unavailable on the title screen and the web view.
    if (isWaitLayout) {
      hostActivity.openOptionsMenu();
    }
  }

  /** 作成Layoutの情報view */
  public ImageView getCreateInfoView() {
    // Like the other screen getters below, this looks the view up in the current layout each time
    // and caches it in its field; the result is null when another screen is shown, and
    // cleanImageViews later releases whatever was cached.
    Logger.debug(TAG, "getCreateInfo");
    createInfoView = (ImageView) findViewById(R.id.sgpCreateInfo);
    return createInfoView;
  }

  /**
   * 作成Layoutの 新規スタートボタン
   * @return ButtonImageView
   */
  public ImageView getCreateStartButton() {
    Logger.debug(TAG, "getCreateButton");
    createStartButton = (ImageView) findViewById(R.id.sgpCreateStart);
    return createStartButton;
  }

  /**
   * 作成Layoutのgoogleボタン
   * @return ButtonImageView
   */
  public ImageView getCreateGoogleButton() {
    Logger.debug(TAG, "getGoogleButton");
    createGoogleButton = (ImageView) findViewById(R.id.sgpCreateGoogle);
    return createGoogleButton;
  }

  /**
   * 作成Layoutのmovieボタン
   * @return ButtonImageView
   */
  public ImageView getCreateMovieButton() {
    Logger.debug(TAG, "getCreateMovieBtn");
    createMovieButton = (ImageView) findViewById(R.id.sgpCreateMovie);
    return createMovieButton;
  }

  /**
   * 継続Layoutのmovieボタン
   * @return ButtonImageView
   */
  public ImageView getGetMovieButton() {
    Logger.debug(TAG, "getGetMovieBtn");
    getMovieButton = (ImageView) findViewById(R.id.sgpGetMovie);
    return getMovieButton;
  }

  /**
   * 作成Layoutのapps
   * @return ButtonImageView
   */
  public ImageView getCreateAppsButton() {
    Logger.debug(TAG, "getCreateAppBtn");
    createAppsButton = (ImageView) findViewById(R.id.sgpCreateApps);
    return createAppsButton;
  }

  /**
   * 継続Layoutのappsボタン
   * @return ButtonImageView
   */
  public ImageView getGetAppsButton() {
    Logger.debug(TAG, "getGetAppsBtn");
    getAppsButton = (ImageView) findViewById(R.id.sgpGetApps);
    return getAppsButton;
  }

  /**
   * 継続Layoutのtopボタン
   * @return ButtonImageView
   */
  public ImageView getGetTopButton() {
    Logger.debug(TAG, "getGetTopBtn");
    getTopButton = (ImageView) findViewById(R.id.sgpGetTop);
    return getTopButton;
  }

  /**
   * 継続Layoutのmypageボタン
   * @return ButtonImageView
   */
  public ImageView getGetMyPageButton() {
    Logger.debug(TAG, "getGetMyPageBtn");
    getMyPageButton = (ImageView) findViewById(R.id.sgpGetMypage);
    return getMyPageButton;
  }

  /**
   * 継続Layoutの情報view
   * @return ImageView
   */
  public ImageView getGetInfoView() {
    Logger.debug(TAG, "getGetInfo");
    getInfoView = (ImageView) findViewById(R.id.sgpGetInfo);
    return getInfoView;
  }


  /**
   * Synchronized so two timeouts cannot both pass the errorDialog check and open two dialogs. This
   * method only sets errorDialog, so while it stays non-null later timeouts show nothing; Retry
   * reloads the page and any other choice leaves it as is.
   */
  public synchronized void viewTimeout() {
    Logger.debug(TAG, "viewTimeout");

    String[] captions = null;
    if (webView.errorDialog == null) {
      captions = new String[2];
      captions[0] = getString(R.string.SGP_CAPTION_RERTY);
      captions[1] = getString(android.R.string.cancel);
      String message = getString(R.string.SGP_MSG_CONFIRM_WEBVIEW_RELOAD);
      webView.errorDialog = DialogHelper.showButtonsDialog(
        hostActivity,
        new DialogHelper.DialogClickListener() {

          @Override
          public void onClick(int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              try {
                webView.reload();
              } catch (Exception ne) {
                //none
              }
            }
          }
        },
        message, null, captions
      );
    }
  }

  /**
   * Each call removes the previous overlays before adding new ones, so repeated playContinue calls
   * do not stack views; the two overlays sit 200 and 500 raw pixels from the top of
   * sgpWebviewBase.
   */
  private void debugViewSetting() {
    Logger.debug(TAG, "debugViewSetting");
    if (debugView != null) {
      SgpLayoutUtil.cleanTextView(debugView);
      Logger.debug(TAG, "debugViewSetting cleanTextView");
    }
    debugView = new TextView(this);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );
    lp.setMargins(0, 200, 0, 0);
    RelativeLayout webviewBase = (RelativeLayout) findViewById(R.id.sgpWebviewBase);
    webviewBase.addView(debugView, lp);

    debugView.setBackgroundColor(Color.WHITE);
    debugView.setTextColor(Color.RED);
    debugView.setTextSize(10);
    debugView.invalidate();

    if (webScriptDebugView != null) {
      SgpLayoutUtil.cleanTextView(webScriptDebugView);
      Logger.debug(TAG, "mWebScriptDebugView cleanTextView");
    }
    webScriptDebugView = new TextView(this);
    lp = new RelativeLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );
    lp.setMargins(0, 500, 0, 0);
    webviewBase.addView(webScriptDebugView, lp);

    webScriptDebugView.setBackgroundColor(Color.WHITE);
    webScriptDebugView.setTextColor(Color.BLUE);
    webScriptDebugView.setTextSize(10);
    webScriptDebugView.invalidate();


  }

  /** デバッグ用テキストの設定 */
  public void showDebugText(String text) {
    // Null or empty text is ignored, so clearDebugText is the only way to blank the overlay.
    if (debugView != null && !TextUtils.isEmpty(text)) {
      debugView.setText(text);
      debugView.invalidate();
    }
  }

  /** デバッグ用テキストのクリア */
  public void clearDebugText() {
    if (debugView != null) {
      debugView.setText("");
      debugView.invalidate();
    }
  }

  /**
   * checkSelfPermission and requestPermissions exist only from API 23, hence the lint suppression;
   * onStart calls this only after isOverMarshmallow, and nothing is requested when the permission
   * is already granted.
   */
  @SuppressLint("NewApi")
  protected void checkSgpPermission(int requestCode) {
    int isExternal = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Logger.debug(TAG,"checkSgpPermission isExternal = " + isExternal);

    // 許可されてない場合
    if (isExternal != PackageManager.PERMISSION_GRANTED) {
      this.requestPermissions(
        new String[]{
          Manifest.permission.WRITE_EXTERNAL_STORAGE
        },
        requestCode);
    }
  }

  /**
   * パーミッション回答結果
   *
   * @param requestCode
   * @param permissions
   * @param grantResults
   */
  @Override
  @SuppressLint("Override")
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Logger.debug(TAG,"onRequestPermissionsResult requestCode = " + requestCode);

    int grantResultsLength = grantResults.length;
    Logger.debug(TAG,"grantResultsLength  = " + grantResultsLength);

    // Only request code 3 is handled here. An empty results array, as when the request is
    // interrupted, does nothing and the next onStart asks again; any denied entry shows a dialog
    // whose only action is exit.
    if (3 == requestCode) {
      if (grantResultsLength > 0) {
        boolean isCheckResult = true;
        // check all permission that user had been grant
        for (int result : grantResults) {
          if (result != PackageManager.PERMISSION_GRANTED) {
            isCheckResult = false;
            break;
          }
        }
        Logger.debug(TAG,"isChekResult = " + isCheckResult);

        if (isCheckResult) {
          Logger.debug(TAG,"許可");
        } else {
          Logger.debug(TAG,"拒否");
          DialogHelper.showChoiceDialog(
            this,
            new DialogHelper.DialogClickListener() {

              @Override
              public void onClick(int which) {
                doExit();
              }
            },
            getString(R.string.SGP_MSG_ERR_EXTERNAL_STORAGE));
        }
      } else {
        Logger.debug(TAG,"grantResultsLength 0");
      }
    }
  }
}
