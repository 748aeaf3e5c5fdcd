/* Part of the stand-in sign-in and Golem servers (stubs/): the users they know and the tokens they issued. */
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Users with their passwords, the x-tokens and OAuth tokens issued to them, and the captchas
 * asked of them. The sign-in server issues tokens; the Golem server asks whose a token is.
 */
public final class Accounts {

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> uids = new HashMap<>();
    private final Set<String> captchaRequired = new HashSet<>();
    private final Map<String, String> captchaAnswers = new HashMap<>();
    private final Map<String, String> xTokens = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> sessionProviders = new HashMap<>();
    private final Random random = new Random();

    public synchronized Accounts add(String login, String password) {
        passwords.put(login, password);
        uids.putIfAbsent(login, String.valueOf(1000 + uids.size()));
        return this;
    }

    /** This user's next password login must answer a captcha first. */
    public synchronized Accounts requireCaptcha(String login) {
        captchaRequired.add(login);
        return this;
    }

    synchronized boolean knows(String login) {
        return passwords.containsKey(login);
    }

    synchronized boolean hasPassword(String login) {
        return passwords.get(login) != null;
    }

    public synchronized boolean checkPassword(String login, String password) {
        return password != null && password.equals(passwords.get(login));
    }

    synchronized boolean needsCaptcha(String login) {
        return captchaRequired.contains(login);
    }

    synchronized String newCaptcha() {
        String key = "captcha-" + (captchaAnswers.size() + 1);
        captchaAnswers.put(key, String.valueOf(1000 + random.nextInt(9000)));
        return key;
    }

    /** What the captcha with this key shows. */
    public synchronized String captchaAnswer(String key) {
        return captchaAnswers.get(key);
    }

    synchronized boolean checkCaptcha(String login, String key, String answer) {
        boolean right = answer != null && answer.equals(captchaAnswers.get(key));
        if (right) {
            captchaRequired.remove(login);
        }
        return right;
    }

    synchronized String uid(String login) {
        return uids.get(login);
    }

    /** The session cookie that a sign-in on the web gives this user. */
    public synchronized String openSession(String login) {
        String session = "s-" + UUID.randomUUID();
        sessions.put(session, login);
        return session;
    }

    /** The session cookie that the social broker gives this user after a sign-in with the provider. */
    public synchronized String openSession(String login, String provider) {
        String session = openSession(login);
        sessionProviders.put(session, provider);
        return session;
    }

    synchronized String providerOfSession(String session) {
        return sessionProviders.get(session);
    }

    synchronized String loginOfSession(String session) {
        return sessions.get(session);
    }

    synchronized String issueXToken(String login) {
        String xToken = "x-" + UUID.randomUUID();
        xTokens.put(xToken, login);
        return xToken;
    }

    public synchronized String loginOfXToken(String xToken) {
        return xTokens.get(xToken);
    }

    /** One OAuth token per user, as the server keeps it until it is revoked. */
    synchronized String issueToken(String login) {
        for (Map.Entry<String, String> issued : tokens.entrySet()) {
            if (issued.getValue().equals(login)) {
                return issued.getKey();
            }
        }
        String token = "t-" + UUID.randomUUID();
        tokens.put(token, login);
        return token;
    }

    /** Whose OAuth token this is, or null for a token not issued or revoked. */
    public synchronized String loginOfToken(String token) {
        return tokens.get(token);
    }

    synchronized void issuedTo(String token, String deviceId) {
        devices.put(token, deviceId);
    }

    /** The device id that the token's request named. */
    public synchronized String deviceOf(String token) {
        return devices.get(token);
    }

    /** The user's x-tokens and tokens stop working, so that the app must log in again. */
    public synchronized void expire(String login) {
        xTokens.values().removeIf(login::equals);
        tokens.values().removeIf(login::equals);
    }
}
