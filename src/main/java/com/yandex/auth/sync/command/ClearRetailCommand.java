/*
 * Removes the stored retail token from the registration preferences; IntentCommandParser creates
 * it for the clear-retail action.
 */
package com.yandex.auth.sync.command;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.reg.RegistrationPrefs;

public final class ClearRetailCommand extends SyncCommand {

    public ClearRetailCommand(String name) {
        super(name);
    }

    @Override
    public final void execute() {
        RegistrationPrefs.clearRetailToken(AuthHelper.getRegistrationPreferences());
    }
}
