/*
 * Declares the operations a client performs through the object that YandexAccountManager.from
 * returns: looking up, adding and removing accounts, selecting the current account, obtaining auth
 * and payment tokens, and listening for account list changes. Two asynchronous styles coexist.
 * Token and removal calls modelled on android.accounts use AccountManagerFuture with
 * AccountManagerCallback. Credential, payment, subscription and cookie calls return a
 * java.util.concurrent.Future and report through YandexAccountManagerCallback. Overloads taking a
 * Handler select where the callback runs, and the deprecated AmConfig forms of getAccounts and
 * hasAccounts point to the AccountsPredicate forms.
 */
package com.yandex.auth;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.yandex.auth.async.YandexAccountManagerCallback;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Return types are mixed: the deprecated getAccounts(AmConfig) yields raw system Account objects,
 * while the other lookups return YandexAccount, whose equality rests on normalized names.
 */
public interface YandexAccountManagerContract {
    /**
     * Return current user account on device.
     * @return YandexAccount instance of the current account
     */
    YandexAccount getCurrentAccount();

    /**
     * Set this account as current account on device.
     * @param account YandexAccount instance.
     */
    void setCurrentAccount(YandexAccount account);

    /**
     * Return all registered yandex accounts in system settings
     * @return list of YandexAccount
     */
    List<YandexAccount> getAccounts();

    /**
     * Filtered form of getAccounts(), driven by the same AccountsPredicate type that
     * hasAccounts(AccountsPredicate) takes.
     */
    List<YandexAccount> getAccounts(AccountsPredicate predicate);

    /**
     * See {@link #getAccounts()}
     */
    @Deprecated
    Account[] getAccounts(AmConfig config);

    /**
     * Checks if any account is registered in device system settings
     * @param configuration client configuration
     * @return true if there is account registered in system settings
     */
    @Deprecated
    boolean hasAccounts(AmConfig configuration);

    /**
     * See {@link #hasAccounts(AmConfig)}
     * @param config see {@link AccountsPredicate}
     * @return true if there is account registered in system settings
     */
    boolean hasAccounts(AccountsPredicate config);

    /**
     * Checks for a single account by name instead of by predicate.
     */
    boolean hasAccount(String accountName);

    /**
     * Return YandexAccount by name.
     * @param encodedAccountName name of account, that should be fond among registered
     * @return YandexAccount with desired name
     */
    YandexAccount getAccount(String encodedAccountName);

    /**
     * Register yandex account in system settings.
     * @param account YandexAccount with name, password and affinity
     */
    void addAccount(YandexAccount account);

    /**
     * Register account in system settings.
     */
    @Deprecated
    void addAccountExplicitly(final String userName,
                              final String password,
                              final String type,
                              final AmConfig config);

    /**
     * Starts adding a Yandex.Account from the given activity.
     * @param activity
     * @param requestCode request code of the started activity
     * @param config
     */
    void addAccountFromActivity(Activity activity, int requestCode, AmConfig config);

    /**
     * See {@link #addAccountFromActivity(Activity, int, AmConfig)}
     * @param fragment
     * @param requestCode request code of the started activity
     * @param config
     */
    void addAccountFromFragment(Fragment fragment, int requestCode, AmConfig config);

    /**
     * See {@link #addAccountFromActivity(Activity, int, AmConfig)}
     * @param fragment
     * @param requestCode request code of the started activity
     * @param config
     */
    void addAccountFromFragment(android.support.v4.app.Fragment fragment, int requestCode, AmConfig config);

    /**
     * Synchronous counterpart of getAuthToken: it returns the token string instead of a future and
     * declares the same three checked exceptions that AccountManagerFuture.getResult declares, so
     * callers handle the same failures either way.
     */
    String blockingGetAuthToken(Account account, AmConfig configuration)
            throws AuthenticatorException, OperationCanceledException, IOException;

