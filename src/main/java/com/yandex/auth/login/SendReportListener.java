/*
 * Dialog button handler that replaces the fragment's report task with a SendReportTask.
 */
package com.yandex.auth.login;

import android.content.DialogInterface;

final class SendReportListener implements DialogInterface.OnClickListener {
    private DebugReportFragment owner;

    SendReportListener(DebugReportFragment debugReportFragment) {
        owner = debugReportFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any running task is cancelled first, so only one report task is tracked; the activity is
        // passed as the context.
        owner.cancelReport();
        owner.reportTask = new SendReportTask(owner);
        owner.reportTask.execute(owner.getActivity());
    }
}
