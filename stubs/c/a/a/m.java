package c.a.a;

import android.app.Activity;
import android.content.Context;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

/**
 * Stand-in for Adobe Mobile's Config under its obfuscated name; hands on to the real
 * com.adobe.mobile.Config.
 */
public class m {
    public static void a() {
        Config.collectLifecycleData();
    }

    public static void b(Activity activity) {
        Config.collectLifecycleData(activity);
    }

    public static void c() {
        Config.pauseCollectingLifecycleData();
    }

    public static void e(Context context) {
        Config.setContext(context);
    }

    public static void g(boolean debugLogging) {
        Config.setDebugLogging(debugLogging);
    }

    public static void h(MobilePrivacyStatus status) {
        Config.setPrivacyStatus(status);
    }
}
