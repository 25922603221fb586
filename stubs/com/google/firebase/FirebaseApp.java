package com.google.firebase;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Firebase's app object: the real one calls Google's servers from start-up, which
 * this machine may not reach. It only keeps whether it was initialised.
 */
public class FirebaseApp {
    private static FirebaseApp instance;

    public static FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return instance;
    }

    public static FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
            Log.i("FirebaseApp", "initialised for " + context.getPackageName());
        }
        return instance;
    }
}
