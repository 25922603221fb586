package com.altero.pugpig.net.auth;

/**
 * Codes: -1 failed, -2 store or server unavailable, -3 cancelled by the user, -4 subscription
 * expired, -5 item unavailable.
 */
public class AuthError {
    private final int code;
    private final String message;
    private final boolean hidden;

    public AuthError(int code) {
        this(code, null, null, false);
    }

    /**
     * A hidden error, such as the user cancelling, needs no message shown.
     */
    public AuthError(int code, String message, Object underlyingError, boolean hidden) {
        this.code = code;
        this.message = message;
        this.hidden = hidden;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public boolean isHidden() {
        return hidden;
    }
}
