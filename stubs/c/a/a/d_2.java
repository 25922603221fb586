package c.a.a;

import com.adobe.mobile.Analytics;

import java.util.Map;

/**
 * Stand-in for Adobe Mobile's Analytics under its obfuscated name; hands on to the real
 * com.adobe.mobile.Analytics (a = trackAction, b = trackState).
 */
public class d_2 {
    public static void a(String action, Map<String, Object> contextData) {
        Analytics.trackAction(action, contextData);
    }

    public static void b(String state, Map<String, Object> contextData) {
        Analytics.trackState(state, contextData);
    }
}
