/*
 * Stand-in for the Facebook SDK's access token (com.facebook.AccessToken).
 * Here it only carries the user id of a login done through the login stand-in
 * (LoginButton -> FacebookActivity -> CallbackManager) and remembers the current one until
 * LoginManager.logOut() clears it.
 */
package com.facebook;

public class AccessToken {

    private static volatile AccessToken current;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** The token of the last successful login, or null after a log-out or before any login. */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    @Override
    public String toString() {
        return "AccessToken[userId=" + userId + "]";
    }
}
