/*
 * Reconciles three account lists when this app owns the authenticator for the system account type:
 * the local accounts database, the system account manager's accounts, and the "old" accounts from
 * the default remote manager. Managed accounts, of type "managed_v1", live only in the local
 * database, and non-managed ones are what gets pushed to the system. execute decides whether to
 * report, rebuilds and saves the local list, pushes to the system when needed and asks
 * BackupScheduler to tell the server. BootState couples it to AuthServiceToggleCommand:
 * account-change runs are skipped during boot, and any other run clears the boot flag.
 */
package com.yandex.auth.sync.command;

import android.accounts.Account;

import com.yandex.auth.analytics.AccountsCollector;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.core.AccountManagerApi;
import com.yandex.auth.core.AccountManagerFactory;
import com.yandex.auth.core.LocalAccount;
import com.yandex.auth.sync.BackupScheduler;
import com.yandex.auth.sync.BootState;
import com.yandex.auth.sync.database.AccountsDatabase;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.UriUtils;

import java.util.ArrayList;
import java.util.List;

public class IntentSyncCommand extends AccountAwareCommand {

    private static final String TAG = AuthUtils.getClassName(IntentSyncCommand.class);

    /**
     * Static, so it is shared by every instance; when true, execute passes the remote legacy
     * accounts to analytics.
     */
    private static boolean skipSync = false;

    public static void setSkipSync(boolean skipSync) {
        IntentSyncCommand.skipSync = skipSync;
    }

    public IntentSyncCommand(String name) {
        super(name);
        remoteAccounts = AccountManagerFactory.createDefaultManager(context);
        systemAccounts = AccountManagerFactory.getAccountManager(context);
        analytics = new AccountsCollector();
    }

    /**
     * Set by the caller before execute; true marks a run triggered by a change in system accounts.
     */
    public boolean accountsChanged;

    private AccountManagerApi remoteAccounts;
    private AccountManagerApi systemAccounts;
    private AccountsCollector analytics;

    @Override
    public final void execute() {

        boolean reportToServer;
        boolean syncRequired = true;

        // Nothing happens unless this app is the authenticator's package.
        if (accountProvider.isCurrentPackage()) {

            final BootState bootState = BootState.getInstance();
            new StringBuilder("isBootInProgress: ").append(bootState.bootInProgress);
            final boolean bootInProgress = bootState.bootInProgress;

            if (accountsChanged && bootInProgress) {
                // accounts changed while boot is in progress; these changes are ignored
            } else {
                new StringBuilder("Accounts changed: ").append(accountsChanged).append(", boot in progress: ").append(bootInProgress);

                // load accounts from local db(cache)
                List<LocalAccount> localAccounts = new AccountsDatabase().getAccounts();

                // remote accounts differ from the managed ones, or system accounts differ from the local ones
                reportToServer = !UriUtils.haveSameExtraData(getRemoteAccounts(), getManagedAccounts(localAccounts))
                        || needsUpdate(localAccounts);

                // On an account change the system becomes the source for non-managed accounts: the
                // list becomes the managed ones plus the current system accounts. syncRequired
                // drops to false, so a push happens only if syncAccounts reports a change.
                if (accountsChanged) {
                    // keep managed accounts, take the rest from the system
                    List<LocalAccount> managed = getManagedAccounts(localAccounts);
                    localAccounts.clear();
                    localAccounts.addAll(managed);
                    localAccounts.addAll(getSystemAccounts());
                    syncRequired = false;
                }

                // The compound |= always evaluates syncAccounts, so the list is rebuilt even when
                // a push is already required.
                syncRequired |= syncAccounts(localAccounts);
                new AccountsDatabase().saveAccounts(localAccounts);

                // push accounts to the system if needed
                if (syncRequired) {
                    // Only non-managed accounts are offered to the system.
                    pushAccounts(filterByManaged(localAccounts, false));
                }

                if (reportToServer) {
                    BackupScheduler.sendLoginAccountsChanged(context);
                }

                // The boot flag is cleared only by runs that were not triggered by an account
                // change.
                if (!accountsChanged) {
                    // reset boot state
                    BootState.getInstance().bootInProgress = false;
                }

                if (skipSync) {
                    Account[] remoteToInsert = remoteAccounts.getLegacyAccounts();
                    analytics.reportAccounts(remoteToInsert);
                }
            }
        }
    }

