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

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches a request on a background thread as soon as it is created, and hands the response, the
 * data and any error to its handler on the main looper. A status of 400 or more is an error.
 * HTTPS connections use the socket factory and hostname verifier of TLSSecurity when it has them.
 */
public class AsynchronousDownloader {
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
                    URLConnection connection = request.url.openConnection();
                    if (connection instanceof HttpsURLConnection) {
                        TLSSecurity security = TLSSecurity.sharedManager();
                        if (security.getSSLSocketFactory() != null) ((HttpsURLConnection) connection).setSSLSocketFactory(security.getSSLSocketFactory());
                        if (security.getHostnameVerifier() != null) ((HttpsURLConnection) connection).setHostnameVerifier(security.getHostnameVerifier());
                    }
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    for (Map.Entry<String, Object> header : request.headers.map().entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue().toString());
                    }
                    int status = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : 200;
                    response = new URLResponse(request.url, status);
                    if (status >= 400) {
                        error = new IOException("HTTP " + status + " for " + request.url);
                    } else {
                        data = read(connection.getInputStream());
                    }
                } catch (Exception e) {
                    error = e;
                }
                final URLResponse finalResponse = response;
                final byte[] finalData = data;
                final Exception finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.run(finalResponse, finalData, finalError);
                    }
                });
            }
        });
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
