/* Part of the local stand-in servers (stubs/): the HTTPS listeners on this machine that they share. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on 127.0.0.1 at a free port, with the key for "localhost" that the build makes with
 * keytool (system property standin.keystore, password "changeit").
 */
public final class LocalHttps {

    private LocalHttps() {
    }

    public static HttpsServer start(String path, HttpHandler handler) throws IOException {
        return start(0, path, handler);
    }

    /**
     * One listener on port 443 for several host names, which the run's hosts file
     * (system property jdk.net.hosts.file) points at 127.0.0.1; each request goes to the handler
     * of its Host header.
     */
    public static HttpsServer serveHosts(final Map<String, HttpHandler> handlers) throws IOException {
        return start(443, "/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            HttpHandler handler = host == null ? null : handlers.get(host.replaceFirst(":\\d+$", ""));
            if (handler == null) {
                reply(exchange, 404, "{\"error\":\"unknown host\"}");
            } else {
                try {
                    handler.handle(exchange);
                } catch (RuntimeException e) {
                    reply(exchange, 500, "{\"error\":\"" + e + "\"}");
                }
            }
        });
    }

    /** TLS with the stand-ins' key. */
    static SSLContext sslContext() throws IOException, java.security.GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        return sslContext;
    }

    private static HttpsServer start(int port, String path, HttpHandler handler) throws IOException {
        try {
            SSLContext sslContext = sslContext();
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server.createContext(path, handler);
            server.start();
            return server;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static KeyStore keyStore() throws IOException, java.security.GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/tls/server.jks"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return keyStore;
    }

    /** The pin of the stand-ins' key: the Base64 SHA-256 digest of its encoded public key. */
    public static String keyPin() throws IOException {
        try {
            byte[] key = keyStore().getCertificate("localhost").getPublicKey().getEncoded();
            return java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest(key));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static String base(HttpsServer server) {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The fields of a form body and of the query string.
     */
    public static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String text : new String[] {query, readBody(exchange)}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A picture, as PNG. */
    static void replyPng(HttpExchange exchange, java.awt.image.BufferedImage picture) throws IOException {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    public static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // No connection outlives its answer, so a client never reaches a stand-in that was stopped.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
