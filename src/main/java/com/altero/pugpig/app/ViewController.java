package com.altero.pugpig.app;

import android.content.Intent;

/**
 * A screen that can start another for a result and hand that result on.
 */
public interface ViewController {
    interface IntentCompletionHandler {
        void run(int resultCode, Intent intent);
    }

    void startActivityForResult(Intent intent, int requestCode, IntentCompletionHandler handler);
}
