/*
 * Non-cancelable dialog that BaseRegFragment shows when a response carries a single "unknowntrack"
 * error. Its one button clears the registration form and restarts from a fresh first screen. The
 * dialog is retained across configuration changes and keeps itself from being dismissed when its
 * view is rebuilt.
 */
package com.yandex.auth.reg;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;

public final class SessionRestoreDialog extends DialogFragment
        implements View.OnClickListener {

    private Button restartButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        setCancelable(false);
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root;

        // A transparent background lets the inflated layout supply the dialog's whole look.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        root = inflater.inflate(R.layout.am_reg_session_restore, container, false);

        restartButton = (Button) root.findViewById(R.id.am_session_restore_button);
        restartButton.setOnClickListener(this);

        return root;
    }

    @Override
    public final android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Requested here because window features must be set before the dialog receives its
        // content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public final void onClick(View v) {
        // The restart screen follows the saved registration type: PhonishFragment for "phonish",
        // AccountLinkFragment for "retail", and AccountFragment for any other or missing type. The
        // form data is cleared, the back stack emptied and the new screen put in the main
        // container before the dialog closes.
        if (v.getId() == R.id.am_session_restore_button) {
            final SharedPreferences prefs = AuthHelper.getRegistrationPreferences();
            final String regType = prefs.getString("registration.type", null);
            final BaseRegFragment regScreen;

            if ("phonish".equals(regType)) {
                regScreen = new PhonishFragment();
            } else if("retail".equals(regType)) {
                regScreen = new AccountLinkFragment();
            } else {
                regScreen = new AccountFragment();
                regScreen.onFormCompleted();
            }
            AuthHelper.clearRegistrationForm();
            FragmentManager fm = getFragmentManager();

            // popBackStack is asynchronous, so the count stays fixed during the loop and one pop
            // is queued per entry present at the start.
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }
            regScreen.markFormReady();
            getFragmentManager().beginTransaction()
                    .replace(R.id.reg_fragment_layout_main, regScreen)
                    .commit();
            dismiss();
        }
    }

    @Override
    public final void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained dialog, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is destroyed during a configuration change.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
