/*
 * Keeps the social login state for its fragment: the provider list or load error, the auth flow,
 * and a flag set while a social login is in progress. Loader callbacks and SocialAuthFlow events
 * update this state, and auth events are also forwarded to the target fragment's callback. Each
 * update calls notifyTargetFinished, so the fragment redraws. After a network failure, a
 * connectivity receiver is registered to retry the load. It is unregistered after a successful
 * load or when the work is released.
 */
package com.yandex.auth.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;

import com.android.volley.VolleyError;
import com.yandex.auth.base.BaseWorkFragment;
import com.yandex.auth.reg.data.ResponseBase;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.reg.data.SocialProvidersResponse;
import com.yandex.auth.social.ProvidersCallback;
import com.yandex.auth.social.ProvidersLoader;
import com.yandex.auth.social.SocialAccount;
import com.yandex.auth.social.SocialAuthFlow;

import java.util.Collection;

public class SocialLoginPresenter extends BaseWorkFragment implements SocialAuthFlow.ActivityHost,
        SocialAuthFlow.AuthCallback, ProvidersCallback {

    /**
     * Non-null only while registered with context; unregisterReceiver nulls it, so each
     * registration is undone once.
     */
    private BroadcastReceiver connectivityReceiver;
    ProvidersLoader socialHelper;
    SocialAuthFlow socialFlow;
    /**
     * The fragment sets this to the application context, and receiver registration relies on it,
     * so it must be set before a failure callback.
     */
    Context context;
    /**
     * True from onAuthStarted until a cancel, success or error; while it is set, the fragment
     * shows the loading view.
     */
    boolean cancelled;

    int state = SocialLoginPresenter.LoginState.INITIAL;
    Collection<SocialAccount> providers;
    ResponseBase error;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (socialFlow != null) {
            // Activity results go to the flow only once it exists; the fragment creates it on the
            // first LOADED redraw.
            socialFlow.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public final void onProvidersLoaded(final ProvidersLoader helper) {
        state = LoginState.LOADED;
        providers = helper.getProviders();
        notifyTargetFinished();
        // Providers have arrived, so no more connectivity retries are needed.
        unregisterReceiver();
    }

    @Override
    public final void onProvidersFailed(final SocialProvidersResponse result) {
        state = LoginState.ERROR;
        error = result;
        notifyTargetFinished();

        // Only network errors trigger retries, and other failures simply stay in ERROR; the null
        // check prevents a second receiver on repeated failures.
        if (result.getStatus() == ResponseStatus.NETWORK_ERROR) {
            if (connectivityReceiver == null) {
                connectivityReceiver = new ConnectivityReceiver(this);
                context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    @Override
    protected final void releaseWork() {
        unregisterReceiver();
    }

    private void unregisterReceiver() {
        if (connectivityReceiver != null) {
            // Nulling the field after unregistering stops a later call from unregistering the same
            // receiver again, which Android rejects with an exception.
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    @Override
    public final void onAuthStarted() {
        cancelled = true;
        // The target is told first; notifyTargetFinished then makes it redraw with cancelled set,
        // which shows the loading view.
        getTargetCallback().onAuthStarted();
        notifyTargetFinished();
    }

    @Override
    public final void onCancel() {
        clearCancelled();
        getTargetCallback().onCancel();
    }

    @Override
    public final void onLoginSuccess(final AuthToken token, final String login, final String passToken) {
        clearCancelled();
        getTargetCallback().onLoginSuccess(token, login, passToken);
    }

    @Override
    public final void onLoginError(final String key, final VolleyError message) {
        clearCancelled();
        getTargetCallback().onLoginError(key, message);
    }

    @Override
    public final void onRetry() {

    }

    @Override
    public final Context getContext() {
        // The flow's host context is the current activity, which is null while the fragment is
        // detached.
        return getActivity();
    }

    private void clearCancelled() {
        cancelled = false;
        notifyTargetFinished();
    }

    private SocialAuthFlow.AuthCallback getTargetCallback() {
        final Fragment target = getTargetFragment();
        // The target fragment must implement AuthCallback, otherwise the cast throws.
        return target == null ? null : (SocialAuthFlow.AuthCallback) target;
    }

    static final class LoginState {
        public static int[] getValues() {
            // Returns a copy, so the shared array stays unchanged.
            return SocialLoginPresenter.LoginState.VALUES.clone();
        }

        static final int INITIAL = 1;
        static final int LOADING = 2;
        static final int ERROR = 3;
        static final int LOADED = 4;

        private static final int[] VALUES = {
                INITIAL,
                LOADING,
                ERROR,
                LOADED
        };
    }
}
