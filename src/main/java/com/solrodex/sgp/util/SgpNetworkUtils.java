/*
 * Reports whether the device has an active network that is connected, and logs the result. It
 * returns false when there is no connectivity service, when there is no active network, or when
 * any exception is thrown while it checks.
 */
package com.solrodex.sgp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrodex.sgp.log.Logger;

public final class SgpNetworkUtils {

    private static final String TAG = SgpNetworkUtils.class.getSimpleName();

    /**
     * ネットワークの接続状態を取得
     * @param context アプリケーションコンテキスト
     * @return ネットワーク接続がある場合はtrue
     */
    public static boolean isConnected(Context context) {
        // Starts as false, so every early exit and every caught exception reports "not connected".
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    connected = activeNetwork.isConnected();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "isConnected " + e.getMessage());
        }
        Logger.debug(TAG, "isConnected " + connected);
        return connected;
    }
}
