/*
 * Performs one password login as a Callable task. It builds login parameters from the config, the
 * credentials' login and the service, and returns the result of PasswordAuthenticator.authenticate
 * as the task's value.
 */
package com.yandex.auth.login;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.Credentials;
import com.yandex.auth.authenticator.password.LoginAuthParams;
import com.yandex.auth.authenticator.password.PasswordAuthenticator;

import java.util.concurrent.Callable;

final class PasswordLoginCallable implements Callable {
    private PasswordLoginPresenter owner;
    private AmConfig config;
    private AmTypes.Service service;
    private Credentials credentials;

    PasswordLoginCallable(PasswordLoginPresenter passwordLoginPresenter, AmConfig uriConfig, Credentials loginCreds, AmTypes.Service serv) {
        owner = passwordLoginPresenter;
        config = uriConfig;
        credentials = loginCreds;
        service = serv;
    }

    @Override
    public final Object call() throws Exception {
        // externalSource is read from the presenter when call runs, not when the callable is
        // built; login assigns it before submitting.
        return new PasswordAuthenticator(
                new LoginAuthParams(config, credentials.getLogin(), service),
                credentials, owner.externalSource).authenticate();
    }
}
