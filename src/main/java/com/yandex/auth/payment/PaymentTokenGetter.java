package com.yandex.auth.payment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.login.AuthToken;
import com.yandex.auth.util.AuthUtils;

import java.util.Collection;
import java.util.Date;

/**
 * This class helps obtaining token to use in payment services. It hides the
 * complexity of getting and acquiring payment service tokens from the user of
 * the API. The token is delivered to a {@link PaymentTokenListener}
 * implemented by the given Activity or target Fragment.
 * <p>
 * If the token is fresh it is retrieved from local storage and returned
 * immediately. If there is no token or it is stale a dialog is shown to the
 * user where (s)he can re-enter the credentials to acquire the payment service
 * token.
 * <p>
 * To get a working solution you can simply follow steps:
 * <li>Create an instance of {@link PaymentTokenGetter}.
 * <li>Let your Activity or Fragment implement {@link PaymentTokenListener}.
 * <li>Call {@link #getOrRenewToken(FragmentActivity, String, Fragment)} or
 * {@link #renewPaymentToken(FragmentActivity, String, Fragment)}.
 */
public class PaymentTokenGetter {
    /**
     * The tag is taken from PaymentTokenDialog, so it is also the fragment tag under which the
     * dialog is shown and looked up by showDialogOnce.
     */
    private static final String TAG = AuthUtils.getClassName(PaymentTokenDialog.class);

    /**
     * Kept to open the token database on each lookup.
     */
    private Context context;
    private AmConfig config;

    /**
     * Options key for the OK button text. The text should be localized.
     */
    public static final String KEY_OK_BUTTON = "ok_button"; //$NON-NLS-1$

    /**
     * The config supplies the payment client ID and is passed on to the dialog's arguments.
     */
    public PaymentTokenGetter(Context context, AmConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Scans the given parameters to find an object implementing the
     * {@link PaymentTokenListener} interface.
     *
     * @param activity Activity which may implement the
     *            {@link PaymentTokenListener} interface
     * @param fragment Fragment which may implement the
     *            {@link PaymentTokenListener} interface
     * @return listener or null
     */
    static PaymentTokenListener findListener(final FragmentActivity activity, final Fragment fragment) {
        // The activity is checked first, so when both the activity and the fragment implement the
        // listener, the activity receives the result.
        if (activity != null && activity instanceof PaymentTokenListener) {
            final PaymentTokenListener listener = (PaymentTokenListener)activity;
            return listener;
        }
        if (fragment != null && fragment instanceof PaymentTokenListener) {
            final PaymentTokenListener listener = (PaymentTokenListener)fragment;
            return listener;
        }
        return null;
    }

    /**
     * Assuming the given {@link PaymentTokenListener} is either implemented by
     * the given {@link FragmentActivity} or {@link Fragment} this method
     * retrieves the cached payment service token if it is still valid. If
     * it is stale a dialog is shown to the user asking him to re-acquire a
     * fresh token.
     *
     * @param activity activity to render dialog in
     * @param account account to use; shown in the dialog with the login
     *            domain appended
     * @param fragment fragment result will be delivered to, can be null
     */
    public void getOrRenewToken(final FragmentActivity activity, final String account,
            final Fragment fragment) {
        getOrRenewToken(activity, account, fragment, null);
    }

    /**
     * Assuming the given {@link PaymentTokenListener} is either implemented by
     * the given {@link FragmentActivity} or {@link Fragment} this method
     * retrieves the cached payment service token if it is still valid. If
     * it is stale a dialog is shown to the user asking him to re-acquire a
     * fresh token. The dialog can be customized by the given options.
     *
     * @param activity activity to render dialog in
     * @param account account to use; shown in the dialog with the login
     *            domain appended
     * @param fragment fragment result will be delivered to, can be null
     * @param options dialog options, see {@link #KEY_OK_BUTTON}
     */
    public void getOrRenewToken(final FragmentActivity activity, final String account,
            final Fragment fragment, final Bundle options) {
        // Stored tokens are keyed by client ID and login, so the payment service's own client ID
        // is needed to find them.
        final String payClientId = config.getClientIdForService(AmTypes.Service.PAYMENT);
        final String token = getPaymentToken(payClientId, account);
        // A cached token is delivered at once and no dialog is shown; otherwise the dialog is
        // shown and the listener is called later.
        if (token != null) {
            final PaymentTokenListener listener = findListener(activity, fragment);
            listener.paymentTokenAcquired(token);
        } else {
            renewPaymentToken(activity, account, fragment, options);
        }
    }

    /**
     * Retrieves the cached payment service token. Returns null if it does not
     * exist or is stale.
     *
     * @param payClientId ID of pay client
     * @param account account of current user
     * @return payment service token or null
     */
    public String getPaymentToken(final String payClientId, final String account) {
        // A new helper is opened on every call, so nothing is held between lookups.
        final TokenStore store = new TokenDatabase(context);
        // The store already returns only rows whose stored expiry is later than the current time.
        final Collection<AuthToken> tokens = store.loadTokens(account, payClientId);
        final Date now = new Date();
        // The expiry is checked again here, and the first token that has not expired is returned.
        // With several valid rows, which one wins depends on the store's result order.
        for (final AuthToken token : tokens) {
            final Date expires = AuthUtils.copyDate(token.expiry);
            if (expires.after(now)) {
                return token.token;
            }
        }
        return null;
    }

    /**
     * Same as {@link #renewPaymentToken(FragmentActivity, String, Fragment, Bundle)}
     * with null for options.
     *
     * @param activity activity to render dialog in
     * @param account account of user to acquire new token for
     */
    public void renewPaymentToken(final FragmentActivity activity, final String account,
            final Fragment targetFragment) {
        // Uses the activity's fragment manager, so the dialog belongs to the activity even when a
        // target fragment receives the result.
        showTokenDialog(activity.getSupportFragmentManager(), account, targetFragment, null);
    }

    /**
     * Renews the payment service token. It will pop up a dialog asking the user
     * to input his credentials: password and captcha (when necessary). This
     * method does not return a result, however, {@link PaymentTokenListener}
     * will be notified when the user acquires a new token.
     *
     * @param activity activity to render dialog in
     * @param account account of user to acquire new token for
     * @param targetFragment in case activity is not the
     *            {@link PaymentTokenListener}
     * @see #getOrRenewToken
     * @param options options such as localized OK button text; See
     *        {@link PaymentTokenGetter#KEY_OK_BUTTON}
     */
    public void renewPaymentToken(final FragmentActivity activity, final String account,
            final Fragment targetFragment, final Bundle options) {
        showTokenDialog(activity.getSupportFragmentManager(), account, targetFragment, options);
    }

    /**
     * The target fragment may be null, in which case the dialog reports to its activity.
     */
    private void showTokenDialog(final FragmentManager fm, final String account,
            final Fragment targetFragment,
            final Bundle options) {
        // The account, config and options travel as fragment arguments, so the dialog can rebuild
        // them after the system recreates it.
        final Bundle args = PaymentTokenDialog.createArguments(config, account, options);
        final PaymentTokenDialog dialog = new PaymentTokenDialog();
        dialog.setArguments(args);
        // The request code is not read back; the target fragment is only used to find the
        // listener.
        dialog.setTargetFragment(targetFragment, 0);
        // showDialogOnce uses TAG, so repeated calls should not stack a second dialog.
        AuthHelper.showDialogOnce(fm, dialog, TAG);
    }
}
