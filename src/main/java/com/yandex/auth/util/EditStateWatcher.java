/*
 * Text watcher that, on each text state change, resets the field to state 0 and collapses the
 * given view through ProgressFragment.
 */
package com.yandex.auth.util;

import android.view.View;

import com.yandex.auth.base.ProgressFragment;
import com.yandex.auth.widget.AmEditText;

public final class EditStateWatcher extends ValidatingTextWatcher {

    private View view;
    private AmEditText editText;

    public EditStateWatcher(AmEditText editText, View view) {
        this.view = view;
        this.editText = editText;
    }

    @Override
    public final void onTextStateChanged() {
        editText.setState(0);
        ProgressFragment.collapseView(view);
    }
}
