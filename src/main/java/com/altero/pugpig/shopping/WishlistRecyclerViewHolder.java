/*
 * Shows one wishlist entry in a RecyclerView row and wires its link, delete and share buttons. The
 * constructor looks up and themes the views once. bindData then stores the current ProductVariant,
 * which the click handlers read, and fills or hides each view. Delete hands the variant to the
 * caller's callback. Share fetches the product's cached JSON and local base folder from the shared
 * WishlistManager.
 */
package com.altero.pugpig.shopping;

import android.graphics.Paint;
import android.graphics.Typeface;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTextView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class WishlistRecyclerViewHolder extends RecyclerView.ViewHolder {
    
    private final PPTextView title;
    private final PPTextView variant;
    private final PPTextView price;
    private final PPTextView description;
    private final ImageView image;
    private final Size imageSize;
    private final ImageView link;
    private final ImageView delete;
    private final ImageView share;

    private PPImageViewBitmapLoader bitmapLoader;
    private final RunnableWith<ProductVariant> onDelete;

    /**
     * Set by bindData. The click handlers ignore taps until the row has been bound.
     */
    private ProductVariant productVariant = null;

    /**
     * The price view's original paint flags, shared by all holders. A value of 0 means they have
     * not been captured yet, so the first holder built records them.
     */
    private static int defaultTextFlags = 0x00;

    public WishlistRecyclerViewHolder(View itemView, PPImageViewBitmapLoader bitmapLoader, RunnableWith<ProductVariant> onDelete){
        super(itemView);
        this.bitmapLoader = bitmapLoader;
        this.onDelete = onDelete;

        if (defaultTextFlags == 0x00) {
            defaultTextFlags = ((TextView) itemView.findViewById(R.id.price)).getPaintFlags();
        }

        title = (PPTextView) itemView.findViewById(R.id.title);
        PPTheme.styleTextView(title, "Wishlist.Products.List.Title.", Typeface.NORMAL, 20f);

        variant = (PPTextView) itemView.findViewById(R.id.variant);
        PPTheme.styleTextView(variant, "Wishlist.Products.List.Subtitle.", Typeface.NORMAL, 14f);

        price = (PPTextView) itemView.findViewById(R.id.price);
        PPTheme.styleTextView(price, "Wishlist.Products.List.Price.", Typeface.BOLD, 18f);

        description = (PPTextView) itemView.findViewById(R.id.description);
        PPTheme.styleTextView(description, "Wishlist.Products.List.Description.", Typeface.NORMAL, 14f);

        image = (ImageView)itemView.findViewById(R.id.image);
        // Taken from the layout parameters once and passed to the bitmap loader on each bind.
        imageSize = new Size(image.getLayoutParams().width, image.getLayoutParams().height);

        link = (ImageView) itemView.findViewById(R.id.link);
        PPTheme.styleImageView(link, "Wishlist.Products.List.Icon");
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productVariant != null && productVariant.link != null && !productVariant.link.isEmpty()) {
                    try {
                        // A malformed link makes the URL constructor throw, and the tap is then
                        // logged and ignored.
                        PPBrowserHelper.openURL(new URL(productVariant.link));
                    } catch (Exception e) {
                        PPLog.Log("Wishlist unable to open link %s (%s)", productVariant.link, e.getMessage());
                    }
                }
            }
        });

        delete = (ImageView) itemView.findViewById(R.id.delete);
        PPTheme.styleImageView(delete, "Wishlist.Products.List.Icon");
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productVariant != null) {
                    onDelete.run(productVariant);
                }
            }
        });

        share = (ImageView) itemView.findViewById(R.id.share);
        PPTheme.styleImageView(share, "Wishlist.Products.List.Icon");
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (productVariant != null) {
                    KGAnalyticsManager.sharedInstance().trackWishlistShare(productVariant.toString());
                    // The product's wishlist folder is the base URL, so relative image paths point
                    // at the copies made when the item was added.
                    ShoppingUtils.shareProduct(productVariant.productID, productVariant.variant, WishlistManager.sharedManager().productJSON(productVariant.productID), WishlistManager.sharedManager().documentBaseURL(productVariant.productID));
                }
            }
        });
    }

    /**
     * Every view is either set or hidden, and the strike flag is always reset. A recycled holder
     * therefore shows nothing left over from its previous entry.
     */
    public void bindData(ProductVariant entry, int position) {
        this.productVariant = entry;

        bindView(this.image, entry.image);
        if (entry.image != null && !entry.image.isEmpty()) {
            bitmapLoader.loadImageViewFromMemoryCache(image, URLUtils.fileURLWithPath(entry.image), this.imageSize);
        }
        bindView(title, entry.title);
        bindView(variant, entry.variantDescription);
        bindView(price, entry.price);
        bindView(description, entry.description);
        bindView(link, entry.link);

        // out of stock prices are struck through
        if ("0".equals(entry.stock)) {
            // Only the exact string "0" counts as out of stock. Null or any other value restores
            // the captured flags.
            price.setPaintFlags(defaultTextFlags | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            price.setPaintFlags(defaultTextFlags);
        }
    }

    /**
     * Null or empty content hides the view with GONE, so it takes no space in the layout.
     * Otherwise the view is shown, and only TextViews receive the text; for the link icon the
     * string controls visibility only.
     */
    private void bindView(View v, String content) {

        if (content == null || content.isEmpty()) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);

            if (v instanceof TextView) {
                ((TextView)v).setText(content);
            }
        }
    }
}
