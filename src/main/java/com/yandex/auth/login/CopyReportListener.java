/*
 * Dialog button handler that replaces the fragment's report task with one that copies the debug
 * report to the clipboard.
 */
package com.yandex.auth.login;

import android.content.DialogInterface;

final class CopyReportListener implements DialogInterface.OnClickListener {
    private DebugReportFragment owner;

    CopyReportListener(DebugReportFragment debugReportFragment) {
        owner = debugReportFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any running task is cancelled first, so the fragment tracks only one report task, which
        // gets the activity as its context.
        owner.cancelReport();
        owner.reportTask = new CopyReportTask(owner);
        owner.reportTask.execute(owner.getActivity());
    }
}
