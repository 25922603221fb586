package com.altero.pugpig.net.auth;

/**
 * Codes: -1 failed, -2 store or server unavailable, -3 cancelled by the user, -4 subscription
 * expired, -5 item unavailable. The program shows only the message.
 */
public class AuthError {
    private final String message;

    public AuthError(int code) {
        this(code, null, null, false);
    }

    public AuthError(int code, String message, Object underlyingError, boolean showError) {
        this.message = message;
    }

    public String message() {
        return message;
    }
}
