package com.crashlytics.android.answers;

/**
 * Stand-in (see Answers): a search.
 */
public class SearchEvent extends AnswersEvent {
    public SearchEvent putQuery(String query) {
        put("query", query);
        return this;
    }
}
