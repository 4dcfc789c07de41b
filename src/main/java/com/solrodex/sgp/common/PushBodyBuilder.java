/*
 * Builds the form-encoded body for the device token registration call. The three keys always
 * appear in the same fixed order, and each value is URL-encoded as UTF-8.
 */
package com.solrodex.sgp.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/*
 * デバイストークン登録APIへ送る本文を作る。
 */
public class PushBodyBuilder {

    private static final String CHARSET = "UTF-8";

    /**
     * e.g. "deviceToken=a%2Bb&authCode=AC&termId=T". A null value is sent as an empty value.
     */
    public static String build(String deviceToken, String authCode, String termId)
            throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        sb.append("deviceToken=").append(encode(deviceToken));
        sb.append("&authCode=").append(encode(authCode));
        sb.append("&termId=").append(encode(termId));
        return sb.toString();
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // URLEncoder turns a space into + and a + into %2B. Every Java platform supports UTF-8, so
        // the checked exception is not expected here.
        return (value == null) ? "" : URLEncoder.encode(value, CHARSET);
    }
}
