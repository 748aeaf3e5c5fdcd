/* Stand-in for the social broker, which can't be had: the providers it is given, their icons, and bindings of provider tokens. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /providers2.json on the social host: the providers (id, code, name) with the addresses of
 * their icon sprites, which a plain HTTP listener on port 80 serves: one column of square tiles,
 * 10 pixels apart, a solid colour for each provider in the order of their ids.
 * The broker's calls for a provider token that another app's social SDK got: bind_by_token binds
 * it to the user of the x-token, and native_start signs in the user it is bound to; both answer,
 * a refusal too, with a redirect to the return path, as the broker's pages do.
 */
public final class SocialServer implements HttpHandler {

    public static final String HOST = "social.provider.example";
    private static final int[] SIZES = {44, 66, 88, 132};
    private static final Color[] COLOURS = {new Color(0x4A76A8), new Color(0x3B5998), new Color(0xDB4437), new Color(0x1DA1F2)};

    private final Accounts accounts;
    private final String[][] providers;
    private final HttpServer sprites;
    private final Map<String, String> boundTokens = new java.util.concurrent.ConcurrentHashMap<>();

    /** Providers as {code, display name}; their ids are their places, from 1. */
    public SocialServer(Accounts accounts, String[]... providers) throws IOException {
        this.accounts = accounts;
        this.providers = providers;
        sprites = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        sprites.createContext("/sprites/", this::sprite);
        sprites.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/broker2/bind_by_token") || path.equals("/broker/native_start")) {
            Map<String, String> form = LocalHttps.readForm(exchange);
            String providerToken = form.get("provider_token");
            String retpath = form.get("retpath");
            if (path.equals("/broker/native_start")) {
                // The provider token's user, if one bound it, signs in; the broker returns the
                // account's x-token on the return path.
                String login = providerToken == null ? null : boundTokens.get(providerToken);
                redirect(exchange, login == null ? retpath + "?status=error" : retpath + "?status=ok&display_name=" + login
                        + "&x_token=" + accounts.issueXToken(login) + "&uid=" + accounts.uid(login));
                return;
            }
            String login = accounts.loginOfXToken(form.get("yandex_token"));
            if (login == null || SignInServer.isEmpty(providerToken)) {
                // an unknown x-token or no provider token: refused on the return path
                redirect(exchange, retpath + "?status=error");
                return;
            }
            boundTokens.put(providerToken, login);
            redirect(exchange, retpath + "?status=ok");
            return;
        }
        if (path.equals("/retpath")) {
            // the page that the broker's redirects end on
            LocalHttps.reply(exchange, 200, "{\"status\":\"" + LocalHttps.readForm(exchange).get("status") + "\"}");
            return;
        }
        if (!path.equals("/providers2.json")) {
            LocalHttps.reply(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        try {
            JSONArray list = new JSONArray();
            for (int i = 0; i < providers.length; i++) {
                list.put(new JSONObject().put("id", i + 1).put("code", providers[i][0]).put("display_name", providers[i][1])
                        .put("primary", true).put("enabled", true));
            }
            JSONObject icons = new JSONObject();
            for (int size : SIZES) {
                icons.put("flat" + size, "//" + HOST + "/sprites/flat" + size + ".png");
            }
            LocalHttps.reply(exchange, 200, new JSONObject().put("providers", list).put("icon_sprites", icons).toString());
        } catch (JSONException e) {
            LocalHttps.reply(exchange, 500, "{\"error\":\"server\"}");
        }
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(303, -1);
        exchange.close();
    }

    private void sprite(HttpExchange exchange) throws IOException {
        int size = Integer.parseInt(exchange.getRequestURI().getPath().replaceAll("\\D", ""));
        BufferedImage image = new BufferedImage(size, (size + 10) * providers.length, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < providers.length; i++) {
            g.setColor(COLOURS[i % COLOURS.length]);
            g.fillRect(0, (size + 10) * i, size, size);
        }
        LocalHttps.replyPng(exchange, image);
    }

    public void stop() {
        sprites.stop(0);
    }
}