    /**
     * Return authorization token used for Yandex api server queries.
     * @param account account to get the token for.
     * @param callback asynchronous callback.
     * @param configuration client configuration.
     * @return future of the result bundle.
     */
    AccountManagerFuture<Bundle> getAuthToken(Account account,
                                              AccountManagerCallback<Bundle> callback,
                                              AmConfig configuration);

    /**
     * See {@link #getAuthToken(Account, AccountManagerCallback, AmConfig)}
     * @param handler handler to invoke the callback on
     */
    AccountManagerFuture<Bundle> getAuthToken(Account account,
                                              AccountManagerCallback<Bundle> callback,
                                              AmConfig configuration,
                                              Handler handler);

    /**
     * Takes only the token string, with no account or configuration.
     */
    void invalidateAuthToken(String token);


    /**
     * Has the same parameter shape as the Handler-taking removeAccount of
     * android.accounts.AccountManager, with a Boolean result; unlike getAuthToken it takes no
     * AmConfig.
     */
    AccountManagerFuture<Boolean> removeAccount(Account account,
                                                AccountManagerCallback<Boolean> callback,
                                                Handler handler);

    /**
     * Returns auth token for the given credentials.
     *
     * @param credentials {@linkplain Credentials} instance
     * @param remoteCallback asynchronous callback
     * @param config client configuration
     * @return future of the result bundle
     */
    Future<Bundle> getAuthTokenByCredentials(Credentials credentials,
                                             YandexAccountManagerCallback<Bundle> remoteCallback,
                                             AmConfig config);

    /**
     * @see #getAuthTokenByCredentials(Credentials, YandexAccountManagerCallback, AmConfig)
     * @param handler handler to invoke the callback on
     */
    Future<Bundle> getAuthTokenByCredentials(Credentials credentials,
                                             YandexAccountManagerCallback<Bundle> remoteCallback,
                                             AmConfig config,
                                             Handler handler);

    /**
     * @param account             account
     * @param action              action
     * @param amConfig            client configuration
     * @param yandexAccountManagerCallback callback
     */
    Future<Bundle> subscribeToService(Account account, final int action,
                                      final AmConfig amConfig, YandexAccountManagerCallback<Bundle> yandexAccountManagerCallback);

    /**
     * Method asynchronously requests payment token.
     * @param credentials
     * @param remoteCallback
     * @param config
     * @return Future with implementation of cancel and get methods.
     */
    Future<Bundle> getPaymentToken(Credentials credentials,
                                   YandexAccountManagerCallback<Bundle> remoteCallback,
                                   AmConfig config);

    /**
     * @see #getPaymentToken(Credentials, YandexAccountManagerCallback, AmConfig)
     * @param handler handler to invoke the callback on
     */
    Future<Bundle> getPaymentToken(Credentials credentials,
                                   YandexAccountManagerCallback<Bundle> remoteCallback,
                                   AmConfig config,
                                   Handler handler);

    /**
     * Returns an intent for bind social account
     * @param origin - social provider name
     * @param nativToken - social token
     * @param config - sdk config
     * @return intent for binding the social account
     */
    Intent getSocialBindIntent(String origin, String nativToken, AmConfig config);

    /**
     * Add listener that will get notification for every yandex accounts updates
     * @param listener instance of {@link OnYandexAccountsUpdateListener}
     */
    void addOnYandexAccountsUpdateListener(OnYandexAccountsUpdateListener listener);

    /**
     * Удаление указанного ранее обработчика обновления списка аккаунтов.
     * @param listener ранее зарегистрированный обработчик
     */
    void removeOnYandexAccountsUpdateListener(OnYandexAccountsUpdateListener listener);

    /**
     * Exchanges a cookie and an origin for a result Bundle; unlike getAuthTokenByCredentials and
     * getPaymentToken it has no Handler overload, and its callback comes after the config rather
     * than before it.
     */
    Future<Bundle> authorizeByCookie(String cookie,
            String origin,
            AmConfig amConfig,
            YandexAccountManagerCallback<Bundle> yandexAccountManagerCallback);
}
