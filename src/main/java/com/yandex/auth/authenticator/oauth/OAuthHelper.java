/*
 * Builds the Bundle that answers an Android account-manager token request. It reads the account's
 * stored password and passes it as the OAuth code to OAuthAuthenticator, using the TEAM service
 * for accounts of type "team" and LOGIN otherwise. Before any request it checks the network and,
 * if needed, fills missing device identifiers through the callback, then applies the config to
 * analytics. The outcome is one of three bundles: an account bundle carrying the token, a relogin
 * intent when the status is "expired token", or an error bundle built from the result.
 */
package com.yandex.auth.authenticator.oauth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.analytics.AnalyticsEnvironment;
import com.yandex.auth.analytics.DeviceIdentifiers;
import com.yandex.auth.analytics.ErrorReporter;
import com.yandex.auth.authenticator.AuthResult;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.core.AccountManagerApi;
import com.yandex.auth.core.AccountManagerFactory;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;

public class OAuthHelper {

    static {
        // Runs once when the class loads, and the returned name is discarded.
        AuthUtils.getClassName(OAuthHelper.class);
    }


    public static Bundle getAuthBundle(final AmConfig config, final Account account,
                                       final AccountAuthenticatorResponse response, ResultReceiver callback) {

        Context context = AppContext.getInstance();
        AccountManagerApi amApi = AccountManagerFactory.getAccountManager(context);
        // LOGIN is the default, and only the account type "team" switches it to TEAM.
        AmTypes.Service service = AmTypes.Service.LOGIN;

        String accountType = amApi.getAccountType(account);
        if ("team".equals(accountType)) {
            service = AmTypes.Service.TEAM;
        }

        // This stored value is what fetchToken later receives as the authorization code.
        String passwordHash = amApi.getAccountPassword(account);

        Bundle resultBundle;

        // The offline case returns error code 3 with the network error text before any request is
        // made.
        if (!AuthUtils.isNetworkConnected(context)) {
            resultBundle = AuthHelper.createErrorBundle(3,
                    context.getString(R.string.error_network));

        } else {
            // Missing device identifiers are requested through the callback
            boolean hasIds = config.configData.mDeviceId != null && config.configData.mUuid != null;
            // Identifiers are requested only when at least one is missing and a callback exists.
            // Otherwise the flow goes on with whatever config already holds.
            if (!hasIds && callback != null) {
                try {
                    DeviceIdentifiers ids = AuthHelper.requestAnalyticsData(callback);
                    config.setDeviceId(ids.deviceId);
                    config.setUuid(ids.uuid);
                } catch (Exception e) {
                    e.toString();
                    // When requesting identifiers fails, debug mode is switched on in config
                    // before the report, and authentication still proceeds.
                    config.debugEnabled = true;
                    ErrorReporter.reportNoIdentifiers(config, e);
                }
            }

            // Runs after any identifier update so that analytics sees the new device id and uuid.
            AnalyticsEnvironment.getInstance().applyConfig(config);
            AuthResult result = new OAuthAuthenticator(new OAuthParams(config, service))
                    .fetchToken(passwordHash);

            if (result.isOk()) {
                resultBundle = AuthHelper.createAccountBundle(account.name,
                        Authenticator.getCurrentAccountTypeInSystem(),
                        result.details.token);
            } else if ("expired token".equals(result.status)) {
                // An expired token leads to the relogin activity instead of an error bundle.
                resultBundle = prepareOauthBrowserFlowBundle(context, response, account.name);
            } else {
                resultBundle = AuthHelper.createAuthBundle(result);
            }
        }
        return resultBundle;
    }

    /**
     * Returns a bundle whose KEY_INTENT starts AuthenticatorActivity with the RELOGIN action. The
     * intent carries the account name and the original authenticator response.
     */
    private static Bundle prepareOauthBrowserFlowBundle(final Context context,
                                                        final AccountAuthenticatorResponse response, final String login) {
        Bundle reloginBundle = new Bundle();
        Intent reloginIntent = new Intent(context, AuthenticatorActivity.class);
        reloginIntent.setAction("com.yandex.auth.intent.RELOGIN");
        reloginIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, login);
        reloginIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        reloginBundle.putParcelable(AccountManager.KEY_INTENT, reloginIntent);
        return reloginBundle;
    }
}
