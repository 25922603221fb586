/*
 * Asks the system connectivity service, through the application context, whether an active network
 * exists and is connected.
 */
package com.altero.pugpig.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;

public class NetworkReachability {
    public static boolean isNetworkReachable() {
        ConnectivityManager manager = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A null active network counts as unreachable.
        return network != null && network.isConnected();
    }
}
