/*
 * Editor action listener that turns the keyboard's Done action into a click on a given button.
 * attachEnterKey installs it on each EditText that gains focus within the view's tree.
 */
package com.yandex.auth.util;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

public final class ViewUtil implements TextView.OnEditorActionListener {

    private Button button;

    public ViewUtil(Button button) {
        this.button = button;
    }

    public boolean onEditorAction(TextView tv, int actionId,
            KeyEvent event) {
        // A disabled button or any other action returns false, so default editor handling
        // continues.
        if (actionId == EditorInfo.IME_ACTION_DONE && button.isEnabled()) {
            button.performClick();
            return true;
        } else {
            return false;
        }
    }

    public static void attachEnterKey(ViewUtil listener, View view) {

        view.getViewTreeObserver().addOnGlobalFocusChangeListener(new FocusListener(listener));

    }

}
