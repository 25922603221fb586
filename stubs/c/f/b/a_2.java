package c.f.b;

/**
 * Stand-in for the Zendesk SDK's logger under its obfuscated name: whether it logs.
 */
public class a_2 {
    private static boolean loggable;

    public static void j(boolean loggable) {
        a_2.loggable = loggable;
    }
}
