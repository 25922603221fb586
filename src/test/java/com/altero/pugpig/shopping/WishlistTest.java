/*
 * Exercises WishlistManager's files in the KGWishlist folder under the caches: the index, the
 * product cache, the metadata and the copied images. It covers adds, removals, updates and a
 * clear, and reloads from a new manager on the same path. It then builds the wishlist screen,
 * binds its first row by hand and checks the price display, the link and the share chooser. The
 * chooser's intent goes to the one registered plain-text app and carries the product text and a
 * readable image stream. The second test builds a ShoppingSharing directly to check text
 * placeholders, truncation of a long description, a missing link and an image path that leaves its
 * folder.
 */
package com.altero.pugpig.shopping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sharing.ShoppingSharing;
import com.altero.pugpig.util.FileManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/**
 * The wishlist kept under the caches, its screen, and sharing a product from it.
 */
public class WishlistTest extends ProgramTest {
    /**
     * The red variant has an empty price and a stock of "0"; the blue variant has a price of 25
     * and no stock. The checks below show the empty price falling back to the product's 20 and the
     * missing stock falling back to 5.
     */
    static final String Product = "{\"title\":\"Scarf\",\"subtitle\":\"Wool\",\"description\":\"Warm\",\"link\":\"https://shop.example.com/scarf\","
            + "\"price\":\"20\",\"stock\":\"5\",\"images\":[\"scarf.png\"],"
            + "\"variants\":{\"red\":{\"description\":\"Red\",\"price\":\"\",\"stock\":\"0\"},\"blue\":{\"description\":\"Blue\",\"price\":\"25\"}}}";

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * An app that takes plain text.
     */
    private static void addShareTarget() {
        // Registers one activity with Robolectric's package manager that handles ACTION_SEND with
        // text/plain, so sharing finds exactly this one target.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.mail";
        target.activityInfo.name = "com.example.mail.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
    }

