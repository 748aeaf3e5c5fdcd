/*
 * Drives social login and account binding for a host screen and reports the outcome through
 * AuthCallback. startAuth either asks a registered remote authenticator for a provider token or
 * opens a web view. That is the broker start page for login, or the social start page carrying
 * yandex_token for binding. A provider token leads to a native start request for login or a
 * bind_by_token request for binding, and each success opens a confirm-login web view. Results
 * return through onActivityResult by request code, where a session cookie is exchanged for a
 * token, or a return path or 303 Location url is parsed for x_token and uid.
 */
package com.yandex.auth.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.SocialAuthentication;
import com.yandex.auth.WebViewActivity;
import com.yandex.auth.authenticator.request.BodyRequest;
import com.yandex.auth.authenticator.request.SessionRequest;
import com.yandex.auth.authenticator.request.StartRequest;
import com.yandex.auth.authenticator.request.TokenResponse;
import com.yandex.auth.config.ClientConfig;
import com.yandex.auth.core.AccountUrlBuilder;
import com.yandex.auth.core.ApiHosts;
import com.yandex.auth.core.ParamSanitizer;
import com.yandex.auth.core.RequestQueueHolder;
import com.yandex.auth.login.AuthToken;

import org.apache.http.HttpStatus;

import java.util.Map;

public class SocialAuthFlow {

    static final String TAG = AuthHelper.buildTag(SocialAuthFlow.class);

    /**
     * Used for the broker login page, whose result carries session_id and host.
     */
    private static final int REQUEST_GET_COOKIE = 1;
    private static final int REQUEST_GET_COOKIE_FOR_NATIVE = 3;
    /**
     * Shared by the social bind page and the confirm-login screen; a successful result only
     * triggers callback.onRetry.
     */
    private static final int REQUEST_OPEN_NATIVE_CONFIRM = 4;

    ClientConfig config;
    ActivityHost host;
    /**
     * Set by startAuth; AuthListener reads it to choose binding over native login when a provider
     * token arrives.
     */
    boolean bindMode = false;
    String yandexToken;
    String login;

    private SocialAuthentication.AuthenticationListener authListener = new AuthListener(this);
    private AuthCallback callback;

    public SocialAuthFlow(ActivityHost host, ClientConfig config, AuthCallback callback) {
        this.config = config;
        this.host = host;
        this.callback = callback;
    }

    /**
     * Result codes other than OK and CANCELED are ignored, and each callback call first checks
     * that a callback exists.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_GET_COOKIE) {
                final String sessionId = data.getStringExtra("session_id");
                final String host = data.getStringExtra("host");

                AccountUrlBuilder urlBuilder = new AccountUrlBuilder(config);
                final String socialTokenUrl = urlBuilder.get("social_token");
                // The url is used without its last character
                final String socialToken = socialTokenUrl.substring(0, socialTokenUrl.length() - 1);
                // The session cookie from the web view is exchanged for a token; success goes to
                // handleTokenResponse and failure to notifyError.
                SessionRequest request = new SessionRequest(socialToken, config, sessionId, host,
                        new LoginResponseListener(this), new SessionErrorListener(this));
                RequestQueueHolder.getRequestQueue().add(request);
            } else if (requestCode == REQUEST_GET_COOKIE_FOR_NATIVE) {

                // The confirm screen returns a ret_path whose query holds display_name, x_token
                // and uid, parsed the same way as a redirect.
                final String retPath = data.getStringExtra("ret_path");
                handleRedirect(retPath);
            } else if (requestCode == REQUEST_OPEN_NATIVE_CONFIRM && callback != null) {
                callback.onRetry();
            }
        } else if (resultCode == Activity.RESULT_CANCELED && callback != null) {
            callback.onCancel();
        }
    }

    public final void startAuth(String login, String yandexToken, boolean bindMode) {
        // These fields are read later by bindByToken, startNativeAuth and deliverToken, so
        // startAuth must run before any of them.
        this.yandexToken = yandexToken;
        this.bindMode = bindMode;
        this.login = login;

        if (callback != null) {
            // Fires before either path starts.
            callback.onAuthStarted();
        }

        // A remote authenticator registered for this package and login takes precedence over the
        // web view.
        if (SocialAuthRegistry.canAuthenticateRemote(config.getPackageName(), this.login)) {
            SocialAuthRegistry.authenticateRemote(config.getPackageName(), this.login, authListener);
        } else {
            Uri.Builder uriBuilder;
            Intent intent;

            if (this.bindMode) {
                uriBuilder = ApiHosts.forSocial(this.login, config.getAffinity()).buildUrl(
                        "start");
                uriBuilder.appendQueryParameter("require_auth", "1");
                uriBuilder.appendQueryParameter("yandex_token", this.yandexToken);

                final String startUrl = uriBuilder.build().toString();
                intent = WebViewActivity.createSocialBindIntent(host.getContext(), startUrl);
            } else {
                final String startUrl = ApiHosts.forBroker(this.login, config.getAffinity()).
                        buildUrl("start").toString();
                intent = WebViewActivity.createFetchCookieIntent(host.getContext(), startUrl);
            }

            // In bind mode an OK result only calls onRetry; in login mode it starts the session
            // cookie exchange.
            int request_code = this.bindMode ? REQUEST_OPEN_NATIVE_CONFIRM
                                             : REQUEST_GET_COOKIE;
            host.startActivityForResult(intent, request_code);
        }
    }

    /**
     * The flow checks callback for null before every call, so a flow built with a null callback
     * runs silently.
     */
    public interface AuthCallback {

