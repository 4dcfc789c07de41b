/*
 * Holds process-wide state for the app: identity values (terminal id, auth code, Google and
 * Facebook ids) that are loaded lazily through SgpUtility, cached and written back on change, plus
 * the current scene, web view, status, start URL and a map of extras. onCreate turns logging on or
 * off from AppResources, creates SgpResourceConfig, activates Facebook app events when an app id
 * is configured and, in Fabric mode, starts Fabric with Crashlytics. saveState snapshots the
 * transition fields and clears them, restoreState copies them back, and clearSavedState drops the
 * snapshot. Other code reaches the instance through getInstance(context).
 */
package com.solrodex.sgp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.billing.sku.SkuDetails;
import com.solrodex.sgp.common.AppResources;
import com.solrodex.sgp.common.SoundManager;
import com.solrodex.sgp.log.Logger;

import io.fabric.sdk.android.m;

import java.util.HashMap;

public class SgpApplication extends Application
{
	private static final String LOG_TAG = SgpApplication.class.getSimpleName();
	private final boolean initialized = false;
	private String appId = null;
	private AppResources config;
	
	// getter
	public String getAppId() {
		// A null config value is not cached, so the lookup repeats on every call until it yields a
		// value.
		if (appId == null) {
			appId = getConfig().getStringResource("APPID");
		}
		return appId;
	}
	
	// transition variables
	private SgpResourceConfig prefs = null;
	private String scene = null;
	private WebView webView = null;
	private String termId = null;
	private String authCode = null;
	private String invitationCode = null;
	private String googleId = null;
	private String facebookId = null;
	private int status = 0;
	private boolean paused = false;
	private HashMap<String, Object> extras = null;
	private SgpAnalytics bridge = null;
	private Intent pendingIntent = null;
	private HashMap<String, Object> savedState = null;
	private SkuDetails buyingItem = null;
	private SoundManager soundManager = null;
	private String cachedUrl = null;
	private boolean fabricEnabled = false;
	
	/**
	 * The snapshot is taken only when none exists, so a second call before clearSavedState keeps
	 * the first snapshot and only clears the live fields.
	 */
	public void saveState()
	{
		if(this.savedState == null) {
			this.savedState = new HashMap<String, Object>();
			savedState.put("mScene", this.scene);
			savedState.put("mWebView", this.webView);
			savedState.put("mTermId", this.termId);
			savedState.put("mAuthCode", this.authCode);
			savedState.put("mInvitationCode", this.invitationCode);
			savedState.put("mGoogleId", this.googleId);
			savedState.put("mFacebookId", this.facebookId);
			savedState.put("mStatus", Integer.valueOf(this.status));
			savedState.put("mBuyingSku", this.buyingItem);
		}

		this.scene = null;
		this.cachedUrl = null;
		this.webView = null;
		this.termId = null;
		this.authCode = null;
		this.invitationCode = null;
		this.googleId = null;
		this.facebookId = null;
		this.status = 0;
		// extras, pendingIntent and the start URL are reset but never saved, so restoreState()
		// cannot bring them back.
		this.extras = new HashMap<String, Object>();
		this.pendingIntent = null;
		this.buyingItem = null;
	}
	
	/**
	 * The snapshot is left in place, so repeated restores give the same values until
	 * clearSavedState is called.
	 */
	public void restoreState()
	{
		if(savedState != null)
		{
			this.scene = (String)this.savedState.get("mScene");
			this.webView = (WebView)this.savedState.get("mWebView");
			this.termId = (String)this.savedState.get("mTermId");
			this.authCode = (String)this.savedState.get("mAuthCode");
			this.invitationCode = (String)this.savedState.get("mInvitationCode");
			this.googleId = (String)this.savedState.get("mGoogleId");
			this.facebookId = (String)this.savedState.get("mFacebookId");
			// If the status entry is missing, the unboxing throws and is swallowed, and status
			// keeps its current value.
			try{this.status = ((Integer)this.savedState.get("mStatus")).intValue();} catch(Exception e){}
			buyingItem = (SkuDetails)this.savedState.get("mBuyingSku");
		}
	}
	
	/**
	 * Clearing the snapshot lets the next saveState capture fresh values.
	 */
	public void clearSavedState() {
		this.savedState = null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// initialize
		this.config = getConfig();
		Logger.setEnabled(this.config.isDebugMode());
		Logger.info(LOG_TAG, "onCreate");
		// create objects
		if(this.prefs == null) this.prefs = new SgpResourceConfig(this);
		if(this.extras == null)	this.extras = new HashMap<String, Object>();
		
		final String FACEBOOK_APPID = this.prefs.getStringResource("FACEBOOK_APPID");
		// Facebook app events are activated only when the FACEBOOK_APPID resource is non-empty.
		if (!TextUtils.isEmpty(FACEBOOK_APPID)) {
			Logger.info(LOG_TAG, "create FACEBOOK_APPID " + FACEBOOK_APPID);
			AppEventsLogger.activateApp(this);
		}

		// start fabric
		final boolean isFabricMode = this.config.isFabricMode();
		Logger.debug(LOG_TAG, "isFabricMode = " + isFabricMode);
		if (isFabricMode) {
			// The package name is used as the key, and fabricEnabled is set only after the start
			// call returns, so a throw leaves it false.
			final String fabricKey = getPackageName();
			io.fabric.sdk.android.c.a(new io.fabric.sdk.android.c.a(this)
					.a(new Crashlytics())
					.a(new m())
					.a(fabricKey)
					.a());
			this.fabricEnabled = true;
		}
	}
	
