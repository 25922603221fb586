package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * What the user can buy and holds: the single-issue stores, subscriptions and sign-in providers.
 * The program has no sign-in provider and sells no subscription, so those stay empty.
 */
public class PPPurchasesManager {
    private static PPPurchasesManager sharedManager;

    public ArrayList<Authorisation> pugpigAuths;
    public KGMultipleStoreAuthorisation appStoreSingleAuth = new KGMultipleStoreAuthorisation();
    public KGMultipleStoreSubscriptionAuthorisation appStoreSubsAuth;

    public static PPPurchasesManager sharedManager() {
        if (sharedManager == null) sharedManager = new PPPurchasesManager();
        return sharedManager;
    }

    public boolean hasPugpigProviders() {
        return pugpigAuths != null && !pugpigAuths.isEmpty();
    }

    public boolean canBuySubscription() {
        return appStoreSubsAuth != null && !appStoreSubsAuth.availableSubscriptions().isEmpty();
    }

    /**
     * A subscriber holds one of the subscriptions on sale.
     */
    public boolean isSubscriber() {
        if (appStoreSubsAuth == null) return false;
        for (String subscription : appStoreSubsAuth.availableSubscriptions()) {
            for (Authorisation store : appStoreSubsAuth.stores) {
                if (store.hasPurchasedProductIdentifier(subscription)) return true;
            }
        }
        return false;
    }

    /**
     * What the sign-in providers know of the user; null without one.
     */
    public Dictionary userInfo() {
        return null;
    }
}
