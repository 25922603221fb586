package zendesk.core;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Zendesk SDK's core, which is not served and calls the support desk. It keeps its
 * settings and the identity, and logs (tag Zendesk) each.
 */
public enum Zendesk {
    INSTANCE;

    private String url;
    private String appId;
    private String clientId;
    private Identity identity;

    public void init(Context context, String url, String appId, String clientId) {
        this.url = url;
        this.appId = appId;
        this.clientId = clientId;
        Log.i("Zendesk", "initialised for " + url + " app " + appId + " client " + clientId);
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
        Log.i("Zendesk", "identity " + identity);
    }

    public Identity getIdentity() {
        return identity;
    }
}
