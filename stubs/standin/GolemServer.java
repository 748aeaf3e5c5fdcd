/* Stand-in for the Golem monitoring server, which can't be had: the API the app calls, over the events of a JSON file. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves under /api/ the events of the file it is started with (a JSON array of top-level
 * events, each possibly with "children"). Comments, downtimes and mutes change those events;
 * check_in, register_token and get_login answer for the login whose OAuth token the request
 * carries. A request without a known token gets 401.
 */
public final class GolemServer implements HttpHandler {

    private final Accounts accounts;
    private final JSONArray events;
    private final Map<String, String> checkIns = new HashMap<>();

    public GolemServer(Accounts accounts, String eventsFile) throws IOException, JSONException {
        this.accounts = accounts;
        this.events = new JSONArray(new String(Files.readAllBytes(Paths.get(eventsFile)), StandardCharsets.UTF_8));
    }

    /** The last check-in action ("check_in" or "check_out") of a login, or null. */
    public synchronized String checkInOf(String login) {
        return checkIns.get(login);
    }

    /** The event with this href, as the server holds it now. */
    public synchronized JSONObject event(String href) {
        try {
            return find(events, href);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String login = authorization == null ? null : accounts.loginOfToken(authorization.replaceFirst("^OAuth ", ""));
        if (login == null) {
            LocalHttps.reply(exchange, 401, "{\"status\":\"error\",\"message\":\"not authorized\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath().replaceFirst("^/api/", "");
        try {
            if (path.equals("events/")) {
                LocalHttps.reply(exchange, 200, events.toString());
            } else if (path.matches("events/\\d+/")) {
                JSONObject event = find(events, "/" + path);
                LocalHttps.reply(exchange, event == null ? 404 : 200, event == null ? "{}" : event.toString());
            } else if (path.equals("get_login/")) {
                LocalHttps.reply(exchange, 200, new JSONObject().put("login", login).toString());
            } else {
                JSONObject body = new JSONObject(LocalHttps.readBody(exchange));
                if (path.equals("comments/")) {
                    for (JSONObject event : matching(body, "href")) {
                        userMessage(event, body.getString("message"), login);
                        event.put("marked", !body.optBoolean("do-not-mark", false));
                    }
                } else if (path.equals("downtimes/")) {
                    for (JSONObject event : matching(body, "object", "eventtype")) {
                        userMessage(event, body.getString("message"), login);
                        event.put("has-downtime", body.getLong("period") > 0);
                    }
                } else if (path.equals("mute_event/")) {
                    for (JSONObject event : matching(body, "href")) {
                        event.put("marked", true);
                    }
                } else if (path.equals("check_in/")) {
                    checkIns.put(login, body.getString("action"));
                } else if (path.equals("register_token/")) {
                    LocalHttps.reply(exchange, 200, new JSONObject().put("login", login).toString());
                    return;
                } else {
                    LocalHttps.reply(exchange, 404, "{\"status\":\"error\",\"message\":\"unknown\"}");
                    return;
                }
                LocalHttps.reply(exchange, 200, "{\"status\":\"success\"}");
            }
        } catch (JSONException e) {
            LocalHttps.reply(exchange, 400, "{\"status\":\"error\",\"message\":\"bad request\"}");
        }
    }

    private static void userMessage(JSONObject event, String message, String login) throws JSONException {
        event.put("latest-user-message", new JSONObject().put("message", message)
                .put("timestamp", System.currentTimeMillis() / 1000).put("source", new JSONObject().put("name", login)));
    }

    /**
     * The events, top-level and children, whose href (or the href of the named part) is one of
     * the body's objects.
     */
    private java.util.List<JSONObject> matching(JSONObject body, String... parts) throws JSONException {
        JSONArray objects = body.getJSONArray("objects");
        java.util.Set<String> hrefs = new java.util.HashSet<>();
        for (int i = 0; i < objects.length(); i++) {
            hrefs.add(objects.getString(i));
        }
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        collect(events, hrefs, parts, found);
        return found;
    }

    private static void collect(JSONArray list, java.util.Set<String> hrefs, String[] parts, java.util.List<JSONObject> found)
            throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject event = list.getJSONObject(i);
            for (String part : parts) {
                String href = part.equals("href") ? event.optString("href") : event.optJSONObject(part) == null ? null
                        : event.getJSONObject(part).optString("href");
                if (href != null && hrefs.contains(href)) {
                    found.add(event);
                    break;
                }
            }
            if (event.has("children")) {
                collect(event.getJSONArray("children"), hrefs, parts, found);
            }
        }
    }

    private static JSONObject find(JSONArray list, String href) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject event = list.getJSONObject(i);
            if (href.equals(event.optString("href"))) {
                return event;
            }
            JSONObject child = event.has("children") ? find(event.getJSONArray("children"), href) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
