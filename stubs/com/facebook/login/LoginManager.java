/*
 * Stand-in for the Facebook SDK's login manager (com.facebook.login.LoginManager).
 * logOut() forgets the current login (AccessToken.getCurrentAccessToken() becomes null).
 * Log-ins and log-outs are recorded as readable lines in the public list LoginManager.sent
 * (e.g. "logIn 1234", "logOut 1234").
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoginManager {

    /** Login-related events, oldest first. */
    public static final List<String> sent = new CopyOnWriteArrayList<String>();

    private static final LoginManager instance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        // Only the current token is cleared; the SDK also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
        sent.add("logOut " + (current == null ? "(no user)" : current.getUserId()));
    }
}
