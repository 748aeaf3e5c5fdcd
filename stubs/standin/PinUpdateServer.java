/* Stand-in for the pin-update server, which can't be had: serves on this machine the pin lists that it is given. */
package standin;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers GET /api/v1/pins with {"trust": [...], "black": [...]}.
 */
public final class PinUpdateServer {

    private final HttpsServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String pins;

    public PinUpdateServer(Collection<String> trustPins, Collection<String> blackPins) throws IOException {
        setPins(trustPins, blackPins);
        server = LocalHttps.start("/api/v1/pins", exchange -> {
            requests.incrementAndGet();
            LocalHttps.reply(exchange, "GET".equals(exchange.getRequestMethod()) ? 200 : 405, pins);
        });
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

    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }
}
