/*
 * Holds store answers by sku: details from the store's JSON, the user's purchases, and the skus
 * asked about. queryInventoryAsync fills details and purchases; addInventory merges another
 * inventory in, whose entries replace those with the same sku.
 */
package com.altero.pugpig.net.auth.google;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What the store said about products (price details) and the user's purchases, by sku, and which
 * skus have been looked up.
 */
public class Inventory {
    List<String> mSkuLookups = new ArrayList<>();
    final HashMap<String, JSONObject> skuDetails = new HashMap<>();
    final HashMap<String, Purchase> purchases = new HashMap<>();

    public void addInventory(Inventory other) {
        skuDetails.putAll(other.skuDetails);
        purchases.putAll(other.purchases);
    }

    public void addLookups(List<String> skus) {
        for (String sku : skus) {
            // Keeps the lookup list free of duplicates, checking by linear scan.
            if (!mSkuLookups.contains(sku)) mSkuLookups.add(sku);
        }
    }

    public void addPurchase(Purchase purchase) {
        // One purchase per sku; a second purchase of the same sku replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }

    public void erasePurchase(String sku) {
        purchases.remove(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public JSONObject getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /**
     * True once the store has been asked about the sku or reported it.
     */
    public boolean hasSku(String sku) {
        return mSkuLookups.contains(sku) || skuDetails.containsKey(sku);
    }

    public String getPrice(String sku) {
        JSONObject details = skuDetails.get(sku);
        // Null for an unknown sku or a detail without a price.
        return details != null ? details.optString("price", null) : null;
    }

    public String getPriceCurrency(String sku) {
        JSONObject details = skuDetails.get(sku);
        return details != null ? details.optString("price_currency_code", null) : null;
    }

    public double getPriceValue(String sku) {
        JSONObject details = skuDetails.get(sku);
        // price_amount_micros is in millionths of the currency unit: 1990000 gives 1.99. An
        // unknown sku or a missing field gives 0.
        return details != null ? details.optLong("price_amount_micros") / 1000000.0 : 0;
    }
}
