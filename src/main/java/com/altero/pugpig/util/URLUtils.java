/*
 * Builds URLs from a string, a string and a base, a file path, or a URL with an added component,
 * giving null instead of throwing MalformedURLException.
 */
package com.altero.pugpig.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL helpers that give null for text that is no URL.
 */
public class URLUtils {
    public static URL URLWithString(String string) {
        try {
            return new URL(string);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static URL URLWithString(String string, URL base) {
        try {
            return new URL(base, string);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static URL fileURLWithPath(String path) {
        try {
            // A relative path is resolved against the working folder first.
            return new File(path).toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static URL URLByAppendingPathComponent(URL url, String component) {
        String base = url.toExternalForm();
        return URLWithString(base.endsWith("/") ? base + component : base + "/" + component);
    }
}
