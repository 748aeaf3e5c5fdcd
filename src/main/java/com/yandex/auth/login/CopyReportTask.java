/*
 * Delivers a finished debug report by putting it on the system clipboard and showing a toast.
 */
package com.yandex.auth.login;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.yandex.auth.util.AuthUtils;

final class CopyReportTask extends DebugReportFragment.ReportTask {

    CopyReportTask(DebugReportFragment debugReportFragment) {
        // This qualified super call makes the given fragment the enclosing instance, so
        // getActivity and getConfig in ReportTask resolve against it.
        debugReportFragment.super();
    }

    @Override
    protected final void onReportReady(Context ctx, String report) {
        // Before Honeycomb only the old text clipboard exists; from Honeycomb on, the report is
        // stored as a plain-text clip with an empty label.
        if (!AuthUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            ClipboardManager manager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager != null) {
                manager.setText(report);
            }
        } else {
            android.content.ClipboardManager manager;
            manager = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager != null) {
                ClipData clip = ClipData.newPlainText("", report);
                manager.setPrimaryClip(clip);
            }
        }
        // The toast is shown even when no clipboard service was found.
        Toast.makeText(ctx, "Report copied", Toast.LENGTH_LONG).show();
    }
}
