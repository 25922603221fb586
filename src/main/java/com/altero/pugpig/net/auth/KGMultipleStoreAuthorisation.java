/*
 * Routes store questions across the ordered stores list. A document, a price currency or a price
 * value goes to the first store that answers, so the order in which stores are added decides which
 * store wins when several know the same product.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.google.Purchase;

import java.util.ArrayList;

/**
 * The app stores the program sells through; each question goes to the first store that can answer.
 */
public class KGMultipleStoreAuthorisation {
    public final ArrayList<Authorisation> stores = new ArrayList<>();

    /**
     * A store answers when the document names a product under that store's scheme; null when no
     * store does.
     */
    public Authorisation storeForDocument(Document document) {
        for (Authorisation store : stores) {
            if (document.productIdForAuthoriser(store) != null) return store;
        }
        return null;
    }

    public String getPriceCurrency(String productIdentifier) {
        for (Authorisation store : stores) {
            String currency = store.priceCurrency(productIdentifier);
            if (currency != null) return currency;
        }
        return null;
    }

    /**
     * Only the store that knows the currency is asked for the value, so currency and value come
     * from one store; 0 when no store knows the product.
     */
    public double getPriceValue(String productIdentifier) {
        for (Authorisation store : stores) {
            if (store.priceCurrency(productIdentifier) != null) return store.priceValue(productIdentifier);
        }
        return 0;
    }

    public String getTransactionId(Object purchase) {
        // Null for anything but a store Purchase.
        return purchase instanceof Purchase ? ((Purchase) purchase).getOrderId() : null;
    }
}
