/* Starts the local stand-in servers (stubs/) for a test run or the start example. */
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The sign-in server on the OAuth hosts, the registration API on the registrator host, the
 * pin-update server (with the pin of the stand-ins' key), the social host's provider list and the
 * Golem server on localhost, all on 127.0.0.1:443 (the social icons on port 80),
 * for the given users and events file. The hosts file of the run names these hosts.
 */
public final class StandIns implements AutoCloseable {

    public static final String[] SIGN_IN_HOSTS = {"oauth.mobile.provider.example", "oauth.staff.provider.example"};

    public final Accounts accounts;
    public final GolemServer golem;
    public final RegistrationServer registration;
    public final PinUpdateServer pins;
    private final SocialServer social;
    private final HttpsServer server;

    public StandIns(Accounts accounts, String eventsFile) throws IOException, JSONException {
        this.accounts = accounts;
        this.golem = new GolemServer(accounts, eventsFile);
        Map<String, HttpHandler> hosts = new HashMap<>();
        SignInServer signIn = new SignInServer(accounts);
        for (String host : SIGN_IN_HOSTS) {
            hosts.put(host, signIn);
        }
        registration = new RegistrationServer(accounts, signIn);
        hosts.put("registrator.mobile.provider.example", registration);
        hosts.put("localhost", golem);
        pins = new PinUpdateServer(java.util.Collections.singletonList(LocalHttps.keyPin()));
        hosts.put("pins.example", pins);
        social = new SocialServer(accounts, new String[] {"vk", "VKontakte"}, new String[] {"fb", "Facebook"}, new String[] {"gg", "Google"});
        hosts.put(SocialServer.HOST, social);
        server = LocalHttps.serveHosts(hosts);
    }

    @Override
    public void close() {
        server.stop(0);
        social.stop();
    }
}
