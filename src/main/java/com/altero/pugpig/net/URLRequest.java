/*
 * Holds a URL and a header map for a request; headers are set by value and then field name, and
 * basic authorisation is stored as one such header.
 */
package com.altero.pugpig.net;

import android.util.Base64;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A GET request and the headers it carries.
 */
public class URLRequest {
    final URL url;
    final Dictionary headers = new Dictionary();

    public URLRequest(URL url) {
        this.url = url;
    }

    public void setValueForHTTPHeaderField(String value, String field) {
        headers.setObject(value, field);
    }

    public void setBasicAuthorisation(String user, String password) {
        // The user:password pair is UTF-8 encoded, then Base64 encoded with NO_WRAP, because a
        // line break inside the value would break the header.
        String token = Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        setValueForHTTPHeaderField("Basic " + token, "Authorization");
    }
}
