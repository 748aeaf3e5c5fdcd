/* Stand-in for the sign-in server's client descriptions, which can't be had: serves the scopes of the clients it is given. */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers GET /client/&lt;token type&gt;?format=json with {"localized_scope": [...]} for the client
 * that the token type names ({"host": ..., "type": client id}), over HTTPS on a port of its own.
 * The token type comes raw in the request line (braces, quotes, and slashes of the client id),
 * which the JDK's HTTP server refuses, so this listener reads the request line itself.
 * An unknown client gets 404.
 */
public final class ScopeLabelServer implements AutoCloseable {

    private final Map<String, List<String>> scopes;
    private final ServerSocket socket;

    public ScopeLabelServer(Map<String, List<String>> scopesByClient) throws IOException {
        this.scopes = scopesByClient;
        try {
            socket = LocalHttps.sslContext().getServerSocketFactory().createServerSocket(0, 0, InetAddress.getLoopbackAddress());
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        Thread accept = new Thread(this::serve, "scope-labels");
        accept.setDaemon(true);
        accept.start();
    }

    /** The host, with the port, that a token type names to reach this server. */
    public String host() {
        return "localhost:" + socket.getLocalPort();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                String line = in.readLine();
                while (in.readLine().length() > 0) {
                    // the headers say nothing that the answer depends on
                }
                String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
                answer(client.getOutputStream(), target);
            } catch (IOException | RuntimeException e) {
                // a closed listener or a broken request ends that connection only
            }
        }
    }

    private void answer(OutputStream out, String target) throws IOException {
        int status = 404;
        String body = "{\"error\":\"client not found\"}";
        if (target.startsWith("/client/")) {
            String type = target.substring("/client/".length(), target.contains("?") ? target.indexOf('?') : target.length());
            try {
                List<String> lines = scopes.get(new JSONObject(type).getString("type"));
                if (lines != null) {
                    status = 200;
                    body = new JSONObject().put("localized_scope", new JSONArray(lines)).toString();
                }
            } catch (JSONException e) {
                status = 400;
                body = "{\"error\":\"bad client\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + " X\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
