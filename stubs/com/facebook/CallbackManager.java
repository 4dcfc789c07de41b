/*
 * Stand-in for the Facebook SDK's callback manager (com.facebook.CallbackManager).
 * The login button registers its callback here; the hosting activity passes its
 * onActivityResult on, and for the login request code (64206) the user id found in the result
 * Intent's extra FacebookActivity.EXTRA_USER_ID ("user_id") goes to the callback:
 * RESULT_OK with an id -> onSuccess, RESULT_CANCELED -> onCancel, anything else -> onError.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {

    /** The request code the login button starts the login activity with. */
    public static final int LOGIN_REQUEST_CODE = 64206;

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Called by the login button; the last registration wins. */
    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        this.loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        String userId = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
        if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(userId)) {
            // The token holds only the user id, with no token string, permissions or expiry as an
            // SDK token has.
            AccessToken token = new AccessToken(userId);
            AccessToken.setCurrentAccessToken(token);
            LoginManager.sent.add("logIn " + userId);
            loginCallback.onSuccess(new LoginResult(token));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            LoginManager.sent.add("logIn cancelled");
            loginCallback.onCancel();
        } else {
            LoginManager.sent.add("logIn failed (result " + resultCode + ")");
            loginCallback.onError(new FacebookException(resultCode == Activity.RESULT_OK
                    ? "login result carries no user id" : "login failed with result " + resultCode));
        }
        return true;
    }
}
