/*
 * Stand-in for the Answers purchase event (com.crashlytics.android.answers.PurchaseEvent).
 * Collects the attributes the app sets; Answers.logPurchase records them as text.
 */
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

public class PurchaseEvent {

    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public PurchaseEvent() {
    }

    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        // The price is kept as plain decimal text here, while Answers stores it as a whole number
        // of micros.
        attributes.put("itemPrice", itemPrice == null ? null : itemPrice.toPlainString());
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        attributes.put("currency", currency == null ? null : currency.getCurrencyCode());
        return this;
    }

    public PurchaseEvent putItemId(String itemId) {
        attributes.put("itemId", itemId);
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        attributes.put("success", success);
        return this;
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
