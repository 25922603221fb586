/*
 * Each setter stores its value, unconverted, under a fixed key and returns this.
 */
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in (see Answers): a purchase.
 */
public class PurchaseEvent extends AnswersEvent {
    public PurchaseEvent putSuccess(boolean success) {
        put("success", success);
        return this;
    }

    public PurchaseEvent putItemType(String type) {
        put("itemType", type);
        return this;
    }

    public PurchaseEvent putItemId(String id) {
        put("itemId", id);
        return this;
    }

    public PurchaseEvent putItemName(String name) {
        put("itemName", name);
        return this;
    }

    public PurchaseEvent putItemPrice(BigDecimal price) {
        put("itemPrice", price);
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        put("currency", currency);
        return this;
    }
}
