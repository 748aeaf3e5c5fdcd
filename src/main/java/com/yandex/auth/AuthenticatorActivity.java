/*
 * Runs the login screen that the account authenticator launches. onCreate resolves an optional
 * external service from the intent and tells AccountManager the request is continuing. It then
 * either starts phone registration directly, or inflates the credentials layout with its debug,
 * credentials and social fragments and wires the register, restore and skip buttons. A successful
 * login arrives through finishLogin, which stores and selects the account, fills resultBundle and
 * finishes. finish then reports that bundle, or a cancellation, to the
 * AccountAuthenticatorResponse. Nested listeners hide the logo and footer while the keyboard
 * shrinks the content.
 */
package com.yandex.auth;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.base.AmActivity;
import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.login.AuthToken;
import com.yandex.auth.login.CredentialsFragment;
import com.yandex.auth.login.DebugReportFragment;
import com.yandex.auth.login.SocialLoginFragment;
import com.yandex.auth.core.AccountManagerApi;
import com.yandex.auth.core.AccountManagerFactory;
import com.yandex.auth.reg.RegistrationHelper;
import com.yandex.auth.util.AccountSwitcher;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.ResourceResolver;

public class AuthenticatorActivity extends AmActivity implements View.OnClickListener {
    static {
        AuthUtils.getClassName(AuthenticatorActivity.class);
    }

    /**
     * Created in onCreate; both startRegistration and onActivityResult go through it, so it must
     * exist before either runs.
     */
    private RegistrationHelper registration;

