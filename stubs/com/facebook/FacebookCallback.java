/*
 * Stand-in for the Facebook SDK's result callback (com.facebook.FacebookCallback).
 * CallbackManager calls one of these methods when the login stand-in activity returns.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
