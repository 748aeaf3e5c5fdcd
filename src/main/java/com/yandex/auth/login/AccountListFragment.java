/*
 * Lists the device accounts for the user to pick from, and turns a pick into an auth token
 * returned to the calling activity as its result. State lives in an AccountListLoader work
 * fragment: the host asks it for accounts on start, and handleWorkFinished reads the loader's
 * phase and fields, refreshes the list and acts on them. Picking a row, a finished add-account
 * screen or an authenticator follow-up screen all lead to fetchAuthToken. That method puts the
 * loader in WAITING_FOR_TOKEN and starts the token request with the loader as callback. On first
 * launch the config may make the host add or pick an account by itself.
 */
package com.yandex.auth.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.R;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.base.WorkHostFragment;
import com.yandex.auth.login.AccountListLoader.LoadPhase;
import com.yandex.auth.core.AccountManagerFactory;
import com.yandex.auth.util.AccountTypes;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.UriUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AccountListFragment extends
        WorkHostFragment<AccountListLoader>
        implements OnClickListener, OnItemClickListener {

    static {
        AuthUtils.getClassName(AccountListFragment.class);
    }

    /**
     * Bound in onActivityCreated. Every adapter access goes through it, so the list must not be
     * used before that point.
     */
    private ListView listView;
    /**
     * True only when the fragment starts without saved state. The automatic add-or-pick choice
     * then runs once, and does not repeat after the activity is recreated.
     */
    private boolean initialLaunch;

    @Override
    protected final Class<AccountListLoader> getWorkFragmentClass() {
        return AccountListLoader.class;
    }

    private AccountListAdapter getAccountAdapter() {
        return (AccountListAdapter) listView.getAdapter();
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);

        // A null bundle means a fresh start rather than a restore. That is what allows the
        // automatic account choice further down.
        initialLaunch = (arg0 == null);

        Activity activity = getActivity();
        listView = (ListView) activity.findViewById(R.id.am_account_list_list);
        listView.setOnItemClickListener(this);

        listView.setCacheColorHint(android.R.color.transparent);
        listView.setDividerHeight(2);

        // Single choice lets a preselected account be shown as checked, without fetching its
        // token.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        activity.findViewById(R.id.add_new_account).setOnClickListener(this);

        AccountListAdapter adapter = new AccountListAdapter(activity);
        listView.setAdapter(adapter);

        // The loader fetches accounts only while still in NO_ACCOUNTS_LOADED. On a recreated host
        // it just reports its current phase again.
        workFragment.loadAccounts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.am_accounts_list, container, false);
    }

    @Override
    protected final void handleWorkFinished() {

        // The loader's phase decides what the screen shows. The other loader fields read below are
        // only meaningful for the matching phase.
        LoadPhase phase = workFragment.phase;

        switch (phase) {
        case ACCOUNTS_LOADED:

            hideProgress();
            refreshAccountList();

            // The choices below form a cascade, and the first rule that applies wins. Skipping the
            // list always opens add-account. An empty list also opens add-account. Exactly one
            // account with single-skip enabled fetches that account's token. Otherwise a login
            // hint is looked up.
            if (initialLaunch) {
                initialLaunch = false;

                List<YandexAccount> accounts = workFragment.accounts;

                boolean choiceMade = false;

                if (getConfig().configData.mSkipAccountList) {
                    addAccount();
                    choiceMade = true;
                }

                if (!choiceMade) {
                    if (accounts.isEmpty()) {
                        addAccount();
                        choiceMade = true;
                    }
                }

                if (!choiceMade) {
                    // For example, one account with mSkipSingleAccount set goes straight to its
                    // token, and the list is never used.
                    if (accounts.size() == 1 && getConfig().configData.mSkipSingleAccount) {
                        Account account = accounts.get(0);
                        fetchAuthToken(account);
                        choiceMade = true;
                    }
                }

                if (!choiceMade) {
                    // The hint is only a login name. It is matched against two Account values
                    // built with both the current and the old account type, so an account of
                    // either type is found.
                    String loginHint = getConfig().configData.mSelectedAccount;
                    if (loginHint != null && !accounts.isEmpty()) {
                        Account currentAccount = new Account(loginHint,
                                Authenticator.getCurrentAccountTypeInSystem());
                        Account oldAccount = new Account(loginHint,
                                Authenticator.getOldAccountTypeInSystem());

                        // Only the first match is used. With accounts [a, b] and hint "b", index 1
                        // is either checked or its token fetched, depending on
                        // mShowSelectedAccount.
                        for (int i = 0; i != accounts.size(); i++) {
                            Account account = accounts.get(i);

                            if (oldAccount.equals(account) || currentAccount.equals(account)) {
                                if (getConfig().configData.mShowSelectedAccount) {
                                    listView.setItemChecked(i, true);
                                } else {
                                    fetchAuthToken(account);
                                }

                                break;
                            }
                        }
                    }
                }
            }

            break;
        case WAITING_FOR_TOKEN:

            // Progress stays visible from the moment a token is requested until the loader moves
            // to TOKEN_RECEIVED.
            showProgress();
            refreshAccountList();

            break;
        case TOKEN_RECEIVED:

            hideProgress();
            refreshAccountList();

            AccountManagerFuture<Bundle> future = workFragment.authFuture;
            try {
                // The loader only reaches TOKEN_RECEIVED from its callback, which runs once the
                // request is done. So getResult here returns the outcome or throws one of the
                // caught exceptions.
                Bundle bundle = future.getResult();
                if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    String name = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                    String type = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
                    Account account = new Account(name, type);

                    String authtoken = bundle.getString(AccountManager.KEY_AUTHTOKEN);

                    Intent intent = new Intent();
                    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME,
                            account.name);
                    intent.putExtra(
                            AccountManager.KEY_ACCOUNT_TYPE,
                            account.type);
                    intent.putExtra(
                            AccountManager.KEY_AUTHTOKEN,
                            authtoken);

                    Activity activity = getActivity();

                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                } else if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                    Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                    ConfigBuilder.putToIntent(getConfig(), intent);

                    startActivityForResult(intent, 2);
                } else if (bundle.containsKey(AccountManager.KEY_ERROR_CODE)) {
                    int errorCode = bundle.getInt(AccountManager.KEY_ERROR_CODE);
                    String errorMessage = bundle.getString(AccountManager.KEY_ERROR_MESSAGE);

                    String message = String.format(
                            Locale.US,
                            "Android Account Manager error: %s (%d)",
                            errorMessage,
                            errorCode);

                    AuthHelper.showMessageOnUiThread(getActivity(), message);
                }
            } catch (OperationCanceledException e) {
                AuthHelper.showMessageOnUiThread(getActivity(), getString(R.string.reg_error_unknown));
            } catch (IOException e) {
                AuthHelper.showMessageOnUiThread(getActivity(), getString(R.string.reg_error_network));
            } catch (AuthenticatorException e) {

                // The message shown is derived from the deepest cause's message, not from the
                // wrapper exception's message.
                Throwable cause = AuthUtils.getRootCause(e);
                String message = AccountTypes.getErrorMessage(cause.getMessage());
                AuthHelper.showMessageOnUiThread(getActivity(), message);

                // The loader is reset to its initial phase with no accounts and no future. As a
                // result, refreshAccountList shows an empty list and loadAccounts really reloads.
                AccountListLoader fragment = workFragment;
                fragment.accounts = null;
                fragment.authFuture = null;
                fragment.phase = LoadPhase.NO_ACCOUNTS_LOADED;
                fragment.notifyTargetFinished();

                // The update listener is removed here because the loadAccounts call below
                // registers the loader again.
                AccountManagerFactory.getAccountManager(AppContext.getInstance())
                        .removeOnYandexAccountsUpdateListener(fragment);

                workFragment.loadAccounts();
            }

            break;
        default:
            break;
        }
    }

    /**
     * Refresh account list with new loaded accounts.
     */
    private void refreshAccountList() {
        // Accounts can be null after a reset; orEmptyIterable then leaves the cleared adapter
        // empty.
        List<YandexAccount> accounts = workFragment.accounts;
        AccountListAdapter adapter = getAccountAdapter();

        // Clearing and re-adding everything keeps the rows in the loader's list order.
        adapter.clear();

        for (YandexAccount account : AuthUtils.orEmptyIterable(accounts)) {
            adapter.add(account);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Request code 1 matches the case 1 branch in onActivityResult. The config sent along is the
     * one attached to the loader's target fragment.
     */
    private void addAccount() {
        AccountListLoader fragment = workFragment;

        AccountManagerFactory.getAccountManager(AppContext.getInstance())
                .addAccountFromFragment(fragment.getTargetFragment(),
                        1,
                        UriUtils.toAmConfig(fragment.getTargetFragment()));
    }

    private void fetchAuthToken(Account account) {
        AccountListLoader fragment = workFragment;
        // The phase is set before the request starts. A callback that arrives at once then moves
        // it on to TOKEN_RECEIVED, not back.
        fragment.phase = LoadPhase.WAITING_FOR_TOKEN;

        // Only the analytics report depends on a non-null account. The token request below is made
        // either way.
        if (account != null) {
            AnalyticsReporter.selectedAccount(
                    AccountManagerFactory.getAccountManager(AppContext.getInstance()).getAccountType(account));
        }

        // The loader is passed as the callback, so its run method gets the future. The future is
        // also kept here so that releaseWork can cancel the request.
        fragment.authFuture = AccountManagerFactory.getAccountManager(AppContext.getInstance())
                .getAuthToken(account,
                        fragment,
                        UriUtils.toAmConfig(fragment.getTargetFragment()),
                        null);
        // The loader reports WAITING_FOR_TOKEN straight away, so the host can show progress.
        fragment.notifyTargetFinished();
    }

    @Override
    public void onClick(View view) {
        addAccount();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View rootView,
            int position, long id) {
        // The adapter holds account objects that are assignable to Account, so the clicked row
        // maps straight to the account whose token is fetched.
        Account account = (Account) getAccountAdapter().getItem(position);
        fetchAuthToken(account);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // The authenticator's own screen succeeded: the returned name and type identify the
        // account, and its token is requested again.
        case 2:
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                String name = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
                String type = extras.getString(AccountManager.KEY_ACCOUNT_TYPE);
                Account account = new Account(name, type);
                fetchAuthToken(account);
            }

            break;
        // Add-account succeeded: the token for the new account is fetched right away. The return
        // skips the cancel handling below.
        case 1:
            if (resultCode == Activity.RESULT_OK && data != null) {
                String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                String login = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                Account account = new Account(login, type);
                fetchAuthToken(account);

                return;
            }

            // Add-account was cancelled or gave no data. The activity ends cancelled when there is
            // no list to fall back on, meaning either a loaded but empty list or a skipped list.
            // Otherwise the list stays on screen.
            List<YandexAccount> accounts = workFragment.accounts;
            boolean skip = getConfig().configData.mSkipAccountList;
            if ((accounts != null && accounts.isEmpty()) || skip) {
                Activity activity = getActivity();
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }

            break;
        default:
            // Only request codes 1 and 2 are started from this fragment. Any other code throws.
            throw new IllegalArgumentException("requestCode = " + requestCode);
        }
    }

}
