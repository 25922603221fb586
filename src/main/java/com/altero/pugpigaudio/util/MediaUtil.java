/*
 * Converts audio fields into a playable MediaBrowserCompat item by way of a
 * MediaDescriptionCompat.
 */
package com.altero.pugpigaudio.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

public class MediaUtil {
    public static MediaBrowserCompat.MediaItem buildItem(String audioId, Uri sourceUri, Uri imageUri, Bitmap image, CharSequence title, CharSequence subtitle, long duration) {
        Bundle extras = new Bundle();
        // Duration has no field in the description, so it goes into the extras and is passed
        // unchanged, for example -1 for an AudioItem with no known duration.
        extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);

        MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();
        descriptionBuilder.setMediaId(audioId);
        descriptionBuilder.setMediaUri(sourceUri);
        descriptionBuilder.setIconUri(imageUri);
        descriptionBuilder.setIconBitmap(image);
        descriptionBuilder.setTitle(title);
        descriptionBuilder.setSubtitle(subtitle);
        descriptionBuilder.setExtras(extras);
        MediaDescriptionCompat description = descriptionBuilder.build();

        // FLAG_PLAYABLE alone marks the item as playable but not browsable.
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }
}
