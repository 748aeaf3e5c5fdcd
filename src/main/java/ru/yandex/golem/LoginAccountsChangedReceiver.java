/*
 * Handles account-change broadcasts by checking whether the login saved in preferences still
 * exists in the account manager. If the account is gone, it cancels any shown notifications and
 * clears preferences and the events database. It then stops the check-in timer and the
 * actual-events check and clears the current account. When no login is saved, the receiver does
 * nothing.
 */
package ru.yandex.golem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yandex.auth.YandexAccountManager;

import ru.yandex.golem.util.NotificationUtils;

public class LoginAccountsChangedReceiver extends BroadcastReceiver {

    private static final String TAG = LoginAccountsChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String accountName = GolemApplication.getPreferences().getUserLogin();
        if (accountName != null) {
            boolean hasAccount = YandexAccountManager.from(context).hasAccount(accountName);
            if (!hasAccount) {
                //should clear all preferences and stop the service
                NotificationUtils.cancelShownNotificationsIfAny();
                // The login was read before this point, because clearing preferences removes it.
                GolemApplication.getPreferences().clearPreferences();
                GolemApplication.getContentProviderHelper().clearEventsDatabase();
                GolemApplication.getInstance().stopCheckInTimer();
                GolemApplication.getActualEventsCheckManager().stopActualEventsCheckTask();
                YandexAccountManager.from(context).setCurrentAccount(null);
            }
        }
    }
}
