/*
 * Answers whether the running OS is at least API 21 or API 23 by comparing Build.VERSION.SDK_INT
 * with the constants. An instance reads the app's version name and version code from the package
 * manager once, in its constructor, and caches them for its getters.
 */
package com.solrodex.sgp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solrodex.sgp.log.Logger;

/**
 * OSのバージョンを取り扱うUtilクラス
 */
public class SgpVersionUtil {
    /**
     * JELLY_BEAN
     */
    public final static int JELLY_BEAN = 16;
    /**
     * KITKAT
     */
    public final static int KITKAT = 19;
    /**
     * LOLLIPOP
     */
    public final static int LOLLIPOP = 21;
    /**
     * マシュマロ
     */
    public final static int MARSHMALLOW = 23;

    /**
     * ログ出力用タグ
     */
    private static final String TAG = SgpVersionUtil.class.getSimpleName();

    /**
     * The versionCode cached by setAppInfo. It stays null when the context passed to setAppInfo is
     * null.
     */
    private Integer mBuild = null;

    private String mVersion = null;

    /**
     * Passes the application context, so the package lookup does not depend on which component
     * created this object.
     */
    public SgpVersionUtil(Context context) {
        Logger.debug(TAG, "SgpVersionUtil Constructor");
        setAppInfo(context.getApplicationContext());
    }

    private void setAppInfo(Context context) {
        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_ACTIVITIES);
                mVersion = packageInfo.versionName;
                mBuild = packageInfo.versionCode;
            } catch (Exception e) {
                mVersion = "";
                mBuild = 0;
            }
        }
    }

    public int getBuild() {
        return mBuild;
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * 現在のOSがAndroid5.0(API 21)以上かどうか取得する
     * @return true:Android5.0(API 21)以上 false:Android5.0(API 21)未満
     */
    public static boolean isOverLollipop() {
        // For example, SDK_INT 22 gives true and SDK_INT 20 gives false; the boundary value 21
        // itself gives true.
        if (Build.VERSION.SDK_INT >= LOLLIPOP) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 現在のOSがマシュマロ(API 23)以上かどうか
     * @return true: API 23以上
     */
    public static boolean isOverMarshmallow() {
        if (Build.VERSION.SDK_INT >= MARSHMALLOW) {
            return true;
        } else {
            return false;
        }
    }
}
