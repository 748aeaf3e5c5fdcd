/*
 * Wraps AnalyticsEnvironment.initialize as a sync command named after this class; the first run
 * fills the environment, and later runs change nothing.
 */
package com.yandex.auth.analytics;

import com.yandex.auth.sync.command.SyncCommand;
import com.yandex.auth.util.AuthUtils;

public class AnalyticsSyncCommand extends SyncCommand {
    private static final String tag = AuthUtils.getClassName(AnalyticsSyncCommand.class);

    public AnalyticsSyncCommand() {
        super(null);
    }

    @Override
    public final void execute() {
        AnalyticsEnvironment.getInstance().initialize();
    }

    @Override
    public final String getName() {
        return tag;
    }
}
