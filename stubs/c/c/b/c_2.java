package c.c.b;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Stand-in for Firebase's app object under its obfuscated name; hands on to the FirebaseApp
 * stand-in.
 */
public class c_2 {
    public static FirebaseApp h() {
        return FirebaseApp.getInstance();
    }

    public static FirebaseApp m(Context context) {
        return FirebaseApp.initializeApp(context);
    }
}
