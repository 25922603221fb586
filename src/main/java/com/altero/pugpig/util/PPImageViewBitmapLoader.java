/*
 * Decodes a file once to read its size, picks a power-of-two sample size, then decodes it again
 * and caches the bitmap by path.
 */
package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.altero.pugpig.ui.Size;

import java.net.URL;

/**
 * Loads local images into image views, keeping the decoded bitmaps in memory for the next bind.
 * A positive size scales the image down to about that size.
 */
public class PPImageViewBitmapLoader {
    /**
     * By default the cache counts entries, so it holds up to 32 bitmaps before evicting the least
     * recently used one.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(32);

    public void loadImageViewFromMemoryCache(ImageView imageView, URL url, Size size) {
        // The key is the file path alone, so a later call with another size reuses the bitmap
        // decoded first.
        String key = url.getPath();
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(key, options);
            options.inSampleSize = 1;
            // Doubles the sample size while the halved image still covers the size: 1000x800 for
            // 200x150 gives 4, decoding about 250x200.
            while (size.width > 0 && size.height > 0 && options.outWidth / (options.inSampleSize * 2) >= size.width
                    && options.outHeight / (options.inSampleSize * 2) >= size.height) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(key, options);
            // An unreadable file leaves the view's current image in place.
            if (bitmap == null) {
                PPLog.Log("PPImageViewBitmapLoader: cannot decode %s", key);
                return;
            }
            cache.put(key, bitmap);
        }
        imageView.setImageBitmap(bitmap);
    }
}
