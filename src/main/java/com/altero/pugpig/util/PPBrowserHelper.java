/*
 * Opens a URL in whichever app views it; NEW_TASK is required because the application context is
 * not an activity.
 */
package com.altero.pugpig.util;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;

import java.net.URL;

public class PPBrowserHelper {
    public static void openURL(URL url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Application.context().startActivity(intent);
    }
}