    @Test
    public void wishlistScreenAndSharing() throws Exception {
        // Product images are resolved against this folder's URL, passed as base, and copied from
        // it into the wishlist.
        File shop = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shop");
        shop.mkdirs();
        Files.write(new File(shop, "scarf.png").toPath(), new byte[] {1, 2, 3});
        URL base = shop.toURI().toURL();
        WishlistManager wishlist = WishlistManager.sharedManager();
        // The listener is a lambda, so its counter is kept in a one-element array.
        int[] changes = {0};
        wishlist.addOnChangeListener(() -> changes[0]++);
        File root = new File(FileManager.cachesDirectoryPath(), "KGWishlist");

        wishlist.addToWishlist("scarf", "red", new JSONObject(Product), base);
        // The second variant's JSON has a changed title, yet the cache still holds "Scarf", so the
        // product's first JSON is kept.
        wishlist.addToWishlist("scarf", "blue", new JSONObject(Product).put("title", "Changed"), base);
        // Each add fires the change listener once: two adds give 2.
        assertEquals(2, changes[0]);
        assertTrue(read(new File(root, "index.json")).contains("\"variant\":\"blue\""));
        assertTrue(read(new File(root, "cache.json")).contains("\"title\":\"Scarf\""));
        assertTrue(new File(root, "scarf/scarf.png").exists());
        assertTrue(logged("AppsFlyer", "event WishlistAdd"));
        // Variants are listed in the order they were added, so index 0 is red and index 1 is blue.
        ProductVariant red = wishlist.wishlist().get(0);
        assertEquals("20", red.price);
        assertEquals("0", red.stock);
        assertEquals("25", wishlist.wishlist().get(1).price);
        assertEquals("5", wishlist.wishlist().get(1).stock);

        // A product id that climbs out of the wishlist keeps its JSON but copies no image.
        wishlist.addToWishlist("../outside", "x", new JSONObject(Product), base);
        // "../outside" resolves to a sibling of KGWishlist, and no image is copied there.
        assertFalse(new File(root.getParentFile(), "outside/scarf.png").exists());
        // The entry is removed so that the screen below shows only the two scarf rows.
        wishlist.removeFromWishlist("../outside", "x");

        // The screen, started by its intent.
        WishlistViewController screen = Robolectric.buildActivity(WishlistViewController.class).setup().get();
        RecyclerView list = findView(screen.getWindow().getDecorView(), RecyclerView.class);
        // The row is created and bound by hand, so the check does not depend on the list having
        // been laid out.
        WishlistRecyclerViewHolder row = (WishlistRecyclerViewHolder) list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        TextView price = row.itemView.findViewById(R.id.price);
        assertEquals("20", price.getText().toString());
        // Red's stock is "0", and its price is shown struck through.
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Red", ((TextView) row.itemView.findViewById(R.id.variant)).getText().toString());
        row.itemView.findViewById(R.id.link).performClick();
        // The link opens the product's URL through an activity started on the application, which
        // Robolectric records.
        assertEquals(Uri.parse("https://shop.example.com/scarf"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

        addShareTarget();
        row.itemView.findViewById(R.id.share).performClick();
        // The chooser is started from the screen, and the real share intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", share.getPackage());
        assertEquals("Scarf", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The order is title, subtitle, variant description, price, a blank line, description, a
        // blank line and link.
        assertEquals("Scarf\nWool\nRed\n20\n\nWarm\n\nhttps://shop.example.com/scarf", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri must be readable through the content resolver and return the copied
        // image's bytes.
        try (InputStream in = screen.getContentResolver().openInputStream(image)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }

        // Deleting the last variant of a product drops its cache and images.
        row.itemView.findViewById(R.id.delete).performClick();
        // Deleting the red row leaves blue, so the product's image folder is kept.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(new File(root, "scarf/scarf.png").exists());
        // Removing blue, the last variant, deletes the product's folder and its cache entry.
        wishlist.removeFromWishlist("scarf", "blue");
        assertFalse(new File(root, "scarf").exists());
        assertFalse(read(new File(root, "cache.json")).contains("scarf"));

        wishlist.addToWishlist("scarf", "blue", new JSONObject(Product), base);
        // The update gives the scarf a new title and adds a RefreshURL entry. A new manager reads
        // the new title from disk, and RefreshURL is stored in the metadata rather than as a
        // product.
        wishlist.updateWishlist(new JSONObject().put("scarf", new JSONObject(Product).put("title", "Scarf 2")).put("RefreshURL", new JSONObject().put("url", "x")), base);
        assertEquals("Scarf 2", new WishlistManager(root.getPath()).wishlist().get(0).title);
        assertTrue(read(new File(root, "metadata.json")).contains("RefreshURL"));

        // A product without a variant is the same one after a restart.
        wishlist.addToWishlist("hat", null, new JSONObject(Product), base);
        // A manager built on the same path reads the wishlist from disk. At this point it holds
        // scarf/blue and hat with no variant, so adding hat again still leaves 2 items.
        WishlistManager restarted = new WishlistManager(root.getPath());
        restarted.addToWishlist("hat", null, new JSONObject(Product), base);
        assertEquals(2, restarted.wishlist().size());
        restarted.removeFromWishlist("hat", null);
        // Removing with a null variant finds the hat, which leaves 1 item.
        assertEquals(1, restarted.wishlist().size());
        // The original manager clears everything, and a new manager then finds the wishlist empty
        // on disk.
        wishlist.clearAll();
        assertTrue(new WishlistManager(root.getPath()).wishlist().isEmpty());
        assertTrue(logged("AppsFlyer", "event WishlistClear"));
    }

    @Test
    public void shareTextPlaceholdersNoLinkAndImagesOutsideTheFolder() throws Exception {
        StringBuilder longText = new StringBuilder();
        // The 3000-character description is cut so that its part of the text is 2048 characters,
        // the last of which is the ellipsis.
        for (int i = 0; i < 3000; i++) longText.append('x');
        // "../scarf.png" resolves against shop/p/ to a path outside that folder, so no image
        // stream is attached.
        JSONObject product = new JSONObject(Product).put("description", longText).put("images", new org.json.JSONArray().put("../scarf.png"));
        product.remove("link");
        ShoppingSharing sharing = new ShoppingSharing(product, "red", new File(RuntimeEnvironment.getApplication().getFilesDir(), "shop/p").toURI().toURL());
        // For red, %stock% becomes "0", and the unknown %missing% placeholder is left unchanged.
        sharing.setTextFormat("%description%|%stock%|%missing%");
        addShareTarget();
        // canShare depends on a target being registered, which addShareTarget has just done.
        assertTrue(sharing.canShare());
        List<Intent> intents = sharing.getIntents();
        String text = intents.get(0).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(2048 + "|0|%missing%".length(), text.length());
        assertTrue(text.endsWith("\u2026|0|%missing%"));
        assertNull(intents.get(0).getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
