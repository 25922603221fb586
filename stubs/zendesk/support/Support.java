package zendesk.support;

import android.util.Log;

import zendesk.core.Zendesk;

/**
 * Stand-in for the Zendesk Support SDK, which is not served (see zendesk.core.Zendesk).
 */
public enum Support {
    INSTANCE;

    public void init(Zendesk zendesk) {
        Log.i("Zendesk", "support ready");
    }
}
