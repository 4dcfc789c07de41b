/*
 * Stand-in for the Facebook SDK's exception type (com.facebook.FacebookException).
 * The login stand-in hands it to FacebookCallback.onError when a login result carries no user.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    /**
     * Only this constructor exists here.
     */
    public FacebookException(String message) {
        super(message);
    }
}
