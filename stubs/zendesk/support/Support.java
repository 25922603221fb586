package zendesk.support;

import android.util.Log;

import zendesk.core.Zendesk;

/**
 * Stand-in for the Zendesk Support SDK, which is not served (see zendesk.core.Zendesk).
 */
public enum Support {
    INSTANCE;

    private Zendesk zendesk;

    public void init(Zendesk zendesk) {
        this.zendesk = zendesk;
        Log.i("Zendesk", "support ready");
    }
}
