/*
 * A subclass of the inner class DebugReportFragment.ReportTask; the qualified super call binds it
 * to the given fragment.
 */
package com.yandex.auth.login;

import android.content.Context;
import android.content.Intent;

/**
 * Hands the finished report to an app that sends text, such as a mail client.
 */
final class SendReportTask extends DebugReportFragment.ReportTask {

    SendReportTask(DebugReportFragment debugReportFragment) {
        debugReportFragment.super();
    }

    @Override
    protected final void onReportReady(Context ctx, String report) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report);
        // A chooser with a null title lets the user pick the sending app each time.
        ctx.startActivity(Intent.createChooser(send, null));
    }
}
