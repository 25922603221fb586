package c.c.a.e.f;

import android.content.Context;

import com.google.android.gms.security.ProviderInstaller;

/**
 * Stand-in for Play services' security provider installer under its obfuscated name; hands on to
 * the real ProviderInstaller.
 */
public class a_2 {
    public static void a(Context context) throws Exception {
        ProviderInstaller.installIfNeeded(context);
    }
}