    /**
     * Stays null when no external service id is given; a non-null value hides the register,
     * restore and skip buttons.
     */
    public ExternalServiceInfo externalService;
    private AccountAuthenticatorResponse accountAuthenticatorResponse = null;
    /**
     * Set only by finishLogin; finish sends it as the success result, and its absence means
     * cancellation.
     */
    private Bundle resultBundle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registration = new RegistrationHelper(config);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("com.yandex.auth.EXTRA_EXTERNAL_SERVICE_ID")) {
            int id = extras.getInt("com.yandex.auth.EXTRA_EXTERNAL_SERVICE_ID");

            // Id 0 means no external service. Ids 1 and 3 are built here with their logo
            // drawables, ids 2, 4 and 5 come from AuthHelper factories, and any other non-zero id
            // falls back to createYandexProvider.
            if (id != 0) {
                externalService = (id == 1)
                        ? new ExternalServiceInfo(1, R.drawable.am_external_logo_google)
                        : (id == 2)
                        ? AuthHelper.createYahooProvider()
                        : (id == 3)
                        ? new ExternalServiceInfo(3, R.drawable.am_external_logo_mailru)
                        : (id == 4)
                        ? AuthHelper.createRamblerProvider()
                        : (id == 5)
                        ? AuthHelper.createOutlookProvider()
                        : AuthHelper.createYandexProvider();

            }
        }

        accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (accountAuthenticatorResponse != null) {
            // Tells AccountManager the request is still being handled, so it keeps waiting for
            // onResult or onError.
            accountAuthenticatorResponse.onRequestContinued();
        }

        ResourceResolver helper = this.themeHelper;
        FragmentManager fragmentManager;
        FragmentTransaction transaction;

        if (config.getAccountType() == AccountType.PHONE) {
            // Skipped when the activity is recreated from saved state, so a rotation does not
            // launch registration a second time.
            if (savedInstanceState == null) {
                startRegistration();
            }
        } else {
            ViewGroup contentRoot = (ViewGroup) findViewById(R.id.am_credentials_root);
            ViewGroup contentWrapper = (ViewGroup) findViewById(R.id.am_credentials_wrapper);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(helper.resolveLayoutId(R.layout.am_credentials_main_fragment), contentWrapper);
            // Inflated with attachToRoot false, so the returned view is the footer itself; both
            // addView and the keyboard listener below need that view.
            View footer = layoutInflater.inflate(helper.resolveLayoutId(R.layout.am_credentials_footer), contentRoot, false);
            contentRoot.addView(footer);

            View logo = findViewById(R.id.am_credentials_debug_logo);
            // Only for themes that collapse on keyboard: the logo and footer are hidden when the
            // content root becomes too short.
            if (helper.collapsesOnKeyboard()) {
                final View root = findViewById(R.id.am_content_root);
                int minHeight = getResources().getDimensionPixelSize(R.dimen.am_min_credentials_height);
                KeyboardVisibilityListener keyboardShowListener = new KeyboardVisibilityListener(root, new View[]{logo, footer}, minHeight);
                keyboardShowListener.view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardShowListener);
            }
            fragmentManager = getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();
            // All three fragments go into one transaction and are committed together.
            replaceFragment(R.id.am_credentials_debug_logo, new DebugReportFragment(), fragmentManager, transaction);
            replaceFragment(R.id.am_credentials_main_content, new CredentialsFragment(), fragmentManager, transaction);
            replaceFragment(R.id.am_credentials_social, new SocialLoginFragment(), fragmentManager, transaction);
            transaction.commit();

            // Buttons absent from the inflated layout are skipped by the null check.
            for (int buttonId : new int[]{R.id.am_login_credentials_register_button, R.id.am_login_credentials_restore_button, R.id.am_login_credentials_skip_button}) {
                View view = findViewById(buttonId);
                if (view != null) {
                    view.setOnClickListener(this);
                    view.setVisibility((externalService == null) ? View.VISIBLE : View.GONE);
                }
            }
        }

        if (helper.hidesSystemUi() && AuthUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            // View.STATUS_BAR_DISABLE_BACK (hidden API)
            getWindow().getDecorView().setSystemUiVisibility(4194304);
        }
        initSync();
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.am_credentials;
    }

    @Override
    protected void onResume() {
        // A receiver passed in the extras becomes the shared AuthHelper.defaultReceiver; onDestroy
        // clears it again.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("analytics_receiver")) {
            AuthHelper.defaultReceiver = (ResultReceiver) extras.getParcelable("analytics_receiver");
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AuthHelper.defaultReceiver = null;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.am_login_credentials_register_button) {
            startRegistration();
        } else {
            if (id == R.id.am_login_credentials_restore_button) {
                AccountSwitcher.openRememberPasswordUrl(this, config);
                AnalyticsReporter.restorePassword();
            } else {
                if (id == R.id.am_login_credentials_skip_button) {
                    // Skip finishes with result code 1 (RESULT_FIRST_USER) and no login, so finish
                    // reports a cancellation if an authenticator response is pending.
                    setResult(1);
                    finish();
                }
            }
        }
    }

    private void startRegistration() {
        registration.startRegistration(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        registration.handleActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // Reports at most once: the response is nulled after use, so a second finish call sends
        // nothing.
        if (accountAuthenticatorResponse != null) {
            if (resultBundle != null) {
                accountAuthenticatorResponse.onResult(resultBundle);
            } else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }

    public final void finishLogin(String login, AuthToken token, String authId) {
        AccountManagerApi accountManager = AccountManagerFactory.getAccountManager(this);
        YandexAccount account = YandexAccount.newInstance(login, token.token, token.scope, authId, config.getAffinity());

        accountManager.addAccount(account);
        accountManager.getAccountStore().selectAccount(account);

        final String accountType = Authenticator.getCurrentAccountTypeInSystem();
        final Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, login);
        // Must be set before finish, which reads it to deliver onResult instead of the cancel
        // error.
        resultBundle = bundle;
        setResult(RESULT_OK, new Intent().putExtras(resultBundle));
        finish();

        // Runs after finish, which only schedules the activity to close, so this line still
        // executes.
        AnalyticsReporter.authenticationEnded(authId);

        new StringBuilder("Successful login with account ").append(login).append("(").append(accountType).append(")");
    }

    // Removes itself and skips the next draw
    static final class SkipNextDrawListener implements ViewTreeObserver.OnPreDrawListener {
        View view;

        private SkipNextDrawListener(View view) {
            this.view = view;
        }

        @Override
        public final boolean onPreDraw() {
            // Removing itself first makes the listener one-shot: returning false cancels only this
            // frame, and later frames draw normally.
            view.getViewTreeObserver().removeOnPreDrawListener(this);
            return false;
        }
    }

    static final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
        View view;

        private View[] views;
        private int minHeight;

        private KeyboardVisibilityListener(View view, View[] views, int minHeight) {
            this.view = view;
            this.views = views;
            this.minHeight = minHeight;
        }

        @Override
        public final void onGlobalLayout() {
            // The content counts as squeezed when it is under 80% of the window's root height and
            // also below minHeight. For example, with a 1000 px root and minHeight 700 px, a 600
            // px view hides the views, while a 750 px view leaves them visible.
            int rootHeight = view.getRootView().getHeight();
            int viewHeight = view.getHeight();
            boolean smallView = (viewHeight < rootHeight * 0.8F);

            if (smallView && viewHeight < minHeight) {
                smallView = setViewsVisibility(View.GONE);
            } else {
                smallView = setViewsVisibility(View.VISIBLE);
            }

            // The next frame is skipped only when some visibility actually changed, so steady
            // layouts draw normally.
            if (smallView) {
                SkipNextDrawListener preDrawListener = new SkipNextDrawListener(view);
                preDrawListener.view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        }

        /**
         * Returns true if any view's visibility differed and was changed; a null array returns
         * false.
         */
        private boolean setViewsVisibility(int visibility) {
            boolean changed = false;
            if (views != null) {
                for (int i = 0; i < views.length; i++) {
                    View view = views[i];
                    if (view.getVisibility() != visibility) {
                        changed = true;
                        view.setVisibility(visibility);
                    }
                }
            }
            return changed;
        }
    }
}
