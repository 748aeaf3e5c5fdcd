/* Stand-in for the pin-update server, which can't be had: serves on this machine the pin lists that it is given. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers GET /api/v1/pins with {"trust": [...], "black": [...]}, on its own port or on the host
 * that the stand-ins' listener hands it.
 */
public final class PinUpdateServer implements HttpHandler {

    private final HttpsServer server;
    private volatile String pins;

    /** On a port of its own. */
    public PinUpdateServer(Collection<String> trustPins, Collection<String> blackPins) throws IOException {
        setPins(trustPins, blackPins);
        server = LocalHttps.start("/api/v1/pins", this);
    }

    /** For a listener that hands it the requests of its host. */
    PinUpdateServer(Collection<String> trustPins) {
        setPins(trustPins, java.util.Collections.<String>emptyList());
        server = null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/api/v1/pins")) {
            LocalHttps.reply(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        LocalHttps.reply(exchange, "GET".equals(exchange.getRequestMethod()) ? 200 : 405, pins);
    }

    public void setPins(Collection<String> trustPins, Collection<String> blackPins) {
        try {
            pins = new JSONObject().put("trust", new JSONArray(trustPins)).put("black", new JSONArray(blackPins)).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String url() {
        return LocalHttps.base(server) + "/api/v1/pins";
    }

    public void stop() {
        server.stop(0);
    }
}
