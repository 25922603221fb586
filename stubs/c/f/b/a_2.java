package c.f.b;

/**
 * Stand-in for the Zendesk SDK's logger under its obfuscated name: it says whether it logs.
 */
public class a_2 {
    public static void j(boolean loggable) {
        android.util.Log.i("Zendesk", "logging " + (loggable ? "on" : "off"));
    }
}