	public boolean isFabricEnabled() {
		return this.fabricEnabled;
	}
	
	public SgpResourceConfig getPrefs() {
		return this.prefs;
	}
	
	public String getScene(){
		return this.scene;
	}
	
	public void setScene(String scene){
		this.scene = scene;
	}
	
	public WebView getWebView(){
		return this.webView;
	}
	
	public void setWebView(WebView view){
		this.webView = view;
	}
	
	public int getStatus() {
		return this.status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public boolean isResumed() {
		return !this.paused;
	}
	
	public void pause() {
		this.paused = true;
	}
	
	public void resume() {
		this.paused = false;
	}
	
	/**
	 * A failed or null lookup is cached as "", which is non-null, so the lookup is not retried
	 * until setTermId stores a real value.
	 */
	public String getTermId(){
		if(this.termId == null) {
			try{
				this.termId = SgpUtility.getTermId(this);
			}catch(Exception e){
				this.termId = null;
			}
			if(this.termId == null) {
				this.termId = "";
			}
		}
		return this.termId;
	}
	
	public void setTermId(String termId) {
		// Null, blank or unchanged ids are ignored, and persisting happens only on a real change;
		// storage errors are swallowed after the in-memory value is updated.
		if(termId != null && termId.trim().length() != 0 && (this.termId == null || this.termId.compareTo(termId) != 0)){
			this.termId = termId;
			if(this.termId == null) {
				this.termId = "";
			}
			try{
				SgpUtility.setTermId(this, this.termId);
			}catch(Exception e){
			}
		}
	}
	
	/**
	 * SgpUtility.getAuthInfo returns the ids in the order auth code, Google id, Facebook id. A
	 * null or empty array makes the indexing throw, so all three ids become null and the auth code
	 * is cached as "".
	 */
	public String getAuthCode()
	{
		// is ID information not set yet?
		if(this.authCode == null){
			// retrieve
			try{
				String[] ids = SgpUtility.getAuthInfo(this);
				if (ids != null && ids.length > 0) {
					for (final String id : ids) {
						Logger.info(LOG_TAG, "getAuthCode ids = " + id);
					}
				}
				this.authCode = ids[0];
				if (ids.length > 1) this.googleId = ids[1];
				else this.googleId = null;
				if (ids.length > 2) this.facebookId = ids[2];
				else this.facebookId = null;
			}catch(Exception e){
				this.authCode = null;
				this.googleId = null;
				this.facebookId = null;
			}
			if(this.authCode == null) {
				this.authCode = "";
			}
		}
		return this.authCode;
	}
	
	/**
	 * A new auth code replaces all three ids. With the same code, a non-empty gid or fid replaces
	 * the stored one only if it differs or nothing is stored. For example, with stored Google id
	 * "g1", a gid of "g2" is saved, while an empty gid keeps "g1". If nothing changes, the method
	 * returns before writing.
	 */
	public void saveIds(final String authCode, final String gid, final String fid) {
		if (authCode != null && authCode.trim().length() != 0) {
			boolean needsSync = false;
			if (this.authCode == null || this.authCode.compareTo(authCode) != 0) {
				this.authCode = authCode;
				this.googleId = gid;
				this.facebookId = fid;
				needsSync = true;
			} else {
				if (this.googleId == null || this.googleId.length() == 0) {
					if (gid != null && gid.length() != 0) {
						this.googleId = gid;
						needsSync = true;
					}
				} else {
					if (gid != null && gid.length() != 0 && this.googleId.compareTo(gid) != 0) {
						this.googleId = gid;
						needsSync = true;
					}
				}
				if (this.facebookId == null || this.facebookId.length() == 0) {
					if (fid != null && fid.length() != 0) {
						this.facebookId = fid;
						needsSync = true;
					}
				} else {
					if (fid != null && fid.length() != 0 && this.facebookId.compareTo(fid) != 0) {
						this.facebookId = fid;
						needsSync = true;
					}
				}
				// no need
				if (!needsSync) return;
			}
			
			// Null ids are stored as "" so the persisted set always has three strings.
			if (this.googleId == null) {
				this.googleId = "";
			}
			if (this.facebookId == null) {
				this.facebookId = "";
			}
			
			try {
				Logger.info(LOG_TAG, "setAuthCode:set:" + this.authCode + " gid:" + this.googleId + " fid:" + this.facebookId);
				SgpUtility.setAuthInfo(this, this.authCode, this.googleId, this.facebookId);
			} catch(Exception e) {
			
			}
		}
	}
	
	public String getInvitationCode(){
		return this.invitationCode;
	}
	
	public void setInvitationCode(String invitationCode){
		this.invitationCode = invitationCode;
	}
	
	/**
	 * This shares the lazy load with getAuthCode and fills all three cached ids. It only loads
	 * while authCode is still null, so once getAuthCode has run, it returns the cached Google id,
	 * which may be null.
	 */
	public String getGoogleId(){
		if(this.authCode == null){
			try{
				String[] ids = SgpUtility.getAuthInfo(this);
				this.authCode = ids[0];
				if (ids.length > 1)
					this.googleId = ids[1];
				else
					this.googleId = null;
				if (ids.length > 2)
					this.facebookId = ids[2];
				else
					this.facebookId = null;
			}catch(Exception e){
				this.authCode = null;
				this.googleId = null;
			}
			if(this.googleId == null) {
				this.googleId = "";
			}
		}
		return this.googleId;
	}
	
	/**
	 * The new id is persisted together with the current auth code and Facebook id, whatever they
	 * hold at that moment.
	 */
	public void setGoogleId(String googleId){
		if (googleId != null && googleId.trim().length() != 0) {
			if (this.googleId == null || this.googleId.compareTo(googleId) != 0) {
				this.googleId = googleId;
				if (this.googleId == null) {
					this.googleId = "";
				}
				try {
					SgpUtility.setAuthInfo(this, this.authCode, this.googleId, this.facebookId);
				} catch(Exception e) {
					
				}
			}
		}
	}
	
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
	
	public String getFacebookId(){
		return this.facebookId;
	}
	
	/**
	 * getAuthCode never returns null, so this is true exactly when no stored auth code was found.
	 */
	public boolean canCreateNewId(){
		String authCode = getAuthCode();
		Logger.info(LOG_TAG, "canCreateNewId authCode = " + authCode);
		return (authCode == null || authCode.length() == 0);
	}
	
	/**
	 * The fields are appended directly to url without a separator, so the caller must end url with
	 * "?" or "&". For example, "page?" with owner "abc" and terminal "t1" gives
	 * "page?opensocial_owner_id=abc&sgp_term_id=t1&sgp_market_type=2". Values are appended as-is.
	 */
	public String appendSgpParams(String url)
	{
		String ownerId = this.getAuthCode();
		String termId = this.getTermId();
		StringBuffer sb = new StringBuffer();
		
		if(url != null && url.length() > 0)
		{
			sb.append(url);
		}
		sb.append("opensocial_owner_id");
		sb.append("=");
		sb.append(ownerId);
		sb.append("&");
		sb.append("sgp_term_id");
		sb.append("=");
		sb.append(termId);
		sb.append("&");
		sb.append("sgp_market_type");
		sb.append("=");
		sb.append("2");
		return sb.toString();
	}
	
	/**
	 * A null value removes the key instead of storing null.
	 */
	public void putExtra(String key, Object obj){
		if(this.extras == null)
			this.extras = new HashMap<String, Object>();
		if(obj == null)
			this.extras.remove(key);
		else
			this.extras.put(key, obj);
	}
		
	public Object getExtra(String key){
		return (this.extras == null) ? null : this.extras.get(key);
	}

	public SgpAnalytics getBridge(){
		return this.bridge;
	}
	
	/**
	 * Each call replaces any earlier bridge with a new SgpAnalytics bound to the given activity.
	 */
	public void initBridge(SgpBaseActivity activity){
		this.bridge = new SgpAnalytics();
		this.bridge.init(activity);
	}
	
	public void setPendingIntent(Intent intent){
		this.pendingIntent = intent;
	}
	
	/**
	 * Returns null instead of throwing if the application context is not an SgpApplication.
	 */
	public static synchronized SgpApplication getInstance(Context context)
	{
		SgpApplication application = null;

		try{
			application = (SgpApplication)context.getApplicationContext();
		}catch(Exception e){
			application = null;
		}
		return application;
	}
	
	public void setBuyingItem(SkuDetails sku)
	{
		this.buyingItem = sku;
	}
	
	/**
	 * A pending purchase counts as needing recovery until it is cleared. saveState clears
	 * buyingItem but keeps it in the snapshot, and restoreState brings it back.
	 */
	public boolean needsBillingRecovery() {
		return this.buyingItem != null;
	}
	
	public void clearBillingRecovery() {
		setBuyingItem(null);
	}
	
	public String getStartUrl() {
		return this.cachedUrl;
	}
	
	public void setStartUrl(String url) {
		this.cachedUrl = url;
	}
	
	/**
	 * Only the first activity passed is used to build the shared SoundManager; later arguments are
	 * ignored.
	 */
	public SoundManager getSoundManager(SgpBaseActivity activity)
	{
		if(this.soundManager == null) {
			this.soundManager = new SoundManager(activity);
		}
		return this.soundManager;
	}
	
	/**
	 * Created lazily so it can be used before onCreate assigns it.
	 */
	public AppResources getConfig() {
		if (this.config == null) this.config = new AppResources(this);
		return this.config;
	}
	
}
