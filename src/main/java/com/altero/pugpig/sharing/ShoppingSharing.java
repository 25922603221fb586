/*
 * Builds Android share intents for one shopping product. canShare collects the targets that accept
 * plain text, and getIntents fills each of them with a subject, a body and, when possible, the
 * product's first image. The subject and body come from format strings whose placeholders are
 * filled from product fields. canShare must run before getIntents, because only canShare fills
 * resolvedPackages.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.shopping.ShoppingUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingSharing extends DocumentSharingBase implements DocumentSharingDelegate {

    private final JSONObject product;
    private final URL documentBaseURL;
    private final String variant;
    private List<Intent> resolvedPackages;

    public ShoppingSharing(JSONObject product, String variant, URL documentBaseURL) {
        super();
        this.product = product;
        this.variant = variant;
        this.documentBaseURL = documentBaseURL;
    }

    /**
     * The target list is rebuilt on each call. With a null product the field keeps what an earlier
     * call stored, or stays null, so the result is false.
     */
    public boolean canShare() {
        // At least one application must be able to accept plain text
        if (product != null) {
            resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain");
        }
        return resolvedPackages != null && (resolvedPackages.size() > 0);
    }

    public List<Intent> getIntents() {
        final List<Intent> intents = new ArrayList<>();

        for (Intent resolved : resolvedPackages) {

            // Skip:
            // com.twidroid and com.twidroid.activity.PluginShareFacebook does not work with Intent based sharing
            final String packageName = resolved.getPackage();
            final String className = resolved.getComponent().getClassName();
            if (packageName.equals("com.twidroid") && className.equals("com.twidroid.activity.PluginShareFacebook")) {
                continue;
            }

            resolved.putExtra(Intent.EXTRA_SUBJECT, title());
            resolved.putExtra(Intent.EXTRA_TEXT, text());

            // The image is resolved only for the first intent. Because the flag and the URI are
            // fields, later intents and later calls reuse the same URI without copying again.
            if (!hasPreparedImageToShare) {
                try {
                    // JSONObject.get throws JSONException when there is no images key, and the
                    // wrong value type raises ClassCastException. Both are logged below, and the
                    // flag is still set, so nothing is retried.
                    if (product.get("images") != null) {
                        JSONArray images = (JSONArray)product.get("images");

                        if (images.length() > 0) {
                            String path = (String)images.get(0);

                            if (path != null && !path.isEmpty()) {
                                final String imagePath = URLUtils.URLByAppendingPathComponent(documentBaseURL, path).getPath();
                                if (isWithinFolder(documentBaseURL.getPath(), imagePath)) {
                                    shareImageUri = getImageUri(imagePath);
                                }
                            }
                        }
                    }
                } catch (JSONException | ClassCastException exception) {
                    PPLog.Log("Product share exception: %s -> %s", "images", exception.getMessage());
                }
                hasPreparedImageToShare = true;
            }

            if (shareImageUri != null) {
                resolved.putExtra(Intent.EXTRA_STREAM, shareImageUri);
            }
            intents.add(resolved);
        }

        return intents;
    }

    // Set a simple string formatter for shared content (default is "%title%")
    // This uses {title, url} placeholders
    private String titleFormat = "%title%";

    public void setTitleFormat(String format) {
        titleFormat = format;
    }

    private String title() {

        String product_title = stringReplaceWithSizeLimit(titleFormat, "title", ShoppingUtils.getProductItem(product, "title"), 0);
        product_title = stringReplaceWithSizeLimit(product_title, "url", ShoppingUtils.getProductItem(product, "link"), 0);

        return product_title;
    }

    private boolean hasPreparedImageToShare = false;
    private Uri shareImageUri;

    /**
     * Compares canonical paths, which resolve '..' segments and symbolic links. The base gets a
     * trailing separator so a sibling with a shared prefix fails: for base /a/b, /a/b/c.jpg passes
     * and /a/bc.jpg does not. An I/O error counts as outside.
     */
    private static boolean isWithinFolder(String folder, String path) {
        try {
            final String base = new File(folder).getCanonicalPath();
            final String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes whatever sits at the provider's shared path and copies the image there, so each
     * share replaces the previous file. With no shared path nothing is copied, and null leaves the
     * intents without an image.
     */
    private Uri getImageUri(String path) {
        String sharedImageURL = FileSharingProvider.getSharedFilePath();
        if (sharedImageURL != null) {
            FileManager.removeItemAtPath(sharedImageURL);
            FileManager.copyItemAtPath(path, sharedImageURL);

            return FileSharingProvider.getSharedFileUri();
        }

        return null;
    }

    // Set a simple string formatter for shared content (default is "%content%")
    // This uses {title, subtitle, description, url, variant, price, stock} placeholders
    private String textFormat = "%content%";

    public void setTextFormat(String format) {
        textFormat = format;
    }

    /**
     * Makes the same placeholder passes as title(), but over textFormat. Subtitle and description
     * pass limits of 1024 and 2048; the other fields pass 0.
     */
    private String text() {
        String share_text = textFormat;

        share_text = stringReplaceWithSizeLimit(share_text, "title", ShoppingUtils.getProductItem(product, "title"), 0);
        share_text = stringReplaceWithSizeLimit(share_text, "subtitle", ShoppingUtils.getProductItem(product, "subtitle"), 1024);
        share_text = stringReplaceWithSizeLimit(share_text, "description", ShoppingUtils.getProductItem(product, "description"), 2048);
        share_text = stringReplaceWithSizeLimit(share_text, "url", ShoppingUtils.getProductItem(product, "link"), 0);
        share_text = stringReplaceWithSizeLimit(share_text, "variant", ShoppingUtils.getProductVariantItem(product, variant, "description"), 0);

        // A variant's own price wins when it is present and non-empty, otherwise the product-level
        // price is used. Stock below follows the same rule, as in
        // WishlistManager.populateProductVariant.
        String priceOverride = ShoppingUtils.getProductVariantItem(product, variant, "price");
        String price = priceOverride != null && !priceOverride.isEmpty() ? priceOverride : null;
        if (price == null) {
            price = ShoppingUtils.getProductItem(product, "price");
        }
        share_text = stringReplaceWithSizeLimit(share_text, "price", price, 0);

        String stockOverride = ShoppingUtils.getProductVariantItem(product, variant, "stock");
        String stock = stockOverride != null && !stockOverride.isEmpty() ? stockOverride : null;
        if (stock == null) {
            stock = ShoppingUtils.getProductItem(product, "stock");
        }
        share_text = stringReplaceWithSizeLimit(share_text, "stock", stock, 0);

        return share_text;
    }

}
