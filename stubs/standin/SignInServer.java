/* Stand-in for the sign-in (OAuth) server, which can't be had: answers the account library's requests in the shapes it parses. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OAuth token endpoint (/token and /1/token) with the password, x-token and sessionid grants,
 * check-in (/1/check_in) and the captcha pictures. A wrong password, a missing or wrong captcha
 * answer and an expired x-token are refused the way the real server refuses them.
 */
public final class SignInServer implements HttpHandler {

    private final Accounts accounts;

    public SignInServer(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/captcha/")) {
                captchaPicture(exchange);
            } else if (path.equals("/token") || path.equals("/1/token")) {
                token(exchange, LocalHttps.readForm(exchange));
            } else if (path.equals("/1/check_in")) {
                Map<String, String> form = LocalHttps.readForm(exchange);
                if (accounts.loginOfToken(form.get("access_token")) == null) {
                    LocalHttps.reply(exchange, 403, "{\"error\":\"expired_token\"}");
                } else {
                    LocalHttps.reply(exchange, 200, "{\"status\":\"ok\"}");
                }
            } else {
                LocalHttps.reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (JSONException e) {
            LocalHttps.reply(exchange, 500, "{\"error\":\"server\"}");
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        if (isEmpty(form.get("client_id")) || isEmpty(form.get("client_secret"))) {
            error(exchange, 400, "invalid_client", "Client not found");
            return;
        }
        String grant = String.valueOf(form.get("grant_type"));
        String login;
        String token;
        if (grant.equals("password")) {
            login = form.get("username");
            if (!accounts.checkPassword(login, form.get("password"))) {
                error(exchange, 400, "invalid_grant", "login or password is not valid");
                return;
            }
            if (accounts.needsCaptcha(login)
                    && !accounts.checkCaptcha(login, form.get("x_captcha_key"), form.get("x_captcha_answer"))) {
                String key = accounts.newCaptcha();
                String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
                LocalHttps.reply(exchange, 403, new JSONObject().put("error", "403")
                        .put("error_description", form.containsKey("x_captcha_answer") ? "Wrong CAPTCHA answer" : "CAPTCHA required")
                        .put("x_captcha_key", key).put("x_captcha_url", base + "/captcha/" + key + ".png").toString());
                return;
            }
            token = accounts.issueXToken(login);
        } else if (grant.equals("x-token")) {
            login = accounts.loginOfXToken(form.get("access_token"));
            if (login == null) {
                error(exchange, 400, "invalid_grant", "expired_token");
                return;
            }
            token = accounts.issueToken(login);
        } else if (grant.equals("sessionid")) {
            login = accounts.loginOfSession(form.get("sessionid"));
            if (login == null) {
                error(exchange, 400, "invalid_grant", "Session not valid");
                return;
            }
            token = accounts.issueXToken(login);
        } else {
            error(exchange, 400, "unsupported_grant_type", grant);
            return;
        }
        accounts.issuedTo(token, form.get("deviceid"));
        LocalHttps.reply(exchange, 200, new JSONObject().put("token_type", "bearer").put("access_token", token)
                .put("uid", accounts.uid(login)).toString());
    }

    private static void error(HttpExchange exchange, int status, String error, String description)
            throws IOException, JSONException {
        LocalHttps.reply(exchange, status, new JSONObject().put("error", error).put("error_description", description).toString());
    }

    /** A plain picture: the answer is read from the accounts, as a person would read it. */
    private static void captchaPicture(HttpExchange exchange) throws IOException {
        // Every captcha address gets the same plain 40 by 20 blue picture, whatever key it names,
        // so the picture carries no answer to read, unlike a real captcha picture, which shows the
        // challenge a person must type back.
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                picture.setRGB(x, y, 0x3060C0);
            }
        }
        LocalHttps.replyPng(exchange, picture);
    }

    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
