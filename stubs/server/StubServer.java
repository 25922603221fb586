package server;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the publisher's servers, on this machine: the document server serves the sample
 * feeds in stubs/feed, and /auth is the purchase check. A product's folder (its "folder" in
 * stubs/feed/store.json) is served only with the credentials /auth grants for that product; /auth
 * grants them for a purchase signed by the store's key, else answers with an error status.
 */
public class StubServer {
    private static HttpServer server;
    private static File root = new File("stubs/feed");

    /**
     * Starts once per process; later calls keep the running server.
     */
    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::serve);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    static JSONObject store() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(root, "store.json").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The password of a product: a digest of the server's secret and the sku.
     */
    static String password(String sku) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((store().getString("serverSecret") + ":" + sku).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/auth")) {
                reply(exchange, 200, "application/xml", credentials(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(root, path).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String sku = productForPath(path.substring(1));
            if (sku != null && !authorised(exchange.getRequestHeaders().getFirst("Authorization"), sku)) {
                reply(exchange, 401, "text/plain", "Purchase required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = file.getName();
            String type = name.endsWith(".xml") ? "application/atom+xml" : name.endsWith(".html") ? "text/html" : name.endsWith(".png") ? "image/png"
                    : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
            reply(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String productForPath(String path) throws Exception {
        JSONObject products = store().getJSONObject("products");
        for (Iterator<String> skus = products.keys(); skus.hasNext(); ) {
            String sku = skus.next();
            if (path.startsWith(products.getJSONObject(sku).getString("folder") + "/")) return sku;
        }
        return null;
    }

    private static boolean authorised(String header, String sku) throws Exception {
        if (header == null || !header.startsWith("Basic ")) return false;
        String pair = new String(Base64.decode(header.substring(6), Base64.DEFAULT), StandardCharsets.UTF_8);
        return pair.equals(sku + ":" + password(sku));
    }

    /**
     * Credentials for a verified purchase of the sku; otherwise an error status saying why.
     */
    static String credentials(Map<String, String> query) throws Exception {
        String sku = query.get("sku");
        String data = query.get("data");
        String signature = query.get("sig");
        if (sku == null || data == null || signature == null) return error("MissingParameter", "sku, sig and data are required");
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(store().getString("publicKey"), Base64.DEFAULT))));
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        boolean signed;
        try {
            signed = verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            signed = false;
        }
        if (!signed) return error("InvalidReceipt", "The purchase is not signed by the store");
        JSONObject purchase = new JSONObject(data);
        if (!sku.equals(purchase.optString("productId"))) return error("InvalidReceipt", "The purchase is for another product");
        if (purchase.optInt("purchaseState", -1) != 0) return error("PurchaseCancelled", "The purchase was cancelled");
        return "<credentials><userid>" + sku + "</userid><password>" + password(sku) + "</password></credentials>";
    }

    private static String error(String status, String message) {
        return "<credentials><error status=\"" + status + "\" message=\"" + message + "\"/></credentials>";
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
