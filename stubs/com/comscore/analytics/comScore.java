package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for comScore's older API (see com.comscore.Configuration); keeps the app context.
 */
public class comScore {
    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
        Log.i("comScore", "app context set for " + context.getPackageName());
    }
}
