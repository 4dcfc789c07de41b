/*
 * Stand-in for the Answers event logger (com.crashlytics.android.answers.Answers).
 * Nothing is sent anywhere: each event is recorded as a readable line in the public list
 * Answers.sent (e.g. "logPurchase {itemPrice=480, currency=JPY, itemId=coin_100, success=true}").
 */
package com.crashlytics.android.answers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Answers {

    /** Every event, oldest first. */
    public static final List<String> sent = new CopyOnWriteArrayList<String>();

    private static final Answers instance = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return instance;
    }

    public void logPurchase(PurchaseEvent event) {
        sent.add("logPurchase " + event);
    }
}
