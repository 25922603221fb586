/*
 * Each instance starts its fetch when constructed; the caller keeps no reference and learns the
 * outcome only through the handler. Work runs on a shared pool, and the whole body is read into
 * memory before the handler runs.
 */
package com.altero.pugpig.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Fetches a request on a background thread as soon as it is created, and hands the response, the
 * data and any error to its handler on the main looper. A status of 400 or more is an error.
 * TLSSecurity checks the security provider before the first download; HTTPS connections use its
 * socket factory and hostname verifier when it has them.
 */
public class AsynchronousDownloader {
    /**
     * At most four fetches run at once; later ones wait in the pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AsynchronousDownloader(final URLRequest request, final AsynchronousDownloadCompletionHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                URLResponse response = null;
                byte[] data = null;
                Exception error = null;
                try {
                    // Asked for on each request, so the current settings apply to every
                    // connection.
                    SSLSocketFactory factory = TLSSecurity.sharedManager().getSSLSocketFactory();
                    HostnameVerifier verifier = TLSSecurity.sharedManager().getHostnameVerifier();
                    URLConnection connection = request.url.openConnection();
                    if (connection instanceof HttpsURLConnection) {
                        if (factory != null) ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
                        if (verifier != null) ((HttpsURLConnection) connection).setHostnameVerifier(verifier);
                    }
                    // Milliseconds: 15 seconds to connect, 30 seconds for each read.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    // Each header value is sent as its toString().
                    for (Map.Entry<String, Object> header : request.headers.map().entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue().toString());
                    }
                    // Connections that are not HTTP, such as file URLs, have no status and count
                    // as 200.
                    int status = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : 200;
                    // The response is null only when the connection failed before a status was
                    // obtained.
                    response = new URLResponse();
                    if (status >= 400) {
                        // The error body is not read, so data stays null alongside the error.
                        error = new IOException("HTTP " + status + " for " + request.url);
                    } else {
                        data = read(connection.getInputStream());
                    }
                } catch (Exception e) {
                    error = e;
                }
                // Final copies let the main-thread runnable capture the results.
                final URLResponse finalResponse = response;
                final byte[] finalData = data;
                final Exception finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The handler runs on the main thread whether the fetch worked or not.
                        handler.run(finalResponse, finalData, finalError);
                    }
                });
            }
        });
    }

    public static byte[] read(InputStream in) throws IOException {
        // try-with-resources closes the stream even when a read throws.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
