/*
 * Shows the shared WishlistManager's list in a RecyclerView under a toolbar. The adapter reads the
 * manager's wishlist on every count and bind instead of keeping a copy. It therefore stays current
 * only because the change listener registered in init calls notifyDataSetChanged. A row's delete
 * action removes its item from the manager, which then fires that listener.
 */
package com.altero.pugpig.shopping;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.RunnableWith;

/**
 * The wishlist: a row for each product variant on it, kept up to date with the wishlist. Started by
 * its intent.
 */
public class WishlistViewController extends AppCompatViewController implements PPToolbarDelegate {
    /**
     * One loader is shared by every row holder.
     */
    private final PPImageViewBitmapLoader bitmapLoader = new PPImageViewBitmapLoader();
    private RecyclerView list;
    private Runnable onChange;

    @Override
    public void init() {
        super.init();
        list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        PPToolbar.setContentView(this, getString(R.string.pugpig_title_wishlist), this, list);

        // Handed to each row holder. The list is redrawn only through the change listener, not
        // here.
        final RunnableWith<ProductVariant> onDelete = new RunnableWith<ProductVariant>() {
            @Override
            public void run(ProductVariant item) {
                WishlistManager.sharedManager().removeFromWishlist(item.productID, item.variant);
            }
        };
        list.setAdapter(new RecyclerView.Adapter<WishlistRecyclerViewHolder>() {
            @Override
            public WishlistRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new WishlistRecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wishlist_row, parent, false), bitmapLoader, onDelete);
            }

            @Override
            public void onBindViewHolder(WishlistRecyclerViewHolder holder, int position) {
                holder.bindData(WishlistManager.sharedManager().wishlist().get(position), position);
            }

            @Override
            public int getItemCount() {
                return WishlistManager.sharedManager().wishlist().size();
            }
        });
        // The manager returns the listener object to keep, and onDestroy needs that same object to
        // unregister it.
        onChange = WishlistManager.sharedManager().addOnChangeListener(new Runnable() {
            @Override
            public void run() {
                list.getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Without this, the manager would keep calling into the list of a destroyed screen.
        WishlistManager.sharedManager().removeOnChangeListener(onChange);
        super.onDestroy();
    }
}
