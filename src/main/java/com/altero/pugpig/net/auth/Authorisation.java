package com.altero.pugpig.net.auth;

/**
 * A store or service that grants the credentials to download documents it sells. Each change it
 * makes is posted as "KGAuthChangeNotification".
 */
public interface Authorisation {
    enum ChangeType {
        purchase, subscribe, restore, error
    }

    /**
     * The scheme under which a document names its product for this authorisation.
     */
    String key();

    boolean hasPurchasedProductIdentifier(String productIdentifier);

    void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler handler);

    String priceCurrency(String productIdentifier);

    double priceValue(String productIdentifier);
}
