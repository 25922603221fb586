/*
 * Waits for the document manager to load, which runs the first downloads, then checks that the log
 * shows the security provider check and its install result. It then puts a recording socket
 * factory into the shared TLSSecurity and starts an HTTPS download of the feed from the local
 * port. It waits for the download's callback to report an error. The factory records the host and
 * port it is asked to wrap and then fails, which shows the download used the factory without any
 * TLS handshake. The log must still hold exactly one security check.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.util.URLUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLSocketFactory;

/**
 * TLSSecurity checks the security provider once, at the first download, and the socket factory it
 * holds is the one HTTPS downloads use.
 */
public class TLSSecurityTest extends ProgramTest {
    /**
     * hosts is filled only by the overload that wraps an already connected socket, so hosts.get(0)
     * proves that the download went through this method.
     */
    static class RecordingFactory extends SSLSocketFactory {
        final ArrayList<String> hosts = new ArrayList<>();

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            hosts.add(host + ":" + port);
            // Throwing here ends the download before any handshake, so the callback is always
            // given a non-null error.
            throw new IOException("recorded");
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // No socket is ever made, so the cipher suite lists are never used and can be empty.
            return new String[0];
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return new String[0];
        }

        @Override
        public Socket createSocket(String host, int port) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress host, int port) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
            throw new UnsupportedOperationException();
        }
    }

    @Test
    public void checksOnceAndDownloadsUseItsFactory() {
        idleUntil(() -> DocumentManager.sharedManager().isLoaded());
        assertTrue(logged("Pugpig", "TLSSecurity: checkSecurity: ProviderInstaller.installIfNeeded: unavailable: 9"));

        RecordingFactory factory = new RecordingFactory();
        TLSSecurity.sharedManager().setSSLSocketFactory(factory);
        // The lambda cannot assign to a local variable, so the callback stores its error in this
        // one-element array.
        Exception[] failure = new Exception[1];
        // Creating the downloader is enough to start it; the wait below depends on that, because
        // nothing else starts it.
        new AsynchronousDownloader(new URLRequest(URLUtils.URLWithString("https://127.0.0.1:18080/daily/feed.xml")), (response, data, error) -> failure[0] = error);
        idleUntil(() -> failure[0] != null);
        assertEquals("127.0.0.1:18080", factory.hosts.get(0));
        // The count includes the check made by the first download, so a result of 1 shows that the
        // later HTTPS download did not check again.
        int checks = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Pugpig")) {
            if (item.msg.startsWith("TLSSecurity: checkSecurity")) checks++;
        }
        assertEquals(1, checks);
        assertNotNull(failure[0]);
    }
}
