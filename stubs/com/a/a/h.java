/*
 * Stand-in for the Adjust SDK's event (com.a.a.h, names shortened by the SDK's build):
 * an event token with callback parameters and an optional revenue, handed to e.a(h).
 */
package com.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class h {

    final String eventToken;
    final Map<String, String> callbackParameters = new LinkedHashMap<String, String>();
    Double revenue;
    String currency;

    public h(String eventToken) {
        this.eventToken = eventToken;
    }

    /** Adds a callback parameter. */
    public void a(String key, String value) {
        callbackParameters.put(key, value);
    }

    /** Sets the revenue and its currency. */
    public void a(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.valueOf(eventToken)).append(' ').append(callbackParameters);
        if (revenue != null) {
            text.append(" revenue ").append(revenue).append(' ').append(currency);
        }
        return text.toString();
    }
}
