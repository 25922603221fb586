package com.altero.pugpig.net;

import java.net.URL;

public class URLResponse {
    public final URL url;
    public final int statusCode;

    URLResponse(URL url, int statusCode) {
        this.url = url;
        this.statusCode = statusCode;
    }
}
