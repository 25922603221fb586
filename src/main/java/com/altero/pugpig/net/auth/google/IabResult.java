package com.altero.pugpig.net.auth.google;

/**
 * The outcome of a store operation: the request it answers (0 outside purchases), the store's
 * response code (0 is success, negative codes are the helper's own) and a message.
 */
public class IabResult {
    private final int requestCode;
    private final int response;
    private final String message;

    public IabResult(int requestCode, int response, String message) {
        this.requestCode = requestCode;
        this.response = response;
        this.message = message;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
