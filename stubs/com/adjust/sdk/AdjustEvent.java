/*
 * Stand-in for the Adjust SDK's event (com.adjust.sdk.AdjustEvent):
 * an event token with callback parameters and an optional revenue, handed to Adjust.trackEvent.
 */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {

    final String eventToken;
    final Map<String, String> callbackParameters = new LinkedHashMap<String, String>();
    Double revenue;
    String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    /** Adds a callback parameter. */
    public void addCallbackParameter(String key, String value) {
        // Takes any key or value, even null or empty, which the Adjust SDK rejects with a logged
        // error.
        callbackParameters.put(key, value);
    }

    /** Sets the revenue and its currency. */
    public void setRevenue(double revenue, String currency) {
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
