package zendesk.core;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Zendesk SDK's core, which is not served and calls the support desk. It keeps its
 * settings and the identity by logging (tag Zendesk) each.
 */
public enum Zendesk {
    INSTANCE;

    public void init(Context context, String url, String appId, String clientId) {
        Log.i("Zendesk", "initialised for " + url + " app " + appId + " client " + clientId);
    }

    public void setIdentity(Identity identity) {
        Log.i("Zendesk", "identity " + identity);
    }
}
