package com.yandex.sslpinning.extended;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yandex.sslpinning.core.TrustIssue;

/**
 * The framework-fragment twin of {@link PinningWarningDialogSupport}.
 */
@TargetApi(12)
public class PinningWarningDialog extends DialogFragment {

    private TrustIssue mIssue;

    public void setIssue(TrustIssue issue) {
        mIssue = issue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return PinningWarningDialogSupport.createView(inflater, container, mIssue, new Runnable() {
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
}
