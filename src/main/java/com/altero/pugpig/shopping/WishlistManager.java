/*
 * Keeps a persistent wishlist of product variants. An in-memory list mirrors index.json, an array
 * of product and variant ID pairs. cache.json holds each product's JSON keyed by product ID, and a
 * folder per product under the save root holds copies of its images. Adding the first variant of a
 * product caches its JSON and images, and removing the last one deletes them. Changes that
 * complete run the registered listeners, and add, remove and clear also report to analytics.
 * sharedManager lazily creates one instance rooted in the caches directory.
 */
package com.altero.pugpig.shopping;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPJSONUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WishlistManager {
    private static WishlistManager sharedInstance = null;

    private final ArrayList<ProductVariant> wishlistItems = new ArrayList<>();
    private final ArrayList<Runnable> onChangeDelegates = new ArrayList<>();
    private String saveRootFolder;
    private URL indexFile;
    private URL cacheFile;
    private URL metaDataFile;

    public static WishlistManager sharedManager() {
        if (sharedInstance == null) {
            sharedInstance = new WishlistManager(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGWishlist"));
        }
        return sharedInstance;
    }

    /**
     * Creates the save root if it is missing and loads straight away. Listeners added after
     * construction therefore miss the notification from the initial load.
     */
    public WishlistManager(String saveRootFolder) {
        this.saveRootFolder = saveRootFolder;
        if (!FileManager.isDirectoryAtPath(this.saveRootFolder)) {
            FileManager.createDirectoryAtPath(this.saveRootFolder, true);
        }

        indexFile = URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(this.saveRootFolder, "index.json"));
        cacheFile = URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(this.saveRootFolder, "cache.json"));
        metaDataFile = URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(this.saveRootFolder, "metadata.json"));

        loadWishlist();
    }

    /**
     * Entries with an empty product ID are skipped. A product missing from the cache makes
     * getJSONObject throw, so that entry is logged and skipped, and the list holds only variants
     * with cached data.
     */
    private void loadWishlist() {
        wishlistItems.clear();

        final JSONArray index = loadProductsIndex();
        final JSONObject cache = loadProductsCache();

        for (int i = 0; i < index.length(); i++) {
            try {

                final JSONObject item = index.getJSONObject(i);
                final ProductVariant variant = new ProductVariant(item.optString("product"), item.optString("variant"));
                if (variant.productID == null || variant.productID.isEmpty()) {
                    continue;
                }

                final JSONObject product = cache.getJSONObject(variant.productID);

                if (product == null) {
                    continue;
                }

                populateProductVariant(variant, product);

                wishlistItems.add(variant);
            } catch (Exception e) {
                PPLog.Log("Wishlist items deserialise item (%s) error: %s", i, e.getMessage());
            }
        }

        notifyOnChangeDelegates();
    }

    /**
     * Returns an empty array when the file is missing or can't be parsed. Callers never get null,
     * and a damaged index reads as an empty wishlist.
     */
    @NonNull
    public JSONArray loadProductsIndex() {
        try {
            String all = StringUtils.stringWithContentsOfURL(indexFile);
            return new JSONArray(all);
        } catch (Exception e) {
            PPLog.Log("Wishlist failed to load products index");
        }
        return new JSONArray();
    }

    private void saveProductsIndex(JSONArray index) {
        DataUtils.writeToURL(StringUtils.stringDataUsingEncoding(index.toString(), "UTF-8"), indexFile);
    }

    /**
     * Same fallback as the index: an empty object when the cache file can't be read or parsed.
     */
    @NonNull
    private JSONObject loadProductsCache() {
        try {
            String all = StringUtils.stringWithContentsOfURL(cacheFile);
            return new JSONObject(all);
        } catch (Exception e) {
            PPLog.Log("Wishlist failed to loadProductsCache");
        }
        return new JSONObject();
    }

    private void saveProductsCache(JSONObject cache) {
        DataUtils.writeToURL(StringUtils.stringDataUsingEncoding(cache.toString(), "UTF-8"), cacheFile);
    }

    public JSONObject metaData() {
        try {
            String all = StringUtils.stringWithContentsOfURL(metaDataFile);
            return new JSONObject(all);
        } catch (Exception e) {
            PPLog.Log("Wishlist failed to metaData");
        }
        return new JSONObject();
    }

    /**
     * Keeps only RefreshURL, Comments and ProductEmail, and each only when it is a JSON object.
     * putOpt ignores null values, so missing or non-object entries are left out.
     */
    private void saveMetaData(JSONObject fullMetaData) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("RefreshURL", fullMetaData.optJSONObject("RefreshURL"));
            data.putOpt("Comments", fullMetaData.optJSONObject("Comments"));
            data.putOpt("ProductEmail", fullMetaData.optJSONObject("ProductEmail"));
        } catch (Exception e) {
            PPLog.Log("Wishlist failed to saveMetaData");
        }

        DataUtils.writeToURL(StringUtils.stringDataUsingEncoding(data.toString(), "UTF-8"), metaDataFile);
    }

    /**
     * Display fields are filled from the passed product before the duplicate check. A duplicate
     * returns without writing anything or notifying listeners.
     */
    public void addToWishlist(String itemId, String variantId, JSONObject product, URL baseURL) {
        if (itemId == null)
            return;

        boolean productExists = false;
        final ProductVariant variant = new ProductVariant();
        variant.productID = itemId;
        variant.variant = variantId;

        populateProductVariant(variant, product);

        // Check if this product variant is already in the list.
        for (ProductVariant wishlistItem : wishlistItems) {
            if (wishlistItem.equals(variant)) {
                // It's already in the list, we'll assume it's up to date and move on.
                return;
            }

            // Another variant of this product already has its JSON cached and its images copied,
            // so the cache step below is skipped.
            if (variant.productID.equals(wishlistItem.productID)) {
                productExists = true;
            }
        }

        // Looks like this variant is new - add to wishlist
        try {

            final JSONObject entry = new JSONObject();
            entry.put("product", variant.productID);
            entry.put("variant", variant.variant);

            // The index is re-read from disk and appended to, not rebuilt from wishlistItems.
            final JSONArray index = loadProductsIndex();
            index.put(entry);
            saveProductsIndex(index);

            if (!productExists) {
                final JSONObject cache = loadProductsCache();
                updateProductCacheContents(cache, variant.productID, product, baseURL);
                saveProductsCache(cache);
            }

            wishlistItems.add(variant);
        } catch (Exception e) {
            PPLog.Log("Wishlist items deserialise error: %s", e.getMessage());
        }

        notifyOnChangeDelegates();

        KGAnalyticsManager.sharedInstance().trackWishlistAdd(variant.toString());
    }

    public void removeFromWishlist(String itemId, String variantId) {
        if (!inWishlist(itemId, variantId)) {
            return;
        }

        final ProductVariant variant = new ProductVariant(itemId, variantId);
        wishlistItems.remove(variant);

        // remove from index...
        try {

            // Reads the index file directly. A missing or unparsable file throws, and the method
            // returns after logging, without touching the cache, the folders or the listeners.
            final JSONArray wishlist = new JSONArray(StringUtils.stringWithContentsOfURL(indexFile));
            for (int i = 0; i < wishlist.length(); i++) {
                final JSONObject item = wishlist.getJSONObject(i);
                final ProductVariant itemVariant = new ProductVariant(item.optString("product"), item.optString("variant"));
                if (itemVariant.equals(variant)) {
                    PPJSONUtils.removeArrayItem(wishlist, i);
                }
            }
            DataUtils.writeToURL(StringUtils.stringDataUsingEncoding(wishlist.toString(), "UTF-8"), indexFile);
        } catch (Exception e) {
            PPLog.Log("Wishlist items deserialise error: %s", e.getMessage());
            return;
        }

        // remove any unreferenced cached product strings and files...
        boolean removeCacheData = true;

        // Cached JSON and images are shared by all variants of a product. They stay while any
        // remaining item has the same product ID; for example, removing p1/red while p1/blue
        // remains keeps p1's cache entry and folder.
        for (ProductVariant v : wishlistItems) {
            if (variant.productID.equals(v.productID)) {
                removeCacheData = false;
                break;
            }
        }

        if (removeCacheData) {
            try {
                JSONObject cache = loadProductsCache();
                cache.remove(variant.productID);
                saveProductsCache(cache);
            } catch (Exception e) {
                PPLog.Log("Wishlist items deserialise error: %s", e.getMessage());
                return;
            }

            // The containment check keeps a product ID such as '../x' from deleting anything
            // outside the save root.
            final String productPath = wishlistBasePath(variant.productID);
            if (isWithinFolder(saveRootFolder, productPath)) {
                FileManager.removeItemAtPath(productPath);
            }
        }

        notifyOnChangeDelegates();

        KGAnalyticsManager.sharedInstance().trackWishlistRemove(variant.toString());
    }

    private boolean inWishlist(String itemId, String variantId) {
        final int index = wishlistItemIndex(new ProductVariant(itemId, variantId));

        return (index >= 0);
    }

    /**
     * Refreshes cached JSON and images only for products already on the wishlist. A wishlisted
     * product absent from products makes getJSONObject throw, and it is logged and left as it was.
     */
    public void updateWishlist(JSONObject products, URL baseURL) {
        final JSONObject cache = loadProductsCache();

        for (ProductVariant item : wishlistItems) {
            try {
                final JSONObject product = products.getJSONObject(item.productID);
                if (product != null) {
                    updateProductCacheContents(cache, item.productID, product, baseURL);
                }
            } catch (Exception e) {
                PPLog.Log("Wishlist failed to loadProductsCache");
            }
        }

        saveMetaData(products);
        saveProductsCache(cache);

        notifyOnChangeDelegates();
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter the manager's state.
     */
    public ArrayList<ProductVariant> wishlist() {
        return wishlistItems;
    }

    /**
     * Reads the cache file on every call and returns null when the product isn't cached.
     */
    public JSONObject productJSON(String productID) {
        try {
            return loadProductsCache().getJSONObject(productID);
        } catch (Exception e) {
            PPLog.Log("Wishlist could not load product JSON %s (%s)", productID, e.getMessage());
        }
        return null;
    }

    /**
     * Points at the product's image folder, so relative image paths in the cached JSON resolve to
     * the copied files.
     */
    public URL documentBaseURL(String itemID) {
        return URLUtils.fileURLWithPath(wishlistBasePath(itemID));
    }

    public void clearAll() {
        // capture the items before they are cleared so they can be reported
        final String clearedItems = TextUtils.join(", ", wishlist());

        if (FileManager.isDirectoryAtPath(saveRootFolder)) {
            FileManager.removeItemAtPath(saveRootFolder);
        }

        wishlistItems.clear();
        saveProductsIndex(new JSONArray());
        saveProductsCache(new JSONObject());

        FileManager.createDirectoryAtPath(saveRootFolder, true);

        notifyOnChangeDelegates();

        KGAnalyticsManager.sharedInstance().trackWishlistClear(clearedItems);
    }

    public Runnable addOnChangeListener(Runnable onChange) {
        onChangeDelegates.add(onChange);
        return onChange;
    }

    public void removeOnChangeListener(Runnable onChange) {
        onChangeDelegates.remove(onChange);
    }

    /**
     * Runs the listeners in registration order on the calling thread.
     */
    private void notifyOnChangeDelegates() {
        for (Runnable run : onChangeDelegates) {
            run.run();
        }
    }

    // Private

    @NonNull
    private String wishlistBasePath(@NonNull String productId) {
        return StringUtils.stringByAppendingPathComponent(saveRootFolder, productId);
    }

    /**
     * The same canonical-path containment check as in ShoppingSharing. The trailing separator
     * keeps /root/p10 from passing as inside /root/p1.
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
     * Variant-level price and stock replace the product values unless they are null or empty. The
     * first image becomes a local path: product p1 with images[0] 'img/a.jpg' gives
     * <saveRoot>/p1/img/a.jpg, which is where updateProductCacheContents copies it.
     */
    private void populateProductVariant(ProductVariant variant, JSONObject product) {
        variant.title = ShoppingUtils.getProductItem(product, "title");
        variant.subtitle = ShoppingUtils.getProductItem(product, "subtitle");
        variant.description = ShoppingUtils.getProductItem(product, "description");
        variant.link = ShoppingUtils.getProductItem(product, "link");

        variant.variantDescription = ShoppingUtils.getProductVariantItem(product, variant.variant, "description");

        variant.price = ShoppingUtils.getProductVariantItem(product, variant.variant, "price");
        if (variant.price == null || variant.price.isEmpty()) {
            variant.price = ShoppingUtils.getProductItem(product, "price");
        }
        variant.stock = ShoppingUtils.getProductVariantItem(product, variant.variant, "stock");
        if (variant.stock == null || variant.stock.isEmpty()) {
            variant.stock = ShoppingUtils.getProductItem(product, "stock");
        }

        variant.image = ShoppingUtils.getProductArrayItem(product, "images", 0);
        if (variant.image != null) {
            variant.image = StringUtils.stringByAppendingPathComponent(wishlistBasePath(variant.productID), variant.image);
        }
    }

    private ProductVariant wishlistItem(int index) {
        if (index >= 0 && index < wishlistItems.size()) {
            return wishlistItems.get(index);
        }
        return null;
    }

    /**
     * Linear search using ProductVariant.equals; returns -1 when the item is absent.
     */
    private int wishlistItemIndex(ProductVariant item) {
        for (int i = 0; i < wishlistItems.size(); i++) {
            ProductVariant nextItem = wishlistItem(i);
            if (nextItem != null && nextItem.equals(item)) {
                return i;
            }
        }
        return -1;
    }

    private void updateProductCacheContents(JSONObject products, String productID, JSONObject product, URL baseURL) {
        try {
            // The product JSON is stored before the folder check, so it is cached even when a bad
            // ID stops the image copy.
            products.put(productID, product);

            final String productPath = wishlistBasePath(productID);
            if (!isWithinFolder(saveRootFolder, productPath)) {
                PPLog.Log("Wishlist product id outside save folder: %s", productID);
                return;
            }
            URL saveBaseURL = URLUtils.fileURLWithPath(productPath);

            // copy images
            JSONArray images = product.getJSONArray("images");
            if (images != null) {
                for (int i = 0; i < images.length(); i++) {
                    String image = images.getString(i);
                    // Each image keeps its relative path and is copied from under baseURL to the
                    // same path under the product folder. A path that resolves outside that
                    // folder, such as '../a.jpg', is skipped.
                    URL sourceURL = URLUtils.URLByAppendingPathComponent(baseURL, image);
                    URL targetURL = URLUtils.URLByAppendingPathComponent(saveBaseURL, image);
                    if (!isWithinFolder(productPath, targetURL.getPath())) {
                        PPLog.Log("Wishlist image path outside product folder: %s", image);
                        continue;
                    }

                    // ensure destination file is ready to be written to
                    FileManager.createDirectoryAtPath(StringUtils.stringByDeletingLastPathComponent(targetURL.getPath()), true);

                    FileManager.copyItemAtURL(sourceURL, targetURL);
                }
            }
        } catch (Exception e) {
            PPLog.Log("Wishlist items deserialise error: %s", e.getMessage());
        }
    }
}
