/*
 * Resolves the "retail" provider URI through AccountAwareCommand.resolveUri and, when one is
 * found, runs a RetailTokenCommand for that URI's authority in the same call. Nothing happens when
 * no URI resolves.
 */
package com.yandex.auth.sync.command;

import android.net.Uri;

import com.yandex.auth.util.AuthUtils;

public class RetailAuthorityCommand extends AccountAwareCommand {

    private static final String TAG = AuthUtils.getClassName(RetailAuthorityCommand.class);

    public RetailAuthorityCommand() {
        super(null);
    }

    private RetailTokenCommand retailCommand;

    @Override
    public final void execute() {

        Uri authUri = resolveUri("retail");

        if (authUri != null) {

            String authority = authUri.getAuthority();
            // The inner command gets this command's name, which is null because the constructor
            // passes null.
            retailCommand = new RetailTokenCommand(getName());
            retailCommand.authority = authority;

            retailCommand.execute();
        }
    }

}
