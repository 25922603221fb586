/*
 * Reads string fields from product JSON, where a missing, null or wrongly typed container gives
 * null instead of an exception. It also shares a product through ShoppingSharing and the Android
 * chooser.
 */
package com.altero.pugpig.shopping;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.sharing.ShoppingSharing;
import com.altero.pugpig.util.PPLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.List;

/**
 * Reads product JSON: plain values, values of a variant (under "variants", keyed by variant id) and
 * items of lists. Anything missing reads as null.
 */
public class ShoppingUtils {
    public static String getProductItem(JSONObject product, String key) {
        // A JSON null counts as missing; other values come back as strings, so {"price": 12.5}
        // reads "12.5".
        return product != null && product.has(key) && !product.isNull(key) ? product.optString(key) : null;
    }

    public static String getProductVariantItem(JSONObject product, String variant, String key) {
        JSONObject variants = product != null ? product.optJSONObject("variants") : null;
        // With {"variants":{"red":{"price":"10"}}}, variant "red" and key "price" give "10"; an
        // unknown variant gives null.
        return variants != null && variant != null ? getProductItem(variants.optJSONObject(variant), key) : null;
    }

    public static String getProductArrayItem(JSONObject product, String key, int index) {
        JSONArray items = product != null ? product.optJSONArray(key) : null;
        // An index past the end, or a null item, gives null.
        return items != null && index < items.length() && !items.isNull(index) ? items.optString(index) : null;
    }

    /**
     * Offers the product to the apps that take plain text, from the screen on top.
     */
    public static void shareProduct(String productId, String variant, JSONObject product, URL baseURL) {
        ShoppingSharing sharing = new ShoppingSharing(product, variant, baseURL);
        sharing.setTitleFormat("%title%");
        sharing.setTextFormat("%title%\n%subtitle%\n%variant%\n%price%\n\n%description%\n\n%url%");
        Activity screen = Application.topActivity();
        // With no screen on top, or no app to take the text, only a log line is written; productId
        // is used for nothing else.
        if (screen == null || !sharing.canShare()) {
            PPLog.Log("ShoppingUtils: nothing can share %s", productId);
            return;
        }
        List<Intent> targets = sharing.getIntents();
        // The first intent becomes the chooser's own target and the rest are offered beside it as
        // initial intents. The product's title, which may be null, heads the chooser.
        Intent chooser = Intent.createChooser(targets.remove(0), getProductItem(product, "title"));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[0]));
        screen.startActivity(chooser);
    }
}
