package com.altero.pugpigaudio.service;

import android.graphics.Bitmap;

/**
 * What the player's notifications show: their channels, the image when a track has none, and the
 * small icon.
 */
public interface ServiceNotificationDelegate {
    String getAudioPlayerChannelName();

    String getDownloaderChannelName();

    Bitmap getFallbackImage();

    int getSmallIcon();
}
