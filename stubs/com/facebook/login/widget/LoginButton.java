/*
 * Stand-in for the Facebook SDK's login button (com.facebook.login.widget.LoginButton).
 * A plain Button, inflated from the app's layouts. A click starts the login stand-in activity
 * (com.facebook.FacebookActivity) for result with request code 64206 from the hosting
 * Activity; the Activity hands the result to the CallbackManager, which calls the callback
 * registered here.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // This sets the default label only when the layout gives none, and the label never changes
        // to a log-out label once logged in, as the SDK button's does.
        if (TextUtils.isEmpty(getText())) {
            setText("Log in with Facebook");
        }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        Activity activity = findActivity(getContext());
        if (activity == null) {
            return handled;
        }
        LoginManager.sent.add("logIn started");
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class),
                CallbackManager.LOGIN_REQUEST_CODE);
        return true;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
