/*
 * Buffers account changes in one process-wide instance and replays them against an
 * AccountManagerApi when syncToSystem is called. Callers queue accounts to add, auth tokens to
 * invalidate and account removals. A removal caller gets a DelegatingFuture at once, and it is
 * linked to the real system future only when the queue is flushed. syncToSystem adds every
 * buffered account, invalidates the tokens, applies removals only when the API reports legacy, and
 * then empties all three buffers. Listeners are held through weak references, so registering one
 * does not keep it alive, and every public method is synchronized on the instance.
 */
package com.yandex.auth.sync;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Handler;

import com.yandex.auth.OnYandexAccountsUpdateListener;
import com.yandex.auth.async.DelegatingFuture;
import com.yandex.auth.core.AccountManagerApi;
import com.yandex.auth.core.LocalAccount;
import com.yandex.auth.sync.database.AccountsDatabase;
import com.yandex.auth.util.AuthUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AccountSyncManager {

    private static final String TAG = AuthUtils.getClassName(AccountSyncManager.class);

    /**
     * Created lazily by the class-synchronized getInstance; volatile so other threads see the
     * published reference.
     */
    private static volatile AccountSyncManager instance;

    /**
     * Membership follows LocalAccount.equals, so an equal account added later replaces the stored
     * one instead of sitting beside it.
     */
    private Set<LocalAccount> accounts;
    private Set<String> tokensToInvalidate;
    private Set<AccountSyncRequest> pendingRemovals;

    private Collection<WeakReference<OnYandexAccountsUpdateListener>> listeners = new ArrayList<WeakReference<OnYandexAccountsUpdateListener>>();

    private AccountSyncManager() {
        reset();
    }

    /**
     * Swaps in new empty sets rather than clearing them. It runs at construction and at the end of
     * each syncToSystem, which holds the instance lock, so no add can interleave with a flush.
     */
    private synchronized void reset() {
        accounts = new HashSet<LocalAccount>();
        tokensToInvalidate = new HashSet<String>();
        pendingRemovals = new HashSet<AccountSyncRequest>();
    }

    public static synchronized AccountSyncManager getInstance() {
        if (AccountSyncManager.instance == null) {
            AccountSyncManager.instance = new AccountSyncManager();
        }
        return AccountSyncManager.instance;
    }

    /**
     * When an equal account is already buffered, the incoming object first takes data from the
     * stored one through mergeFrom. The stored one is then removed and the incoming one added. The
     * remove is needed because HashSet.add keeps the existing element when an equal one is
     * present.
     */
    public final synchronized void addAccount(LocalAccount account) {
        if (accounts.contains(account)) {
            for (LocalAccount existing : accounts) {
                if (existing.equals(account)) {
                    account.mergeFrom(existing);
                }
            }
        }
        accounts.remove(account);
        accounts.add(account);
    }

    public final synchronized void addTokenToInvalidate(String authToken) {
        tokensToInvalidate.add(authToken);
    }

    /**
     * Removing first means a listener registered twice is stored once, and dead references are
     * pruned as a side effect.
     */
    public final synchronized void addListener(OnYandexAccountsUpdateListener listener) {
        removeListener(listener);
        listeners.add(new WeakReference<OnYandexAccountsUpdateListener>(listener));
    }

    /**
     * Drops entries that match the listener and also any whose referent has already been
     * collected.
     */
    public final synchronized void removeListener(OnYandexAccountsUpdateListener listener) {
        for (Iterator<WeakReference<OnYandexAccountsUpdateListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            WeakReference<OnYandexAccountsUpdateListener> weak = iterator.next();
            OnYandexAccountsUpdateListener strong = weak.get();
            if (strong == null || strong.equals(listener)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns the future before any removal happens; it gets its delegate in removeAccounts during
     * the next syncToSystem.
     */
    public final synchronized AccountManagerFuture<Boolean> removeAccountAsync(Account account,
            AccountManagerCallback<Boolean> callback, Handler handler) {
        DelegatingFuture<Boolean> aMFuture = new DelegatingFuture<Boolean>();
        pendingRemovals.add(new AccountSyncRequest(account, callback, handler, aMFuture));
        return aMFuture;
    }

    /**
     * Called only from syncToSystem, so it runs under the instance lock.
     */
    private void invalidateTokens(AccountManagerApi currentAPI) {
        for (String token : tokensToInvalidate) {
            currentAPI.invalidateAuthToken(token);
        }
    }

    /**
     * Returns a new list of the listeners still reachable; cleared references are skipped here but
     * are not removed.
     */
    public final synchronized Collection<OnYandexAccountsUpdateListener> getListeners() {
        Collection<OnYandexAccountsUpdateListener> strongListeners = new ArrayList<OnYandexAccountsUpdateListener>();
        for (WeakReference<OnYandexAccountsUpdateListener> weak : listeners) {
            OnYandexAccountsUpdateListener strong = weak.get();
            if (strong != null) {
                strongListeners.add(strong);
            }
        }
        return strongListeners;
    }

    /**
     * Acts only for legacy APIs. It first rewrites the local AccountsDatabase without any entry
     * whose name matches a pending removal, comparing names only. Then it asks the API to remove
     * each pending account. Example: the database holds a and b and b is pending, so [a] is saved.
     */
    private void applyPendingRemovals(AccountManagerApi currentApi) {
        if (currentApi.isLegacy()) {
            if (pendingRemovals != null && pendingRemovals.size() > 0) {
                AccountsDatabase db = new AccountsDatabase();
                List<LocalAccount> localAccounts = db.getAccounts();
                List<LocalAccount> newAccounts = new ArrayList<LocalAccount>();
                for (LocalAccount localAccount : localAccounts) {
                    boolean isRemoved = false;
                    for (AccountSyncRequest pending : pendingRemovals) {
                        Account removed = pending.account;

                        if (localAccount.name.equals(removed.name)) {
                            isRemoved = true;
                            break;
                        }
                    }
                    if (!isRemoved) {
                        newAccounts.add(localAccount);
                    }
                }
                db.saveAccounts(newAccounts);
            }
            removeAccounts(currentApi);
        }
    }

    private void removeAccounts(AccountManagerApi currentApi) {
        for (AccountSyncRequest pending : pendingRemovals) {
            Account removed = pending.account;
            AccountManagerCallback<Boolean> cb = pending.callback;
            Handler handler = pending.handler;
            DelegatingFuture<Boolean> aMFuture = pending.asyncCallback;

            // The system call gets the caller's own callback and handler, so they fire from the
            // system future.
            AccountManagerFuture<Boolean> systemFuture = currentApi.removeAccount(removed, cb, handler);

            // Linking the caller's future here makes earlier waits on it complete with the system
            // result.
            if (aMFuture != null) {
                aMFuture.setDelegate(systemFuture);
            }
        }
    }

    /**
     * Steps run in a fixed order: add accounts, invalidate tokens, apply removals, reset. Because
     * reset runs last, anything not applied above, such as removals on a non-legacy API, is
     * discarded.
     */
    public final synchronized void syncToSystem(AccountManagerApi currentApi) {
        for (LocalAccount account : accounts) {
            new StringBuilder("adding account ").append(account);
            currentApi.addAccount(account);
        }
        invalidateTokens(currentApi);
        applyPendingRemovals(currentApi);
        reset();
    }
}
