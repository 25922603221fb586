/*
 * Setters store method and success attributes.
 */
package com.crashlytics.android.answers;

/**
 * Stand-in (see Answers): a login.
 */
public class LoginEvent extends AnswersEvent {
    public LoginEvent putMethod(String method) {
        put("method", method);
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        put("success", success);
        return this;
    }
}
