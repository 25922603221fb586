package com.crashlytics.android.answers;

/**
 * Stand-in (see Answers): an event named by the app.
 */
public class CustomEvent extends AnswersEvent {
    public CustomEvent(String name) {
        put("name", name);
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        put(key, value);
        return this;
    }
}
