package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for Crashlytics Answers, which is not served: it logs (tag Answers) each event it
 * receives with its attributes.
 */
public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    private void log(AnswersEvent event) {
        Log.i("Answers", event.toString());
    }

    public void logContentView(ContentViewEvent event) {
        log(event);
    }

    public void logCustom(CustomEvent event) {
        log(event);
    }

    public void logLogin(LoginEvent event) {
        log(event);
    }

    public void logPurchase(PurchaseEvent event) {
        log(event);
    }

    public void logSearch(SearchEvent event) {
        log(event);
    }
}