        public void onLoginSuccess(AuthToken token, String screenName, String displayName);

        public void onLoginError(String errorCode, VolleyError error);

        public void onAuthStarted();

        public void onCancel();

        public void onRetry();
    }

    /**
     * Lets the flow start screens without holding an Activity; the host must pass results back
     * through onActivityResult.
     */
    public interface ActivityHost {

        public Context getContext();

        public void startActivityForResult(Intent intent, int requestCode);
    }

    private void deliverToken(String name, AuthToken token) {
        final String displayName;

        // Shown as "<name>@<provider>.com"
        displayName = String.format("%s@%s.com", name, login);

        if (callback != null) {
            // The built string is passed as screenName, and the constant "social" as displayName.
            callback.onLoginSuccess(token, displayName, "social");
        }
    }

    /**
     * The shown callers pass either a message from the remote authenticator or a Volley error,
     * never both.
     */
    void notifyError(@Nullable String errorCode, @Nullable VolleyError error) {
        if (callback != null) {
            callback.onLoginError(errorCode, error);
        }
    }

    void handleTokenResponse(TokenResponse response) {
        final AuthToken token = response.authToken;

        deliverToken(response.name, token);
    }

    void handleError(VolleyError error) {
        // A redirect carries the login result in its Location url
        if (error != null && error.networkResponse != null
                && error.networkResponse.statusCode == HttpStatus.SC_SEE_OTHER
                && error.networkResponse.headers.containsKey("Location")) {
            handleRedirect(error.networkResponse.headers.get("Location"));
        } else {
            notifyError(null, error);
        }
    }

    final void handleRedirect(String returnPath) {
        final UrlQuerySanitizer parser = new ParamSanitizer();
        parser.parseUrl(returnPath);

        // Parameters missing from the url come back as null from getValue and go into the token
        // and display name unchanged.
        deliverToken(parser.getValue("display_name"),
                     new AuthToken(parser.getValue("x_token"), 0L, null,
                                   parser.getValue("uid")));
    }

    void bindByToken(String providerToken) {
        // Posts provider_token and yandex_token on top of the host's default params; success opens
        // the confirm screen.
        final ApiHosts hosts = ApiHosts.forSocial(this.login, config.getAffinity());

        Map<String, String> params = hosts.defaultParams();
        params.put("provider_token", providerToken);
        params.put("yandex_token", this.yandexToken);

        String url = hosts.buildUrlWithParams("bind_by_token", params).toString();

        final BodyRequest request = new BodyRequest(url, new LogErrorListener());
        // The listener is attached after construction because it needs the request itself in order
        // to reopen it.
        request.responseListener = new BodyRequestListener(this, request);

        RequestQueueHolder.getRequestQueue().add(request);
    }

    void openConfirmLogin(BodyRequest request) {
        byte[] postData = null;
        try {
            postData = request.getBody();
        } catch (AuthFailureError error) {
            notifyError(null, error);
        }

        final Intent intent = WebViewActivity.createConfirmLoginIntent(
                host.getContext(), request.getUrl(), postData);

        // An OK result from this screen only calls callback.onRetry.
        this.host.startActivityForResult(intent, REQUEST_OPEN_NATIVE_CONFIRM);
    }

    void startNativeAuth(String providerToken) {
        final RequestQueue queue = RequestQueueHolder.getRequestQueue();
        final String url = ApiHosts.forBroker(
                this.login, config.getAffinity()).buildUrl("native_start").toString();
        // Errors, including a 303 redirect that carries the login, go to handleError; success
        // opens the confirm screen through StartRequestListener.
        final StartRequest request = new StartRequest(
                url, this.config, providerToken, new AuthErrorListener(this));
        request.responseListener = new StartRequestListener(this, request);
        queue.add(request);
    }

    void openConfirmLoginExceptSocial(StartRequest request) {
        byte[] postData = null;
        try {
            postData = request.getBody();
        } catch (AuthFailureError error) {
            notifyError(null, error);
        }

        final Intent intent = WebViewActivity.createConfirmLoginIntentExceptSocial(
                host.getContext(), request.getUrl(), postData);
        // This request code makes the result's ret_path go to handleRedirect.
        host.startActivityForResult(intent, REQUEST_GET_COOKIE_FOR_NATIVE);
    }
}
