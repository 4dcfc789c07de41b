/*
 * Declares callbacks for a numeric status and for a set of credential strings.
 */
package com.solrodex.sgp.auth;

/**
 * 処理結果通知リスナ
 */
public interface ResultListener {
    public void onStatus(int status);
    public void onCredentials(String termId, String authCode, String googleId, String fbId);
}
