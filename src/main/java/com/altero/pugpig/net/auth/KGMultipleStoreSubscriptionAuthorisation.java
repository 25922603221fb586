/*
 * Adds the product identifiers of the subscriptions on sale; availableSubscriptions hands back
 * this same live list.
 */
package com.altero.pugpig.net.auth;

import java.util.ArrayList;

/**
 * The app stores' subscriptions, by product identifier.
 */
public class KGMultipleStoreSubscriptionAuthorisation extends KGMultipleStoreAuthorisation {
    public final ArrayList<String> subscriptions = new ArrayList<>();

    public ArrayList<String> availableSubscriptions() {
        return subscriptions;
    }
}
