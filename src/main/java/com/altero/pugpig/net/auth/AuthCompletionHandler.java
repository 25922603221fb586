package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * Receives either credentials (user, password and headers) or an error.
 */
public interface AuthCompletionHandler {
    void run(String productIdentifier, String username, String password, Dictionary headers, AuthError error);
}
