package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for comScore's older API (see com.comscore.Configuration); logs the app context given.
 */
public class comScore {
    public static void setAppContext(Context context) {
        Log.i("comScore", "app context set for " + context.getPackageName());
    }
}
