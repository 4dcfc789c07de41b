/*
 * Forwards the app's launch, registration, tutorial, level and purchase events to the Facebook
 * app-events logger, Adjust, Tapjoy and Crashlytics Answers, each only when its key or flag is set
 * in the resource config. init must run first: it stores the activity and config, creates the
 * Facebook logger and starts Adjust, setting the adjustEnabled flag that every Adjust method
 * checks. Tapjoy is connected separately through connectTapjoy, whose success callback sets the
 * user id and loads the "offerwall" placement that viewOfferWall later shows. handleInstall routes
 * from an install entry activity to the movie or webview screen.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.AppResources;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.util.SgpNetworkUtils;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Hashtable;
import java.util.Locale;

public class SgpAnalytics {
    private static final String logTag = SgpAnalytics.class.getSimpleName();
    /**
     * Set by init. connectTapjoy and viewOfferWall return early when it is null; the Adjust send
     * methods read settings through it without a check, but they only get that far when
     * adjustEnabled is true, which init sets after storing the activity.
     */
    private SgpBaseActivity activity = null;

    /**
     * connectTapjoy, viewOfferWall and the Tapjoy connect callback replace this with
     * activity.getSettings() each time they run.
     */
    public AppResources config;

    //Adjust
    private boolean adjustEnabled = false;       //true to use adjust
    /**
     * Set only after the launch event has been handed to Adjust.trackEvent, so it is sent at most
     * once per instance. A missing ADJUST_LAUNCH token leaves it false and lets later calls try again.
     */
    private boolean adjustLaunchSent = false;     //true to end adjust launchEvent send
    /**
     * Same once-per-instance rule as adjustLaunchSent, for the tutorial-clear event; a missing
     * ADJUST_TUTORIAL_CLEAR token leaves it false.
     */
    private boolean adjustTutorialSent = false;   //true to end adjustTutorial cleared

    // Facebook
    private AppEventsLogger fbLogger = null;

    // Tapjoy
    private TJPlacement offerwallPlacement = null;

    //Crashlytics用
    private boolean crashlyticsEnabled = false;

    /**
     * Must run before the event methods. An empty FACEBOOK_APPID leaves fbLogger null; an empty
     * ADJUST_APP_TOKEN leaves adjustEnabled false, which turns every Adjust method here into a
     * no-op.
     */
    public void init(SgpBaseActivity activity) {
        Logger.info(logTag, "create");
        this.activity = activity;
        // A config assigned to the public field before init is kept; otherwise it is loaded from
        // the activity's settings.
        if(this.config == null){
            this.config = this.activity.getSettings();
        }
        crashlyticsEnabled = this.activity.isFabricEnabled();
        //facebook初期化
        String fbid = config.getStringResource("FACEBOOK_APPID");
        if (!TextUtils.isEmpty(fbid)) {
            Logger.info(logTag,"create FACEBOOK_APPID "+fbid);
            this.fbLogger = AppEventsLogger.newLogger(this.activity);
        }
        //adjust
        String ajustToken = config.getStringResource("ADJUST_APP_TOKEN");
        if(!TextUtils.isEmpty(ajustToken)){
            // When config.isSvnoZero() is true, treated here as release, events go to the Adjust
            // production environment, otherwise to sandbox.
            boolean isRelease = config.isSvnoZero();
            Logger.info(logTag, "ajustToken = "+ajustToken);
            try {
                String env = isRelease ? "production" : "sandbox";
                boolean isDebugger = Debug.isDebuggerConnected();
                Logger.info(logTag, "Adjust isDebugger = " + isDebugger);
                // An attached debugger always gives VERBOSE; without one, release gives ASSERT and
                // non-release ERROR. For example, a sandbox build run without a debugger logs at
                // ERROR.
                LogLevel level = isDebugger ? LogLevel.VERBOSE : (isRelease ? LogLevel.ASSERT : LogLevel.ERROR);
                Logger.info(logTag,"Adjust level = "+level);
                AdjustConfig adjustConfig = new AdjustConfig(this.activity,ajustToken,env);
                adjustConfig.setLogLevel(level);
                // Adjust.onCreate sits inside the try, so a failure during setup is logged and
                // init carries on.
                Adjust.onCreate(adjustConfig);
            } catch (Exception ex) {
                Logger.error(this.logTag,"Exception Adjust "+ex.toString());
            }
            // Any non-empty ADJUST_APP_TOKEN turns on every later Adjust call in this class.
            adjustEnabled = true;
        }
    }

    /**
     * Sends the launch event, attaching auth_code only when authCode is non-empty; it does nothing
     * before init has enabled Adjust or after a first successful send.
     */
    public void adjustSendLaunchEvent(String authCode){
        Logger.info(logTag,"AdjustSendLaunchEvent isAdjust = " + adjustEnabled + " isAdjustLaunch = " + adjustLaunchSent+ " authCode " + authCode);
        if(!adjustEnabled){
            return;
        }
        if(!adjustLaunchSent){
            // The token is read from activity.getSettings() on each attempt, not from the config
            // field.
            String launchToken = this.activity.getSettings().getStringResource("ADJUST_LAUNCH");
            if(!TextUtils.isEmpty(launchToken)){
                AdjustEvent adEvent = new AdjustEvent(launchToken);
                if(adEvent != null){
                    if(!TextUtils.isEmpty(authCode)){
                        adEvent.addCallbackParameter("auth_code",authCode);
                    }
                    Adjust.trackEvent(adEvent);
                    adjustLaunchSent = true;
                    Logger.info(logTag,"AdjustSendLaunchEvent send");
                }
            }
        }
    }

    /**
     * Takes the Adjust token from the webview activity's own settings rather than this.config,
     * then shows a toast only when Logger.isEnabled() returns true.
     */
    public void sendNewUserEventFromWebview(SgpWebviewActivity activity, String authCode){
        AppResources config = activity.getSettings();

        sendNewUserEvent(config,authCode);

        if (Logger.isEnabled()) {
            Toast.makeText(activity, "LTV Call NewUser", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the Facebook logger on demand when FACEBOOK_APPID is set, then logs one of two
     * events; a null or empty eventParam logs nothing.
     */
    public void sendFacebookCustomEvent(String eventParam){
        Logger.debug(logTag,"FacebookCustomEvent "+eventParam);
        if(!TextUtils.isEmpty(this.config.getStringResource("FACEBOOK_APPID"))){
            if(this.fbLogger == null){
                Logger.debug(logTag,"FacebookCustomEvent mFbLogger null");
                this.fbLogger = AppEventsLogger.newLogger(this.activity);
            }
        }
        if(this.fbLogger == null){
            return;
        }
        Logger.debug(logTag,"send EVENT_NAME_ACHIEVED_LEVEL eventValue = "+eventParam);
        if(!TextUtils.isEmpty(eventParam)){
            // Any parameter containing "character_clear" is logged as viewed content. The id is
            // everything after the 15-character prefix and one separator, so "character_clear_12"
            // gives substring(16) = "12".
            if(eventParam.contains("character_clear")){
                String value = eventParam.substring("character_clear".length() +1);
                Bundle bundle = new Bundle();
                bundle.putString("fb_content_type", "character");
                bundle.putString("fb_content_id", value);
                bundle.putString("fb_currency", "JPY");
                // Logged with a value of 0.0, and the currency parameter is fixed to JPY.
                this.fbLogger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, 0.0, bundle);
            }
            else{
                // Every other string is passed whole as the achieved level; for example, "stage_3"
                // is logged as level "stage_3".
                Bundle params = new Bundle();
                params.putString(AppEventsConstants.EVENT_PARAM_LEVEL, eventParam);
                this.fbLogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params);
            }
        }

    }

    /**
     * Creates the logger on demand, like sendFacebookCustomEvent. Unlike the Adjust tutorial
     * event, no flag records the send, so each call logs the completed-tutorial event again with a
     * value of 1.0.
     */
    public void sendFacebookTutorialEndEvent(){
        Logger.info(logTag,"FacebookSendTutorialEndEvent");
        if(!TextUtils.isEmpty(this.config.getStringResource("FACEBOOK_APPID"))){
            if(this.fbLogger == null){
                this.fbLogger = AppEventsLogger.newLogger(this.activity);
            }
        }
        if(this.fbLogger != null){
            //Facebook tutorial終了の送信
            this.fbLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, 1.0);
            Logger.info(logTag,"AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL");
        }
    }


    /**
     * Sends ADJUST_TUTORIAL_CLEAR at most once per instance, reading the token from activity
     * settings at call time; before init, or without that token, nothing is sent.
     */
    public void sendAdjustTutorialClearEvent(String authCode){
        Logger.info(logTag,"ADJUST_TUTORIAL_CLEAR isAdjust " + adjustEnabled + " isAdjustTutorialSend "+ adjustTutorialSent);
        if(!adjustEnabled){
            return;
        }
        if(!adjustTutorialSent) {
            String token = activity.getSettings().getStringResource("ADJUST_TUTORIAL_CLEAR");
            Logger.info(logTag,"tutorialID = "+token+" authCode "+ authCode);
            if(!TextUtils.isEmpty(token)) {
                AdjustEvent adjustEvent  = new AdjustEvent(token);
                if(adjustEvent != null){
                    adjustEvent.addCallbackParameter("auth_code",authCode);
                    Adjust.trackEvent(adjustEvent);
                    adjustTutorialSent = true;
                    Logger.warning(logTag,"AdjustSendTutorialEndEvent send");
                }
            }

        }
    }

    /**
     * No sent flag guards this, so each call with a non-empty name tracks a new event.
     */
    public void sendAdjustEvent(String eventName,String authCode){

        Logger.info(logTag,"AdjustSendEvent = "+ eventName + " authCode " +authCode +" isAdjust "+adjustEnabled);
        if(!adjustEnabled){
            return;
        }
        // eventName is used directly as the event token here, not looked up in resources. An empty
        // name sends nothing.
        if(!TextUtils.isEmpty(eventName)){
            AdjustEvent adjustEvent = new AdjustEvent(eventName);
            if(!TextUtils.isEmpty(authCode)) adjustEvent.addCallbackParameter("auth_code",authCode);
            if(adjustEvent != null){
                Adjust.trackEvent(adjustEvent);
                Logger.warning(logTag,"AdjustSendEvent send");
            }
        }
    }

    /**
     * Reports a completed registration to Facebook and to Adjust, each in its own try, so a
     * failure in one is logged and the other still runs. The Adjust token comes from the config
     * argument, and there is no sent flag, so each call reports again.
     */
    public void sendNewUserEvent(AppResources config,String authCode){
        Logger.info(logTag,"sendEventNewUser authCode "+ authCode);
        // fbLogger is created in init when FACEBOOK_APPID is non-empty, or later by the two
        // Facebook send methods; here an existing logger is only used, and Facebook is skipped
        // while it is null.
        if(this.fbLogger != null){
            try{
                //fb create_user event送信
                this.fbLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
                Logger.info(logTag,"sendEventNewUser EVENT_NAME_COMPLETED_REGISTRATION");
            }
            catch(Exception excep){
                Logger.error(this.logTag, excep.getMessage());
            }
        }
        if(adjustEnabled){
            try {
                String newUserToken = config.getStringResource("ADJUST_NEWUSER_EVENT_TOKEN");
                AdjustEvent adjustEvent = new AdjustEvent(newUserToken);
                if(!TextUtils.isEmpty(authCode)) adjustEvent.addCallbackParameter("auth_code",authCode);
                Adjust.trackEvent(adjustEvent);
                Logger.info(logTag,"sendEventNewUser Adjust");
            }
            catch(Exception excep){
                Logger.error(this.logTag, excep.getMessage());
            }
        }
    }

    //Tracker インストール情報取得
    public void handleInstall(Activity activity,Intent intent){
        // Uses the passed activity rather than the stored one, so it does not depend on init. The
        // intent's data URI is read only for logging, and the method always ends by starting the
        // next screen.
        Logger.info(this.logTag,"installed "+activity.getLocalClassName());

        SgpApplication application = SgpApplication.getInstance(activity);
        SgpResourceConfig prefs = SgpResourceConfig.getInstance(activity);
        if (intent != null) {
            Uri intentUri = intent.getData();
            if (intentUri != null) {
                Logger.info(this.logTag,"installed uri "+intentUri.toString());
                // The _xuniq query parameter is only logged; nothing here stores it.
                String foxCode = intentUri.getQueryParameter("_xuniq");
                Logger.info(this.logTag,"installed FOX _xuniq= "+foxCode);
            }
        }

        String openingMovieUrl = null;
        // getInstance returns null when the application lookup throws; openingMovieUrl then stays
        // null and the webview branch is taken.
        if(prefs != null){
            openingMovieUrl = prefs.getStringResource("OPENING_MOVIE");
        }
        Intent nextIntent;
        // The movie screen opens only when the application reports it can create a new id and
        // OPENING_MOVIE is non-empty; an empty OPENING_MOVIE therefore always leads to
        // SgpWebviewActivity.
        if (application.canCreateNewId() && !TextUtils.isEmpty(openingMovieUrl)) {
            nextIntent = new Intent(activity, SgpMovieActivity.class);
        } else {
            nextIntent = new Intent(activity, SgpWebviewActivity.class);
        }
        // With CLEAR_TOP, if the target already runs in the task, the activities above it are
        // finished.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(nextIntent);
    }

    /**
     * Adjust.onResume and Adjust.onPause are called only when Adjust was set up in init, so they
     * pair with these lifecycle calls.
     */
    public void onResume(Context context){
        if(adjustEnabled) {
            Adjust.onResume();
        }
    }

    public void onPause(Context context){
        Logger.info(this.logTag,"pause " + adjustEnabled);
        if(adjustEnabled) {
            Adjust.onPause();
        }
    }

    /**
     * Reports one purchase to every channel that is set up; a null authCode or sku skips all of
     * them. Each channel sits in its own try whose exceptions are dropped silently, so a failure
     * in one does not stop the rest.
     */
    public void finishedPurchase(AppResources config,String authCode,String sku,int price){
        Logger.debug(logTag,"finishedPurchase sku = "+sku+" price "+price+" authCode " +authCode);
        if(authCode == null || sku == null)return;
        //fb収益連携
        if(this.fbLogger != null){
            // price is a whole yen amount; for example, 480 becomes BigDecimal 480 with the JPY
            // currency of Locale.JAPAN.
            try {
                //購入時の金額指定
                this.fbLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(Locale.JAPAN));
            }
            catch(Exception e){
            }
        }
        if(adjustEnabled) {
            try {
                // Adjust receives the ADJUST_CUSTOM_EVENT_TOKEN event with auth_code and the same
                // price as JPY revenue.
                String customEvent = config.getStringResource("ADJUST_CUSTOM_EVENT_TOKEN");
                AdjustEvent adjustEvent = new AdjustEvent(customEvent);
                adjustEvent.addCallbackParameter("auth_code",authCode);
                adjustEvent.setRevenue(price, "JPY");
                Adjust.trackEvent(adjustEvent);
                Logger.info(logTag,"finishedPurchase Adjust eventId = "+customEvent);
            }
            catch(Exception e){
            }
        }
        // Tapjoy is gated on the SDK key in the config argument, not on whether
        // Tapjoy.isConnected() is true.
        if(!TextUtils.isEmpty(config.getStringResource("TAPJOY_SDK_KEY"))){
            try {
                Tapjoy.trackPurchase(sku,"JPY",price,null);
                Logger.warning(logTag,"Tapjoy.trackPurchase = "+sku+" price = "+price);
            }
            catch(Exception e){
            }
        }

        // crashlyticsEnabled is copied from activity.isFabricEnabled() in init and read only here.
        // Answers records the sku as item id and the price in JPY.
        if(crashlyticsEnabled) {
            Logger.warning(logTag, "Crashlytics logPurchase  " + sku + " price = " + price);
            try {
                Answers.getInstance().logPurchase(new PurchaseEvent()
                        .putItemPrice(BigDecimal.valueOf(price))
                        .putCurrency(Currency.getInstance("JPY"))
                        .putItemId(sku)
                        .putSuccess(true));
            }
            catch (Exception e){

            }
        }
    }

    /**
     * Passed to Tapjoy.connect by connectTapjoy. Its success callback does the same user and
     * sender setup as the already-connected branch of connectTapjoy, and also starts loading the
     * offerwall.
     */
    private TJConnectListener connectListener = new TJConnectListener() {

        // Re-reads settings, turns Tapjoy debug on for non-release builds and sets the user id to
        // the application's auth code and the GCM sender. It then creates the offerwall placement
        // if none exists and requests its content, so a later viewOfferWall can find it ready.
        @Override
        public void onConnectSuccess() {
            SgpAnalytics.this.config = SgpAnalytics.this.activity.getSettings();
            boolean isRelease = SgpAnalytics.this.config.isSvnoZero();
            Tapjoy.setDebugEnabled(!isRelease);
            //userIDをsetする
            String userId = SgpApplication.getInstance(SgpAnalytics.this.activity).getAuthCode();
            Logger.info(SgpAnalytics.this.logTag, "Tapjoy onConnectSuccess setUserID = " + userId +" isRelease "+isRelease);
            Tapjoy.setUserID(userId);

            // Set the GCM sender ID for Tapjoy push notifications.
            String senderID = SgpAnalytics.this.config.getStringResource("GCM_SENDER_ID");
            Logger.debug(SgpAnalytics.this.logTag, "connectTapjoy  setGcmSender senderId = " + senderID);
            Tapjoy.setGcmSender(senderID);

            Logger.debug(SgpAnalytics.this.logTag,"Tapjoy requestContent");
            if (SgpAnalytics.this.offerwallPlacement == null) {
                SgpAnalytics.this.offerwallPlacement = new TJPlacement(SgpAnalytics.this.activity, "offerwall", SgpAnalytics.this.placementListener);
            }
            SgpAnalytics.this.offerwallPlacement.requestContent();
        }

        @Override
        public void onConnectFailure() {
            Logger.error(SgpAnalytics.this.logTag, "Tapjoy connect failed!");
        }
    };

    /**
     * offerwallPlacement is shared by the connect callback, these callbacks and viewOfferWall. The
     * request-success, show, ready and dismiss callbacks replace it with any non-null placement
     * they report, so viewOfferWall acts on the latest one; the rest only log.
     */
    private TJPlacementListener placementListener = new TJPlacementListener() {

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int selectionCount) {
            Logger.debug(SgpAnalytics.this.logTag,"onRewardRequest");
        }

        @Override
        public void onRequestSuccess(TJPlacement placement) {
            Logger.debug(SgpAnalytics.this.logTag,"onRequestSuccess");
            if (placement != null) {
                SgpAnalytics.this.offerwallPlacement = placement;
            }
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            Logger.debug(SgpAnalytics.this.logTag,"onRequestFailure error: " + error.message);
        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
            Logger.info(SgpAnalytics.this.logTag,"Tapjoy onPurchaseRequest");
        }

        // Requests new content right after the current content is shown, so the placement starts
        // loading the next offerwall while this one is on screen.
        @Override
        public void onContentShow(TJPlacement placement) {
            Logger.debug(SgpAnalytics.this.logTag,"onContentShow");
            if (placement != null) {
                SgpAnalytics.this.offerwallPlacement = placement;
                SgpAnalytics.this.offerwallPlacement.requestContent();
            }
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            Logger.debug(SgpAnalytics.this.logTag,"onContentReady");
            if (placement != null) {
                SgpAnalytics.this.offerwallPlacement = placement;
            }
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            Logger.debug(SgpAnalytics.this.logTag,"onContentDismiss");
            if (placement != null) {
                SgpAnalytics.this.offerwallPlacement = placement;
            }
        }

        @Override
        public void onClick(TJPlacement placement) {
            Logger.debug(SgpAnalytics.this.logTag, "onClick tjplacement.getName(): " + placement.getName());
        }
    };

    /**
     * Connects Tapjoy with key, or refreshes the user id and GCM sender if it is already
     * connected. Without init, with an empty key or with no network it returns having done
     * nothing; a new connection completes later through connectListener.
     */
    public void connectTapjoy(String key){
        if(this.activity == null){
            Logger.debug(this.logTag,"connectTapjoy null is mActivity return");
            return;
        }
        this.config = this.activity.getSettings();
        Logger.debug(this.logTag, "connectTapjoy sdkKey = " + key);
        if(TextUtils.isEmpty(key)) return;
        if(SgpNetworkUtils.isConnected(this.activity)) {
            if(!Tapjoy.isConnected()){
                Hashtable<String, String> connectFlags = new Hashtable<String, String>();
                //デフォルトでは端末を追跡するためにIDを生成しているが、OptOutフラグをON(TRUE)にすると、
                //IDの保存を行わなくなります。
                connectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS","true");
                // Tapjoy logging is turned on only when isSvnoZero() is false, the same
                // non-release test used for Adjust.
                if(this.config.isSvnoZero() == false){
                    connectFlags.put("TJC_OPTION_ENABLE_LOGGING","true");
                    Logger.debug(this.logTag,"connectTapjoy ENABLE_LOGGING true*****");
                }
                //連携キーと連携ログ出力のON/FFを渡す。
                try {
                    Logger.debug(this.logTag,"*****Tapjoy connect実行*****");
                    // Exceptions thrown by the call are logged; the outcome of the connection
                    // arrives in onConnectSuccess or onConnectFailure.
                    Tapjoy.connect(this.activity,key,connectFlags,this.connectListener);
                }
                catch(Exception ex){
                    Logger.error(this.logTag,ex.getMessage());
                }
            }
            else{
                // The already-connected path only resets the user and sender; it requests no
                // offerwall content, which is left to viewOfferWall.
                try {
                    String userId = SgpApplication.getInstance(this.activity).getAuthCode();
                    // Set the GCM sender ID for Tapjoy push notifications.
                    String senderID = this.config.getStringResource("GCM_SENDER_ID");
                    Logger.error(this.logTag, "***** Tapjoy isConnected setUserId = " + userId + " senderId = "+senderID);
                    Tapjoy.setUserID(userId);
                    Tapjoy.setGcmSender(senderID);
                } catch (Exception e) {
                    Logger.error(this.logTag,e.getMessage());
                }

            }
        }
    }

    /**
     * Can need several calls to show anything. Trace: a call while disconnected only starts
     * connectTapjoy, whose success callback requests content; a later call whose placement has
     * content both available and ready shows it; any other state just requests content again. With
     * no activity or no TAPJOY_SDK_KEY it returns at once.
     */
    public void viewOfferWall(){
        Logger.debug(this.logTag,"viewOfferWall");
        if(this.activity == null){
            Logger.error(this.logTag,"viewOfferWall null == mActivity");
            return;
        }
        this.config = this.activity.getSettings();
        String sdkKey = this.config.getStringResource("TAPJOY_SDK_KEY");
        if(TextUtils.isEmpty(sdkKey)) return;
        if(Tapjoy.isConnected() == false) {
            connectTapjoy(sdkKey);
            Logger.info(logTag, "viewOfferWall to connectTapjoy");
        } else if (this.offerwallPlacement == null) {
            // Reached when Tapjoy is connected but no placement exists, for example when
            // connectTapjoy found Tapjoy already connected, a path that creates none.
            this.offerwallPlacement = new TJPlacement(this.activity, "offerwall", this.placementListener);
            if (this.offerwallPlacement != null) {
                this.offerwallPlacement.requestContent();
                Logger.info(logTag, "viewOfferWall requestContent");
            }
        } else if (this.offerwallPlacement.isContentAvailable()) {
            // Content must be both available and ready before showContent; available-but-not-ready
            // and unavailable both fall back to requestContent.
            Logger.debug(logTag, "isContentAvailable");
            if (this.offerwallPlacement.isContentReady()) {
                Logger.debug(logTag, "isContentReady to showContent");
                this.offerwallPlacement.showContent();
            } else {
                Logger.info(logTag, "not isContentAvailable to requestContent");
                this.offerwallPlacement.requestContent();
            }
        } else {
            Logger.debug(logTag, "not isContentAvailable to requestContent");
            this.offerwallPlacement.requestContent();
        }
    }
}
