package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play store's billing service, which can't be reached here. Its catalogue
 * (products, prices and the store's signing key) is stubs/feed/store.json. It answers unpaid: the
 * purchase screen ends with the store's error response (item unavailable for a sku it doesn't list)
 * and nothing becomes owned. Only a test may set {@link #paid}; then a purchase is signed with the
 * store's key and owned until consumed.
 */
public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    static boolean paid;
    private static final Map<String, String[]> owned = new LinkedHashMap<>();
    private static int orders;

    static JSONObject catalogue() throws Exception {
        try (FileInputStream in = new FileInputStream(new File("stubs/feed/store.json"))) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static int isBillingSupported(String type) {
        return RESULT_OK;
    }

    /**
     * The details of each sku the catalogue lists; unknown skus are left out.
     */
    public static ArrayList<String> getSkuDetails(String type, List<String> skus) throws Exception {
        JSONObject products = catalogue().getJSONObject("products");
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject product = products.optJSONObject(sku);
            if (product != null) details.add(new JSONObject(product.toString()).put("productId", sku).put("type", type).toString());
        }
        return details;
    }

    /**
     * Each owned purchase as its JSON and signature.
     */
    public static synchronized ArrayList<String[]> getPurchases(String type) {
        return new ArrayList<>(owned.values());
    }

    public static Intent getBuyIntent(Context context, String sku, String type, String developerPayload) {
        return new Intent(context, PurchaseActivity.class).putExtra("sku", sku).putExtra("type", type).putExtra("payload", developerPayload);
    }

    /**
     * The answer of the purchase screen, as its result data.
     */
    static synchronized Intent buy(String sku, String type, String developerPayload) throws Exception {
        Intent answer = new Intent();
        JSONObject catalogue = catalogue();
        if (!catalogue.getJSONObject("products").has(sku)) return answer.putExtra("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        if (!paid) return answer.putExtra("RESPONSE_CODE", RESULT_ERROR);
        String json = new JSONObject().put("orderId", "GPA.STUB-" + (++orders)).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", "token-" + orders + "-" + sku).toString();
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(catalogue.getString("privateKey"), Base64.DEFAULT)));
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(sku, new String[] {json, signature});
        return answer.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    public static synchronized int consumePurchase(String token) {
        for (Iterator<String[]> it = owned.values().iterator(); it.hasNext(); ) {
            if (it.next()[0].contains("\"" + token + "\"")) {
                it.remove();
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
