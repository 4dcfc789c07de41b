/*
 * Stand-in for Tapjoy's error value (com.tapjoy.TJError): the reason a placement request failed.
 */
package com.tapjoy;

public class TJError {

    /**
     * Tapjoy's TJError also holds an int code beside the message; this stub keeps only the
     * message.
     */
    public final String message;

    public TJError(String message) {
        this.message = message;
    }
}
