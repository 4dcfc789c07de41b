/*
 * Reads app-specific settings by name from the app's Android resources, resolving each name to an
 * id with Resources.getIdentifier under the application package. Most getters load a string
 * resource once and cache it in a nullable field; a missing resource returns null and leaves the
 * field null, so the lookup repeats on the next call. Numeric and boolean getters parse the string
 * and fall back to 0, 0.0f or false, while icon and version data come from PackageManager.
 * expandPlaceholders replaces {name} tokens in a string with the named resources, and shared
 * instances are obtained through the application object in getInstance.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.solrodex.sgp.log.Logger;

public class SgpResourceConfig {

    private static final String logTag = SgpResourceConfig.class.getSimpleName();

    private Context appContext = null;
    private Resources resources = null;

    /**
     * Each cached value starts null, meaning not loaded yet; boxed types let null mark that state
     * for the numbers and flags too.
     */
    private Boolean debugMode = null;
    private Integer svno = null;
    private Integer appIcon = null;
    private Integer versionCode = null;
    private String versionName = null;
    private String appName = null;
    private String gsUrl = null;
    private String myPageUrl = null;
    private String postUrl = null;
    private String paymentUrl = null;
    private String appId = null;
    private String backgroundColor = null;
    private String backgroundDrawable = null;
    private String titleBackgroundColor = null;
    private String firstBackgroundColor = null;
    private String continueJumpUrl = null;
    private String titleBarColor = null;
    private String billingTitle = null;
    private String oauthTitle = null;
    private String listTitleBg = null;
    private String listBg = null;
    private String buyButtonTextColor = null;
    private String buyButtonDrawable = null;
    private String selectButtonDrawable = null;
    private String cancelButtonDrawable = null;
    private Boolean facebookEnabled = null;
    private String coinIconDrawable = null;
    private Float buttonMargin = null;
    private Float titleButtonBottomMargin = null;

    /**
     * Only the application context is kept, and its Resources serve every lookup, so the object
     * does not hold on to an activity passed in.
     */
    public SgpResourceConfig(Context context) {
        appContext = context.getApplicationContext();
        resources = appContext.getResources();
    }

    // {resource_name} --> R.string.resource_name の変換
    public String expandPlaceholders(String gsURLArg) {
        // Copies the text around each {key} and replaces the key with getStringResource(key).
        // Trace for "{HOST}/a/{PATH}": n1=0 and n2=5 append HOST's value; the next '{' is at 9, so
        // "/a/" is copied and n2=14 appends PATH's value; no further '{' ends the loop, and the
        // empty tail after 14 is appended. A string without '{' is returned unchanged.
        try {
            String gsURL = gsURLArg;
            StringBuffer buff = new StringBuffer();

            int n1 = gsURL.indexOf('{');

            if (n1 >= 0) {
                buff.append(gsURL.subSequence(0, n1));
                int n2 = gsURL.indexOf('}', n1);
                while (n2 > 0) {
                    String key = gsURL.substring(n1 + 1, n2);

                    buff.append(getStringResource(key));
                    n1 = gsURL.indexOf('{', n2);
                    // n1 > 0 suffices because the search starts at the '}' at n2, so any '{' found
                    // lies at n2+1 or later.
                    if (n1 > 0) {
                        buff.append(gsURL.substring(n2 + 1, n1));
                        n2 = gsURL.indexOf('}', n1);
                    } else {
                        break;
                    }
                }
                // Appends the text after the last '}' the loop consumed, if it found one.
                if (n2 > 0) {
                    buff.append(gsURL.substring(n2 + 1));
                }
                gsURL = buff.toString();
            }
            return gsURL;
        } catch (Exception ex) {
            // Any exception, including one from a null argument, is logged and the argument is
            // returned as given.
            Logger.error(logTag, ex.getMessage());
        }
        return gsURLArg;
    }

    // R.string.resource_nameのString取得
    public String getStringResource(String key) {
        // Returns null when no string resource of that name exists, since getIdentifier then gives
        // 0, or when the lookup throws; callers must handle null.
        try {
            int id = getResourceId(key, "string");
            if (id > 0) {
                return resources.getString(id);
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
        return null;
    }

    // R.drawable.resource_nameのDrawable取得
    public Drawable getDrawableResource(String key) {
        // Returns null for an unknown name, whereas getLayoutResource returns the raw id and so
        // gives 0 when the layout is missing.
        int id = getResourceId(key, "drawable");
        if (id > 0) {
            return resources.getDrawable(id);
        }
        return null;
    }

    public int getLayoutResource(String key) {
        return getResourceId(key, "layout");
    }

    // R.array.resource_nameのString配列取得
    public String[] getStringArrayResource(String key) {
        int id = getResourceId(key, "array");
        if (id > 0) {
            return resources.getStringArray(id);
        }
        return null;
    }

    // resource_nameのid取得
    public int getResourceId(String key, String type) {
        // Looks up by name, type and the application package; the result is 0 when no such
        // resource exists.
        return resources.getIdentifier(key, type, appContext.getPackageName());
    }

    // デバッグモード取得
    public boolean isDebugMode() {
        // Parsed once: only a case-insensitive "true" gives true, so a missing value or another
        // one such as "1" gives false.
        if (debugMode == null) {
            String value = getStringResource("DEBUG_MODE");
            if (value == null) {
                debugMode = false;
            } else {
                debugMode = Boolean.parseBoolean(value);
            }
        }

        return debugMode;
    }

    // GSサーバーURL取得
    public String getGsUrl() {
        if (gsUrl == null) {
            gsUrl = getStringResource("GS_URL");
        }
        return gsUrl;
    }

    // GS products path取得
    public String getGsProductUrl() {
        // Not cached: GS_PRODUCT_PATH is read on each call and appended to the cached GS_URL, so
        // GS_URL "A" and path "/p" give "A/p"; a missing path returns null.
        String productsPath = getStringResource("GS_PRODUCT_PATH");

        String url = null;
        if (gsUrl == null) {
            gsUrl = getStringResource("GS_URL");
        }
        if (productsPath != null) {
            url = gsUrl + productsPath;
        }
        return url;
    }

    // SVNo取得
    public int getSvno() {
        // Defaults to 0 and keeps 0 for a missing or non-numeric SVNO, so "12" gives 12 and "abc"
        // gives 0; the value is cached after the first call.
        if (svno == null) {
            svno = 0;
            String value = getStringResource("SVNO");
            if (value != null) {
                try {
                    svno = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    svno = 0;
                }
            }
        }
        return svno;
    }

    // アプリアイコンを取得
    public int getAppIcon() {
        // Reads the icon id from the package's ApplicationInfo once; it is 0 if the package is not
        // found.
        if (appIcon == null) {
            PackageManager pm = appContext.getPackageManager();
            try {
                ApplicationInfo ai = pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                appIcon = ai.icon;
            } catch (NameNotFoundException e) {
                appIcon = 0;
            }
        }
        return appIcon;
    }

    // VersionCode取得
    public int getVersionCode() {
        // Cached after the first read; 0 if the package is not found.
        if (versionCode == null) {
            PackageManager pm = appContext.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
                versionCode = pi.versionCode;
            } catch (NameNotFoundException e) {
                versionCode = 0;
            }
        }
        return versionCode;
    }

    // VersionName取得
    public String getVersionName() {
        // Cached after the first read; an empty string if the package is not found.
        if (versionName == null) {
            PackageManager pm = appContext.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
                versionName = pi.versionName;
            } catch (NameNotFoundException e) {
                versionName = "";
            }
        }
        return versionName;
    }

    // アプリ名取得
    public String getAppName() {
        if (appName == null) {
            appName = getStringResource("APP_NAME");
        }
        return appName;
    }

    // マイページURL取得
    public String getMyPageUrl() {
        // Joins GS_URL and GS_MYPAGE_PATH by string concatenation, which never yields null, so the
        // result is built once and cached.
        if (myPageUrl == null) {
            myPageUrl = getGsUrl() + getStringResource("GS_MYPAGE_PATH");
        }
        return myPageUrl;
    }

    // Post URL取得
    public String getPostUrl() {
        // Built and cached the same way as getMyPageUrl, from GS_POST_PATH.
        if (postUrl == null) {
            postUrl = getGsUrl() + getStringResource("GS_POST_PATH");
        }
        return postUrl;
    }

    // Payment URL取得
    public String getPaymentUrl() {
        if (paymentUrl == null) {
            paymentUrl = getStringResource("PAYMENT_URL");
        }
        return paymentUrl;
    }

    // アプリID取得
    public String getAppId() {
        if (appId == null) {
            appId = getStringResource("APPID");
        }
        return appId;
    }

    /**
     * Like the other plain string getters below, a missing resource returns null and is looked up
     * again on the next call.
     */
    public String getBackgroundColor() {
        if (backgroundColor == null) {
            backgroundColor = getStringResource("BACKGROUND_COLOR");
        }
        return backgroundColor;
    }

    public String getBackgroundDrawable() {
        if (backgroundDrawable == null) {
            backgroundDrawable = getStringResource("BACKGROUND_DRAWABLE");
        }
        return backgroundDrawable;
    }

    public String getTitleBackgroundColor() {
        if (titleBackgroundColor == null) {
            titleBackgroundColor = getStringResource("TITLE_BACKGROUND_COLOR");
        }
        return titleBackgroundColor;
    }

    public String getFirstBackgroundColor() {
        if (firstBackgroundColor == null) {
            firstBackgroundColor = getStringResource("FIRST_BACKGROUND_COLOR");
        }
        return firstBackgroundColor;
    }

    public String getContinueJumpUrl() {
        if (continueJumpUrl == null) {
            continueJumpUrl = getStringResource("CONTINUE_JUMP_URL_APP");
        }
        return continueJumpUrl;
    }

    public String getTitleBarColor() {
        if (titleBarColor == null) {
            titleBarColor = getStringResource("TITLE_BAR_COLOR");
        }
        return titleBarColor;
    }

    public String getBillingTitle() {
        if (billingTitle == null) {
            billingTitle = getStringResource("BILLING_TITLE");
            // A missing or whitespace-only BILLING_TITLE falls back to the string id held in
            // SgpResourceIds.StringIds, so an empty resource still gives a title.
            if (billingTitle == null || billingTitle.trim().length() == 0) {
                int id = SgpResourceIds.StringIds.SGP_TITLE_BILLING;
                billingTitle = appContext.getString(id);
            }
        }
        return billingTitle;
    }

    public String getOauthTitle() {
        if (oauthTitle == null) {
            oauthTitle = getStringResource("OAUTH_TITLE");
            // Same fallback rule as getBillingTitle, using the OAuth title id.
            if (oauthTitle == null || oauthTitle.trim().length() == 0) {
                int id = SgpResourceIds.StringIds.SGP_TITLE_OAUTH;
                oauthTitle = appContext.getString(id);
            }
        }
        return oauthTitle;
    }

    public String getListTitleBg() {
        if (listTitleBg == null) {
            listTitleBg = getStringResource("LIST_TITLE_BG");
        }
        return listTitleBg;
    }

    public String getListBg() {
        if (listBg == null) {
            listBg = getStringResource("LIST_BG");
        }
        return listBg;
    }

    public String getBuyButtonTextColor() {
        if (buyButtonTextColor == null) {
            buyButtonTextColor = getStringResource("TEXT_COLOR_BUTTON_BUY");
        }
        return buyButtonTextColor;
    }

    public String getBuyButtonDrawable() {
        if (buyButtonDrawable == null) {
            buyButtonDrawable = getStringResource("DRAWABLE_BUTTON_BUY");
        }
        return buyButtonDrawable;
    }

    public String getSelectButtonDrawable() {
        if (selectButtonDrawable == null) {
            selectButtonDrawable = getStringResource("DRAWABLE_BUTTON_SELECT");
        }
        return selectButtonDrawable;
    }

    public String getCancelButtonDrawable() {
        if (cancelButtonDrawable == null) {
            cancelButtonDrawable = getStringResource("DRAWABLE_BUTTON_CANCEL");
        }
        return cancelButtonDrawable;
    }

    public String getCoinIconDrawable() {
        if (coinIconDrawable == null) {
            coinIconDrawable = getStringResource("DRAWABLE_ICON_COIN");
        }
        return coinIconDrawable;
    }

    /**
     * Constructs nothing: it returns the instance the application object holds through getPrefs,
     * or null if SgpApplication.getInstance or getPrefs throws, so callers such as handleInstall
     * check for null.
     */
    public static synchronized SgpResourceConfig getInstance(Context context) {
        SgpResourceConfig prefs = null;
        try {
            SgpApplication application = SgpApplication.getInstance(context);
            prefs = application.getPrefs();
        } catch (Exception ex) {
        }
        return prefs;
    }


    public float getButtonMargin() {
        // Defaults to 0.0f and keeps it when BUTTON_MARGIN is missing or not a float; for example,
        // "8.5" gives 8.5f. Cached after the first call.
        if (buttonMargin == null) {
            buttonMargin = 0.0f;
            String value = getStringResource("BUTTON_MARGIN");
            if (value != null) {
                Logger.info(logTag, "getButtonMargin " + value);
                try {
                    buttonMargin = Float.parseFloat(value);
                } catch (NumberFormatException e) {
                    buttonMargin = 0.0f;
                }
            }
        }

        return buttonMargin;
    }

    public boolean isFacebookEnabled() {
        // Parsed once with the same rule as isDebugMode: only "true", in any case, enables it.
        if (facebookEnabled == null) {
            String value = getStringResource("ENABLE_FACEBOOK");
            if (value == null) {
                facebookEnabled = false;
            } else {
                facebookEnabled = Boolean.parseBoolean(value);
            }
        }
        return facebookEnabled;
    }

    // ボタン位置間隔を取得
    public float getTitleButtonBottomMargin() {
        // Same parse-and-cache rule as getButtonMargin, for TITLE_BUTTON_BOTTOM_MARGIN.
        if (titleButtonBottomMargin == null) {
            titleButtonBottomMargin = 0.0f;
            String value = getStringResource("TITLE_BUTTON_BOTTOM_MARGIN");
            if (value != null) {
                try {
                    titleButtonBottomMargin = Float.parseFloat(value);
                } catch (NumberFormatException e) {
                    titleButtonBottomMargin = 0.0f;
                }
            }
        }
        return titleButtonBottomMargin;
    }

}
