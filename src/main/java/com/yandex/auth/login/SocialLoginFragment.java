/*
 * Shows the social login section, with a spinner while providers load, one image button per
 * provider once loaded, or a localized error message. On first creation, onActivityCreated asks a
 * shared ProvidersLoader for providers and registers the presenter for its callbacks. updateState
 * redraws from the presenter's state whenever the presenter notifies this fragment. Auth events
 * from the flow reach this fragment through the presenter. Starting an auth shows progress;
 * cancel, success and error hide it, and success also finishes login in the host activity.
 */
package com.yandex.auth.login;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.yandex.auth.AccountType;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.R;
import com.yandex.auth.base.WorkHostFragment;
import com.yandex.auth.reg.RegistrationErrorLocalizer;
import com.yandex.auth.reg.data.ResponseBase;
import com.yandex.auth.social.ProvidersLoader;
import com.yandex.auth.social.SocialAccount;
import com.yandex.auth.social.SocialAuthFlow;
import com.yandex.auth.social.SocialButtonClickListener;
import com.yandex.auth.util.AccountSwitcher;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.UriUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SocialLoginFragment extends WorkHostFragment<SocialLoginPresenter> implements SocialAuthFlow.AuthCallback {

    private static final String TAG = AuthUtils.getClassName(SocialLoginFragment.class);

    private View loadingView;
    private LinearLayout buttonsLayout;
    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.am_credentials_social, container, false);

        loadingView = view.findViewById(R.id.am_social_loading_view);
        titleView = (TextView) view.findViewById(R.id.login_prov_buttons_title);
        buttonsLayout = (LinearLayout) view.findViewById(R.id.login_prov_buttons);

        return view;
    }

    @Override
    protected final Class getWorkFragmentClass() {
        return SocialLoginPresenter.class;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final int clientType = getConfig().getAccountType();

        // Value 8 is tested as a flag of the config's account type; if it is absent or WebView is
        // unavailable, no providers are loaded and the views keep their layout defaults.
        if (AccountType.hasType(clientType, 8)
                && !AccountSwitcher.isWebViewUnavailable(getActivity())) {
            final SocialLoginPresenter presenter = workFragment;
            // Loading starts only while the presenter is still INITIAL; a presenter in any other
            // state is simply redrawn.
            if (presenter.state == SocialLoginPresenter.LoginState.INITIAL) {
                presenter.state = SocialLoginPresenter.LoginState.LOADING;
                presenter.context = AppContext.getInstance();
                final Context appContext = presenter.context;
                // the loader is shared through a soft reference and recreated once collected
                ProvidersLoader loader;
                // A missing or cleared reference creates a new loader and starts its fetch; a live
                // loader is reused without fetching again.
                if (ProvidersLoader.instanceRef == null || (loader = ProvidersLoader.instanceRef.get()) == null) {
                    loader = new ProvidersLoader(appContext);
                    ProvidersLoader.instanceRef = new SoftReference<>(loader);
                    loader.fetch();
                }
                presenter.socialHelper = loader;
                // The presenter is registered before providers are requested, so a later load or
                // failure reaches onProvidersLoaded or onProvidersFailed.
                presenter.socialHelper.addListener(presenter);
                presenter.providers = presenter.socialHelper.getProviders();
                // A non-null list means the providers are already available and the state goes
                // straight to LOADED; otherwise it stays LOADING until a callback arrives.
                if (presenter.providers != null) {
                    presenter.state = SocialLoginPresenter.LoginState.LOADED;
                }
            }
            updateState();
        }
    }

    private void updateState() {
        // while a social login is running the loading view is shown
        final int state = ((SocialLoginPresenter) workFragment).cancelled ?
                SocialLoginPresenter.LoginState.LOADING : workFragment.state;
        switch (state) {
            case SocialLoginPresenter.LoginState.LOADED:
                Collection<SocialAccount> providers = ((SocialLoginPresenter) workFragment).providers;

                titleView.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);

                final SocialLoginPresenter presenter = workFragment;
                // The flow is created once and kept on the presenter, so it outlives redraws and
                // can receive activity results through the presenter.
                if (presenter.socialFlow == null) {
                    presenter.socialFlow = new SocialAuthFlow(presenter,
                            UriUtils.toAmConfig(presenter.getTargetFragment()), presenter);
                }
                final SocialAuthFlow flow = presenter.socialFlow;
                final ViewGroup container = buttonsLayout;
                // Old buttons are removed, so each redraw rebuilds all rows from scratch.
                container.removeAllViews();

                final int orientation = getResources().getConfiguration().orientation;
                final boolean phone = getResources().getBoolean(R.bool.am_phone);
                final int buttonsCount = providers.size();
                final boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
                // Six providers on a phone in portrait are laid out as two rows of three; every
                // other case takes its row sizes from AuthHelper.buildSocialButtonRows.
                final boolean fiscRow = isPortrait && buttonsCount == 6 && phone;
                List<Integer> buttonsRows = fiscRow ? new ArrayList<Integer>(): null;
                if (buttonsRows != null) {
                    buttonsRows.add(3);
                    buttonsRows.add(3);
                }
                buttonsRows = buttonsRows == null? AuthHelper.buildSocialButtonRows(this, buttonsCount): buttonsRows;

                // rowCapacity counts the free slots in the current row, and at zero a new row is
                // inflated with the next size. With rows [3, 3] and six providers, buttons 1 to 3
                // fill row one and buttons 4 to 6 fill row two. The row sizes must add up to at
                // least the provider count, or get(rowIndex) runs past the list.
                int rowCapacity = 0;
                int rowIndex = 0;
                ViewGroup row = null;
                LayoutInflater inflater = LayoutInflater.from(AppContext.getInstance());
                for (SocialAccount account: providers) {
                    if (rowCapacity == 0) {
                        rowCapacity = buttonsRows.get(rowIndex++);
                        row = (LinearLayout) inflater.inflate(R.layout.am_social_button_row, container, false);
                        container.addView(row);
                    }
                    final ImageButton socialButton = (ImageButton) inflater.inflate(R.layout.am_social_button, row, false);
                    // The provider's display name is appended to the content description that
                    // comes from the button layout.
                    socialButton.setContentDescription(socialButton.getContentDescription() + account.displayName);
                    socialButton.setImageDrawable(new BitmapDrawable(account.icon));
                    // Each button passes its provider code to the shared flow.
                    socialButton.setOnClickListener(new SocialButtonClickListener(flow, this, account.code));
                    row.addView(socialButton);
                    --rowCapacity;
                }
                break;
            case SocialLoginPresenter.LoginState.LOADING:
                buttonsLayout.setVisibility(View.INVISIBLE);
                titleView.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                break;
            case SocialLoginPresenter.LoginState.ERROR:
                titleView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);

                // error is set by onProvidersFailed together with the ERROR state.
                final ResponseBase error = ((SocialLoginPresenter) workFragment).error;
                if (getActivity() != null) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        AuthHelper.showMessageOnUiThread(activity, RegistrationErrorLocalizer.getErrorMessage(activity.getResources(), error.getStatus()));
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected final void handleWorkFinished() {
        // Called when the presenter notifies its target, so the view is redrawn from the
        // presenter's current state.
        updateState();
    }

    @Override
    public final void onAuthStarted() {
        // Progress stays visible from the start of a social login until it is cancelled, succeeds
        // or fails.
        showProgress();
    }

    @Override
    public final void onCancel() {
        hideProgress();
    }

    @Override
    public final void onLoginSuccess(AuthToken token, String login, String passToken) {
        hideProgress();
        final FragmentActivity activity = getActivity();
        // Login is finished only when the host is an AuthenticatorActivity; otherwise only the
        // progress is hidden.
        final AuthenticatorActivity am = activity instanceof AuthenticatorActivity ? (AuthenticatorActivity) activity : null;
        if (am != null) {
            am.finishLogin(login, token, passToken);
        }
    }

    @Override
    public final void onLoginError(String key, VolleyError message) {
        hideProgress();
    }

    @Override
    public final void onRetry() {

    }
}