    /**
     * Rebuilds localAccounts in place and returns whether anything changed. When an authenticator
     * for the old account type is registered, the list becomes the non-managed accounts minus
     * those also in the remote list, followed by every remote account, so managed accounts are
     * dropped. Otherwise each managed account is copied as a new "login" account with the same
     * name, password, extra data and affinity, and the list holds only non-managed accounts and
     * those copies.
     */
    private boolean syncAccounts(List<LocalAccount> localAccounts) {

        final List<LocalAccount> managed = filterByManaged(localAccounts, true);
        final List<LocalAccount> nonManaged = filterByManaged(localAccounts, false);

        boolean hasOldAccounts = accountProvider.getPackageForType(Authenticator.getOldAccountTypeInSystem()) != null;

        boolean updated = false;

        if (hasOldAccounts) {

            final List<LocalAccount> remoteToInsert = getRemoteAccounts();

            // drop non-managed accounts that also come from the remote list

            for (LocalAccount accountToInsert : (Iterable<LocalAccount>) AuthUtils.orEmptyIterable(remoteToInsert)) {
                // Example: local non-managed "a" also arrives from the remote list, so it is
                // dropped here and updated becomes true. The remote copy is appended below, so "a"
                // appears once.
                if (!managed.contains(accountToInsert) && nonManaged.contains(accountToInsert)) {
                    nonManaged.remove(accountToInsert);
                    updated = true;
                }
            }

            // update local cache
            localAccounts.clear();
            localAccounts.addAll(nonManaged);

            // The loop above tolerates a null remote list through orEmptyIterable, but addAll
            // would not, hence the check.
            if (remoteToInsert != null) {
                localAccounts.addAll(remoteToInsert);
            }
        } else {

            for (LocalAccount account : (Iterable<LocalAccount>) AuthUtils.orEmptyIterable(managed)) {
                new StringBuilder("Inserting old account ").append(account.name).append(" to system");
                nonManaged.add(
                        new LocalAccount(
                                account.name,
                                account.getPassword(),
                                "login",
                                account.extraData,
                                account.getAffinity())
                );

                // Example: two managed accounts give two "login" copies and true; no managed
                // accounts give false and a list of the non-managed ones.
                updated = true;
            }
            // update local cache
            localAccounts.clear();
            localAccounts.addAll(nonManaged);
        }

        return updated;
    }

    /**
     * True when the system accounts and the local non-managed accounts differ by
     * UriUtils.haveSameExtraData.
     */
    private boolean needsUpdate(List<LocalAccount> accounts) {
        return !UriUtils.haveSameExtraData(
                getSystemAccounts(),
                filterByManaged(accounts, false)
        );
    }

    /**
     * Splits the list by whether the account type equals "managed_v1". A null list gives an empty
     * result, and getAccountType must not return null.
     */
    private static List<LocalAccount> filterByManaged(List<LocalAccount> accounts, boolean isManaged) {
        List<LocalAccount> result = new ArrayList<LocalAccount>();

        for (LocalAccount each : (Iterable<LocalAccount>) AuthUtils.orEmptyIterable(accounts)) {
            if (each.getAccountType().equals("managed_v1") == isManaged) result.add(each);
        }

        return result;
    }

    private static List<LocalAccount> getManagedAccounts(List<LocalAccount> accounts) {
        return filterByManaged(accounts, true);
    }

    private List<LocalAccount> getRemoteAccounts() {
        return remoteAccounts.getOldAccounts();
    }

    private List<LocalAccount> getSystemAccounts() {
        return systemAccounts.findAccounts(62, false, null);
    }

    /**
     * First removes each system account whose name is not among the logins in toInsert, then adds
     * each non-managed account from toInsert.
     */
    private void pushAccounts(List<LocalAccount> toInsert) {
        new StringBuilder("Inserting accounts to system: ").append(UriUtils.joinList(toInsert));

        // remove system accounts that are not in the list
        final Iterable<LocalAccount> old = AuthUtils.orEmptyIterable(
                systemAccounts.findAccounts(62, false, null)
        );

        for (Account existed : old) {
            if (!UriUtils.containsLogin(toInsert, existed.name)) {
                systemAccounts.removeAccount(existed, null, null);
            }
        }

        for (LocalAccount oldAccount : (Iterable<LocalAccount>) AuthUtils.orEmptyIterable(toInsert)) {
            if (!oldAccount.getAccountType().equals("managed_v1")) {
                systemAccounts.addAccount(oldAccount);
            }
        }
    }

}
