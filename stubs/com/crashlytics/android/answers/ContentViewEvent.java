/*
 * Setters store values under fixed keys, returning this.
 */
package com.crashlytics.android.answers;

/**
 * Stand-in (see Answers): a content view.
 */
public class ContentViewEvent extends AnswersEvent {
    public ContentViewEvent putContentId(String id) {
        put("contentId", id);
        return this;
    }

    public ContentViewEvent putContentName(String name) {
        put("contentName", name);
        return this;
    }

    public ContentViewEvent putContentType(String type) {
        put("contentType", type);
        return this;
    }
}
