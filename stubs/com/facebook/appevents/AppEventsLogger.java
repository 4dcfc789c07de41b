/*
 * Stand-in for the Facebook SDK's app-event logger (com.facebook.appevents.AppEventsLogger).
 * Nothing is sent anywhere: every call is recorded as a readable line in the public list
 * AppEventsLogger.sent (e.g. "logEvent fb_mobile_tutorial_completion 1.0 {}"), so a run can
 * print and a test can read what the app reported.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {

    /** Every event handed to any logger, oldest first. */
    public static final List<String> sent = new CopyOnWriteArrayList<String>();

    private final String packageName;

    private AppEventsLogger(String packageName) {
        this.packageName = packageName;
    }

    public static void activateApp(Application application) {
        // This only records the package name and starts no session tracking, unlike the SDK.
        sent.add("activateApp " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context.getPackageName());
    }

    public void logEvent(String eventName) {
        record(eventName, null, null);
    }

    public void logEvent(String eventName, double valueToSum) {
        record(eventName, valueToSum, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(eventName, valueToSum, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        // This is only a recorded line, unlike the SDK, which logs a purchase event with the
        // amount and currency as parameters.
        sent.add("logPurchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode()
                + " (" + packageName + ")");
    }

    private void record(String eventName, Double valueToSum, Bundle parameters) {
        StringBuilder line = new StringBuilder("logEvent ").append(eventName);
        if (valueToSum != null) {
            line.append(' ').append(valueToSum);
        }
        line.append(' ').append(describe(parameters));
        sent.add(line.toString());
    }

    /** The bundle's entries as "{key=value, ...}" in key order. */
    static String describe(Bundle parameters) {
        if (parameters == null) {
            return "{}";
        }
        List<String> keys = new ArrayList<String>(parameters.keySet());
        Collections.sort(keys);
        StringBuilder text = new StringBuilder("{");
        for (String key : keys) {
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(key).append('=').append(parameters.get(key));
        }
        return text.append('}').toString();
    }
}
