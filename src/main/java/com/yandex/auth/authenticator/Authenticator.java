/*
 * Account authenticator that the Android AccountManager calls for this app's account types. Adding
 * an account returns an intent for the login activity that carries the caller's response. Token
 * requests are turned into a config and handed to OAuthHelper, and token labels are fetched over
 * HTTPS as localized scope descriptions. Editing properties, confirming credentials and updating
 * credentials are unsupported, and hasFeatures reports no features. Static helpers pick the client
 * identifier and bundle according to whether an account uses the old account type.
 */
package com.yandex.auth.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.R;
import com.yandex.auth.authenticator.oauth.OAuthHelper;
import com.yandex.auth.login.ClientInfo;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Сюда подключается {@link AccountManager}. Вызывает
 * {@link AuthenticatorActivity} для показа UI логина,
 * выдаёт токены по аккаунту, получает названия scopов и так далее.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    private final Context context;

    /**
     * Current account type, shared by every instance; setDebugMode changes it for the whole
     * process.
     */
    private static String debugAwareAccountType;

    static {
        AuthUtils.getClassName(Authenticator.class);
        debugAwareAccountType = "com.yandex.passport";
    }

    public static String getOldAccountTypeInSystem() {
        return "com.yandex";
    }

    public static String getCurrentAccountTypeInSystem() {
        return debugAwareAccountType;
    }

    public static void setDebugMode(boolean isDebug) {
        // Appends the suffix on each true call, so two calls give a doubled .debug suffix. False
        // leaves the type unchanged and never removes a suffix already added.
        debugAwareAccountType = isDebug ? debugAwareAccountType + ".debug" : debugAwareAccountType;
    }

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String s) {
        // Throws on every call; confirmCredentials and updateCredentials below behave the same
        // way.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        final Context context = this.context;
        final Bundle result = new Bundle();
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        // The login activity receives the caller's response through the intent. Nothing is started
        // here; the intent is only returned in the result bundle.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        new StringBuilder("Finish addAccount() and return bundle: ").append(result);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle bundle) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // putOldClientIdToBundle runs on options before configFromBundle reads them. An optional
        // identifiers_receiver is passed on to OAuthHelper. An empty token type returns an error
        // bundle with code 8 instead of a token.
        ConfigBuilder.putOldClientIdToBundle(authTokenType, options);
        AmConfig amCfg = ConfigBuilder.configFromBundle(options);
        final ResultReceiver resultReceiver = options.containsKey("identifiers_receiver") ?
                (ResultReceiver) options.getParcelable("identifiers_receiver") : null;
        return TextUtils.isEmpty(authTokenType) ?
                AuthHelper.createErrorBundle(8, "empty authTokenType for account " + account) :
                OAuthHelper.getAuthBundle(amCfg, account, response, resultReceiver);
    }

    /**
     * @param account аккаунт
     * @param config настройки
     *
     * @return идентификатор клиента для запроса токена.
     */
    public static String getAccountIdentifier(Account account, AmConfig config) {
        // Accounts of the old type are identified by the config's bare client id, and all others
        // by the ClientInfo string built from the config. getAccountBundle below splits on the
        // same test.
        return account.type.equals(getOldAccountTypeInSystem()) ?
                config.getClientId() :
                new ClientInfo(config).toString();
    }

    public static Bundle getAccountBundle(Account account, AmConfig config) {
        return account.type.equals(getOldAccountTypeInSystem()) ?
                ConfigBuilder.getBundleWithOldAuthToken(config.getClientSecret()) :
                ConfigBuilder.toBundle(config);
    }

    /**
     * Возвращает описание прав, запрашиваемых для authTokenType.
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        InputStream is = null;

        // Only the language part of the default locale is sent, e.g. ru for ru_RU.
        String locale = Locale.getDefault().getLanguage();
        ClientInfo clientInfo = new ClientInfo(authTokenType);
        String label;
        try {
            // A token type from which ClientInfo yields no host gets the generic label without any
            // request. Otherwise this blocks on a network read on the calling thread. IO and JSON
            // failures both fall back to the load-error string, and the stream, which may still be
            // null, is closed quietly.
            if (clientInfo.host != null) {
                URL scopeUrl = new URL("https://" + clientInfo.host + "/client/" + authTokenType + "?format=json&locale=" + locale);
                new StringBuilder("getAuthTokenLabel called for uri ").append(scopeUrl);
                is = scopeUrl.openStream();
                JSONObject jsonObject = new JSONObject(IoUtils.readStream(is));
                label = joinLocalizedScopes(jsonObject.getJSONArray("localized_scope"));
            } else {
                label = context.getString(R.string.auth_token_label);
            }
        } catch (IOException ex) {
            label = context.getString(R.string.error_load_scope_description);
        } catch (JSONException ex) {
            label = context.getString(R.string.error_load_scope_description);
        } finally {
            IoUtils.closeQuietly(is);
        }

        return label;
    }

    /**
     * Joins the scope strings with a blank line between each pair and none at the end: [a, b]
     * gives a, a blank line, then b. An empty array gives an empty string.
     */
    private static String joinLocalizedScopes(JSONArray localeScopes) throws JSONException {
        StringBuilder joiner = new StringBuilder();
        int len = localeScopes.length();
        for (int i = 0; i < len; i++) {
            String localeScope = localeScopes.getString(i);
            joiner.append(localeScope);

            if (i < len - 1) {
                joiner.append("\n\n");
            }
        }
        return joiner.toString();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] strings) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Answers false whatever features are requested.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
