/*
 * Receives a finished fetch: its response, its data or its error.
 */
package com.altero.pugpig.net;

public interface AsynchronousDownloadCompletionHandler {
    void run(URLResponse response, byte[] data, Exception error);
}
