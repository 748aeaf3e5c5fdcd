/* Stand-in for the registration API on the registrator host, which can't be had: answers the account library's registration requests in the shapes it parses. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session of an x-token, tracks, the suggestions and question lists, login, password and hint validation, the captcha,
 * the simple, phone and phone-only registrations, the completion of a retail account, then the x-token for the registered
 * track; external mailbox sign-in and service subscriptions. A taken login, a
 * short or login-like password and a wrong captcha answer are refused as the real one refuses
 * them; a registered user can then sign in on the sign-in server.
 */
public final class RegistrationServer implements HttpHandler {

    private final Accounts accounts;
    private final SignInServer pictures;
    private final Map<String, String> trackLogins = new HashMap<>();
    private final java.util.Set<String> tracks = new java.util.HashSet<>();
    private final Map<String, String> phoneCodes = new HashMap<>();
    private final Map<String, String> trackPhones = new HashMap<>();
    private final Map<String, String> confirmedPhones = new HashMap<>();
    private final Map<String, String> retailTokens = new HashMap<>();
    private final Map<String, java.util.Set<Integer>> subscriptions = new HashMap<>();

    public RegistrationServer(Accounts accounts, SignInServer pictures) {
        this.accounts = accounts;
        this.pictures = pictures;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/captcha/")) {
                pictures.handle(exchange);
                return;
            }
            Map<String, String> form = LocalHttps.readForm(exchange);
            JSONObject ok = new JSONObject().put("status", "ok");
            String track = form.get("track_id");
            if (track != null && !knowsTrack(track)) {
                reply(exchange, error("track_id", "unknowntrack"));
                return;
            }
            if (path.startsWith("/1/account/subscription/")) {
                subscription(exchange, path.substring("/1/account/subscription/".length()).replace("/", ""));
                return;
            }
            if (path.matches("/1/track/[^/]+/") && !path.equals("/1/track/by_token/")) {
                // The track's continuation after a phone-only registration: the track must be known.
                reply(exchange, knowsTrack(path.split("/")[3]) ? ok : error("track_id", "unknowntrack"));
                return;
            }
            switch (path) {
                case "/1/external_auth":
                    // The mailbox's own password is checked, as the mail service would check it.
                    String mailbox = form.get("login");
                    reply(exchange, accounts.checkPassword(mailbox, form.get("password"))
                            ? new JSONObject().put("status", new JSONObject().put("status", 1).put("phrase", "ok"))
                                    .put("xtoken", accounts.issueXToken(mailbox)).put("uid", Long.parseLong(accounts.uid(mailbox)))
                            : new JSONObject().put("status", new JSONObject().put("status", 2)
                                    .put("phrase", "rpop login-pass check fail").put("trace", "")));
                    break;
                case "/1/social_token":
                    // The web session that the social broker opened: its user and provider.
                    String member = accounts.loginOfSession(form.get("sessionid"));
                    if (member == null || SignInServer.isEmpty(form.get("client_id"))) {
                        LocalHttps.reply(exchange, 400, error("sessionid", "invalid").toString());
                        break;
                    }
                    reply(exchange, new JSONObject().put("oauth", new JSONObject().put("access_token", accounts.issueXToken(member))
                            .put("token_type", "bearer").put("uid", accounts.uid(member)))
                            .put("display_name", new JSONObject().put("name", member).put("social",
                                    new JSONObject().put("provider", String.valueOf(accounts.providerOfSession(form.get("sessionid")))))));
                    break;
                case "/1/track/by_token/":
                    String pending = loginOfRetailToken(form.get("token"));
                    if (pending == null) {
                        reply(exchange, error("token", "invalid"));
                        break;
                    }
                    String linked = newTrack();
                    trackLogins.put(linked, pending);
                    reply(exchange, ok.put("track_id", linked));
                    break;
                case "/1/token/info/":
                    String holder = loginOfRetailToken(form.get("token"));
                    reply(exchange, holder == null ? error("token", "invalid") : ok.put("login", holder));
                    break;
                case "/1/account/register/uncompleted/setpassword/":
                    String uncompleted = trackLogins.get(track);
                    if (uncompleted == null || String.valueOf(form.get("password")).length() < 6) {
                        reply(exchange, error(uncompleted == null ? "track_id" : "password", uncompleted == null ? "unknowntrack" : "tooshort"));
                        break;
                    }
                    accounts.add(uncompleted, form.get("password"));
                    reply(exchange, ok);
                    break;
                case "/1/account/register/phonish/":
                    // The phone that this track confirmed becomes the account's login.
                    String confirmed = confirmedPhones.get(track);
                    if (confirmed == null) {
                        reply(exchange, error("phone_number", "notconfirmed"));
                        break;
                    }
                    if (!accounts.knows(confirmed)) {
                        accounts.add(confirmed, null);
                    }
                    trackLogins.put(track, confirmed);
                    reply(exchange, ok.put("uid", accounts.uid(confirmed)));
                    break;
                case "/1/":
                    String owner = accounts.loginOfXToken(form.get("token"));
                    reply(exchange, owner == null ? error("token", "invalid") : ok.put("login", owner));
                    break;
                case "/1/track/":
                    reply(exchange, ok.put("id", newTrack()));
                    break;
                case "/1/statbox/":
                case "/1/validation/hint/":
                    reply(exchange, ok);
                    break;
                case "/1/suggest/language/":
                    reply(exchange, ok.put("language", "en"));
                    break;
                case "/1/suggest/country/":
                    reply(exchange, ok.put("countries", new JSONArray().put("us")));
                    break;
                case "/1/questions/":
                    reply(exchange, ok.put("questions", new JSONArray()
                            .put(new JSONObject().put("id", 1).put("value", "Your first pet's name"))));
                    break;
                case "/1/suggest/login/":
                    reply(exchange, ok.put("suggestions", new JSONArray().put(form.get("firstname") + "." + form.get("lastname"))));
                    break;
                case "/1/validation/login/":
                    reply(exchange, accounts.knows(form.get("login")) ? error("login", "notavailable") : ok);
                    break;
                case "/1/validation/password/":
                    String password = String.valueOf(form.get("password"));
                    reply(exchange, password.length() < 6 ? error("password", "tooshort")
                            : password.equalsIgnoreCase(form.get("login")) ? error("password", "likelogin") : ok);
                    break;
                case "/1/captcha/generate/":
                    String key = accounts.newCaptcha();
                    reply(exchange, ok.put("key", key).put("image_url",
                            "https://" + exchange.getRequestHeaders().getFirst("Host") + "/captcha/" + key + ".png"));
                    break;
                case "/1/captcha/check/":
                    String answer = form.get("answer");
                    reply(exchange, ok.put("correct", answer != null && answer.equals(accounts.captchaAnswer(form.get("key")))));
                    break;
                case "/1/validation/phone_number/":
                    String digits = String.valueOf(form.get("phone_number")).replaceAll("[^0-9]", "");
                    reply(exchange, digits.length() < 10 ? ok.put("validation_errors", error("phone_number", "badphonenumber").get("errors"))
                            : ok.put("phone_number", "+" + digits));
                    break;
                case "/1/phonenumber/send_confirmation_code/":
                    String phone = "+" + String.valueOf(form.get("phone_number")).replaceAll("[^0-9]", "");
                    synchronized (this) {
                        phoneCodes.put(phone, String.valueOf(1000 + (int) (Math.random() * 9000)));
                        trackPhones.put(track, phone);
                    }
                    reply(exchange, ok);
                    break;
                case "/1/phonenumber/confirm/":
                    String code = form.get("code");
                    boolean right = code != null && code.equals(confirmationCode(trackPhones.get(track)));
                    if (right) {
                        confirmedPhones.put(track, trackPhones.get(track));
                    }
                    reply(exchange, ok.put("result", right));
                    break;
                case "/1/account/register/phone/":
                case "/1/account/register/simple/":
                    if (accounts.knows(form.get("login"))) {
                        reply(exchange, error("login", "notavailable"));
                        break;
                    }
                    accounts.add(form.get("login"), form.get("password"));
                    trackLogins.put(track, form.get("login"));
                    reply(exchange, ok.put("uid", accounts.uid(form.get("login"))));
                    break;
                case "/1/oauth/token/":
                    String login = trackLogins.get(track);
                    if (login == null) {
                        reply(exchange, error("track_id", "unknowntrack"));
                        break;
                    }
                    reply(exchange, ok.put("oauth", new JSONObject().put("access_token", accounts.issueXToken(login))
                            .put("token_type", "bearer").put("uid", accounts.uid(login))));
                    break;
                default:
                    LocalHttps.reply(exchange, 404, "{\"status\":\"error\"}");
            }
        } catch (JSONException e) {
            LocalHttps.reply(exchange, 500, "{\"status\":\"error\"}");
        }
    }

    /**
     * Ya-oauth-header carries the user's OAuth token. A token that the sign-in server did not issue
     * fails the token check, and an account without a password (a phone-only one) may not subscribe.
     */
    private void subscription(HttpExchange exchange, String service) throws IOException, JSONException {
        String login = accounts.loginOfToken(exchange.getRequestHeaders().getFirst("Ya-oauth-header"));
        String refusal = login == null ? "blackboxfailed" : !accounts.hasPassword(login) ? "requiresaccountwithpassword" : null;
        if (refusal != null) {
            LocalHttps.reply(exchange, 400, new JSONObject().put("status", "error").put("errors", new JSONArray().put(refusal)).toString());
            return;
        }
        synchronized (this) {
            subscriptions.computeIfAbsent(login, key -> new java.util.HashSet<>()).add(Integer.valueOf(service));
        }
        reply(exchange, new JSONObject().put("status", "ok"));
    }

    /** Whether this user is subscribed to the service. */
    public synchronized boolean isSubscribed(String login, int service) {
        return subscriptions.getOrDefault(login, java.util.Collections.emptySet()).contains(service);
    }

    /**
     * A token for an account made ahead of its user (a retail one): the login is taken, and the
     * user completes the account with a password of their own.
     */
    public synchronized String issueRetailToken(String login) {
        accounts.add(login, null);
        String token = "r-" + java.util.UUID.randomUUID();
        retailTokens.put(token, login);
        return token;
    }

    private synchronized String loginOfRetailToken(String token) {
        return retailTokens.get(token);
    }

    private synchronized String newTrack() {
        String track = "track-" + (tracks.size() + 1) + "-" + System.nanoTime();
        tracks.add(track);
        return track;
    }

    private synchronized boolean knowsTrack(String track) {
        return tracks.contains(track);
    }

    /** The server forgets its tracks, as it does when a registration session expires. */
    public synchronized void expireTracks() {
        tracks.clear();
    }

    /** The code in the text message sent to this phone number. */
    public synchronized String confirmationCode(String phone) {
        return phoneCodes.get(phone);
    }

    private static JSONObject error(String field, String code) throws JSONException {
        return new JSONObject().put("status", "error").put("errors", new JSONArray()
                .put(new JSONObject().put("field", field).put("code", code).put("message", field + " " + code)));
    }

    private static void reply(HttpExchange exchange, JSONObject body) throws IOException {
        LocalHttps.reply(exchange, 200, body.toString());
    }
}
