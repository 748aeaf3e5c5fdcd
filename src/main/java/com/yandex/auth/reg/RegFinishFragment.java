/*
 * Final registration screen: it runs XTokenTask to obtain a token and, on success, stores the new
 * account and hands it back to the calling activity. The task lives in a retained
 * FinishTaskFragment whose getListener returns its target screen, so after a rotation the result
 * reaches the current instance. The screen has no form fields, so its field maps are null and its
 * listener binding only wires the retry and cancel buttons.
 */
package com.yandex.auth.reg;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.R;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.login.AuthToken;
import com.yandex.auth.core.AccountManagerFactory;
import com.yandex.auth.reg.data.OAuthResponse;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.reg.tasks.TaskOwner;
import com.yandex.auth.reg.tasks.XTokenTask;
import com.yandex.auth.reg.validation.NoOpValidation;
import com.yandex.auth.reg.validation.Validator;
import com.yandex.auth.util.AuthUtils;

import java.util.Map;

public class RegFinishFragment extends BaseRegFragment
        implements View.OnClickListener, XTokenTask.XTokenListener {

    private Button tryAgainButton;
    private Button cancelButton;
    private FinishTaskFragment afterRegistrationTask;
    private SharedPreferences prefs;

    static {
        AuthUtils.getClassName(RegFinishFragment.class);
    }

    @Override
    protected final Validator createValidator() {
        return new NoOpValidation(this);
    }

    @Override
    protected final Map<String, String> getFieldIds() {
        return null;
    }

    @Override
    protected final Map<String, Integer> getErrorViewIds() {
        return null;
    }

    @Override
    protected final Map<String, Integer> getHintViewIds() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = super.createFormView(inflater, container, R.layout.am_reg_finish);

        tryAgainButton = (Button) root.findViewById(R.id.try_again);
        cancelButton = (Button) root.findViewById(R.id.cancel);

        bindFieldListeners();
        return root;
    }

    @Override
    protected final int getHeaderResId() {
        return R.string.reg_finish_header;
    }

    /**
     * Replaces the field-watcher binding; it runs from onCreateView and again from
     * onViewStateRestored, which is harmless because setOnClickListener replaces the earlier
     * listener.
     */
    @Override
    protected final void bindFieldListeners() {
        tryAgainButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        prefs = AuthHelper.getRegistrationPreferences();
        // Looking the holder up by tag lets a rotated screen reuse the task that is already
        // running.
        afterRegistrationTask = findOrAddFragment(FinishTaskFragment.class, "Reg.AfterRegistration");
        afterRegistrationTask.refreshPrefs();

        showProgress();
        // The task starts only on a fresh creation, after cancelling any earlier task; after a
        // restore, the retained holder's task keeps running and reports through onResult.
        if (savedInstanceState == null) {
            FinishTaskFragment.cancelTask(afterRegistrationTask.task);
            afterRegistrationTask.task = new XTokenTask(afterRegistrationTask,
                    afterRegistrationTask.getAmConfig());
            afterRegistrationTask.task.execute();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the holder's target so it no longer points to this instance.
        RegFinishFragment.clearTargetFragment(afterRegistrationTask);
    }

    @Override
    public void onClick(View v) {
        // Retry disables itself until onResult enables it again, and cancels any running task
        // before starting a new one.
        if (v == tryAgainButton) {
            tryAgainButton.setEnabled(false);
            showProgress();

            BaseTaskHolder.cancelTask(afterRegistrationTask.task);
            afterRegistrationTask.task = new XTokenTask(afterRegistrationTask,
                    afterRegistrationTask.getAmConfig());
            afterRegistrationTask.task.execute();
        } else if (v == cancelButton) {
            BaseTaskHolder.cancelTask(afterRegistrationTask.task);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        }
    }

    @Override
    public final void onResult(OAuthResponse data) {
        hideProgress();
        tryAgainButton.setEnabled(true);

        if (data.getStatus() == ResponseStatus.OK) {
            String type = prefs.getString("registration.type", null);
            String accountType = "login";
            String login = prefs.getString("registration.form.login", null);

            if ("phonish".equals(type)) {
                accountType = "phone";
                login = prefs.getString("registration.form.phone", null);
            }

            AuthToken token = data.credentials;
            YandexAccount a = YandexAccount.newInstance(login, token.token,
                    token.scope, accountType, getConfig().getAffinity());

            new StringBuilder("Saving account: ").append(a.toString());
            AccountManagerFactory.getAccountManager(getActivity()).addAccount(a);
            AnalyticsReporter.trackAccountAction(a, "registration");
            AnalyticsReporter.registrationEnded(a.getAccountType());
            AuthHelper.clearRegistrationForm();

            if ("retail".equals(prefs.getString("registration.type", null))) {
                RegistrationPrefs.clearRetailToken(prefs);
            }

            FragmentActivity activity = getActivity();
            if (activity != null) {
                Intent result = new Intent(getActivity(), AuthenticatorActivity.class);

                result.setAction("com.yandex.auth.intent.RETURN_NEW_ACCOUNT");
                result.putExtra(AccountManager.KEY_ACCOUNT_TYPE,
                        Authenticator.getCurrentAccountTypeInSystem());
                result.putExtra(AccountManager.KEY_ACCOUNT_NAME, a.name);

                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
        } else {
            onGeneralError(data);
        }
    }

    /**
     * Retained holder for the token task; getListener gives the task this holder's target screen.
     */
    public static class FinishTaskFragment extends BaseTaskHolder implements TaskOwner {
        private XTokenTask task;

        @Override
        public final Object getListener() {
            return (RegFinishFragment) getTargetFragment();
        }
    }
}
