/*
 * Activity with no layout that binds a social login to an existing account. It reads two required
 * extras, looks the account up, and either cancels with a status extra or starts a SocialAuthFlow
 * with the account's password. The flow's callbacks end it: cancel and login error give
 * RESULT_CANCELED, retry gives RESULT_OK.
 */
package com.yandex.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.yandex.auth.base.AmActivity;
import com.yandex.auth.login.AuthToken;
import com.yandex.auth.core.AccountManagerFactory;
import com.yandex.auth.social.SocialAuthFlow;

/*
* To run this activity use explicit intent with two params in extras:
* com.yandex.auth.EXTRA_AUTHENTICATION_CODE and com.yandex.auth.EXTRA_ACCOUNT_NAME
* If the account is not found, the result is canceled and carries
* the "status" extra set to "account_not_found".
* */
public class SocialBindActivity extends AmActivity
    implements SocialAuthFlow.ActivityHost, SocialAuthFlow.AuthCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSync();
        // getRequiredExtra throws IllegalStateException when extras or the key are missing, so a
        // bad intent crashes in onCreate before any result is set.
        authenticationCode = getRequiredExtra("com.yandex.auth.EXTRA_AUTHENTICATION_CODE");
        accountName = getRequiredExtra("com.yandex.auth.EXTRA_ACCOUNT_NAME");

        YandexAccount account =
            AccountManagerFactory.getAccountManager(SocialBindActivity.this).getAccount(accountName);
        // The only exit that attaches data: RESULT_CANCELED with status "account_not_found".
        if (account == null) {
            Intent intent = new Intent();
            intent.putExtra("status", "account_not_found");
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        } else {
            if (socialAuthenticator == null) {
                socialAuthenticator = new SocialAuthFlow(this, config, this);
            }
            // Passes the stored password of the looked-up account and true as the third argument.
            socialAuthenticator.startAuth(authenticationCode, account.getPassword(), true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needed because the flow is never created when the account was not found.
        if (socialAuthenticator != null) {
            socialAuthenticator.onActivityResult(requestCode, resultCode, data);
        }
    }

    private String getRequiredExtra(String key) {
        if (getIntent().getExtras() == null) {
            throw new IllegalStateException("Intent extras is null");
        }
        String result = getIntent().getExtras().getString(key);
        if (result == null) {
            throw new IllegalStateException(key + " can't be null.");
        }
        return result;
    }

    @Override
    public final void onAuthStarted() {
    }

    @Override
    public final void onCancel() {
        finishWithResult(Activity.RESULT_CANCELED);
    }

    @Override
    public final void onRetry() {
        finishWithResult(Activity.RESULT_OK);
    }

    @Override
    public final void onLoginSuccess(AuthToken token, String login, String password) {
    }

    @Override
    public final void onLoginError(String message, VolleyError error) {
        finishWithResult(Activity.RESULT_CANCELED);
    }

    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    protected final int getLayoutId() {
        // Zero means this activity supplies no layout of its own.
        return 0;
    }

    /**
     * Sets the result code without a data intent, so these results carry no extras.
     */
    private void finishWithResult(int result) {
        setResult(result);
        this.finish();
    }

    private String authenticationCode;
    private String accountName;
    private SocialAuthFlow socialAuthenticator;

}
