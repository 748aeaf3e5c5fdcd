package com.yandex.sslpinning.extended;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yandex.sslpinning.core.TrustIssue;

import java.security.cert.X509Certificate;

/**
 * Warns that a server's certificate is not the pinned one: "proceed" trusts the chain and
 * "cancel", or leaving the dialog, does not.
 */
public class PinningWarningDialogSupport extends DialogFragment {

    private TrustIssue mIssue;

    public void setIssue(TrustIssue issue) {
        mIssue = issue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, mIssue, new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mIssue != null) {
            mIssue.notTrust();
        }
    }

    static View createView(LayoutInflater inflater, ViewGroup container, final TrustIssue issue, final Runnable dismiss) {
        View view = inflater.inflate(R.layout.ssl_pinning_dialog, container, false);
        TextView text = (TextView) view.findViewById(R.id.ssl_pinning_dialog_text);
        StringBuilder message = new StringBuilder(inflater.getContext().getString(R.string.ssl_pinning_dialog_text));
        if (issue != null) {
            X509Certificate leaf = issue.getUntrustedChain()[0];
            message.append("\n\n").append(leaf.getSubjectX500Principal().getName());
        }
        text.setText(message);
        view.findViewById(R.id.ssl_pinning_button_proceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (issue != null) {
                    issue.trust();
                }
                dismiss.run();
            }
        });
        view.findViewById(R.id.ssl_pinning_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (issue != null) {
                    issue.notTrust();
                }
                dismiss.run();
            }
        });
        return view;
    }
}
