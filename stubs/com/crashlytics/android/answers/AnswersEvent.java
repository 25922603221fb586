package com.crashlytics.android.answers;

import java.util.LinkedHashMap;

/**
 * Stand-in for Crashlytics Answers, which is not served: the attributes an event carries.
 */
public abstract class AnswersEvent {
    final LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();

    void put(String key, Object value) {
        attributes.put(key, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + attributes;
    }
}
