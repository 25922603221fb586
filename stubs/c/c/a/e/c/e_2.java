package c.c.a.e.c;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Stand-in for Play services' availability check under its obfuscated name; hands on to the real
 * GoogleApiAvailability.
 */
public class e_2 {
    private static final e_2 instance = new e_2();

    public static e_2 o() {
        return instance;
    }

    public int g(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
