/*
 * Focus listener that, each time focus moves to an EditText, installs the shared ViewUtil handler
 * as that field's editor action listener.
 */
package com.yandex.auth.util;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

final class FocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    private ViewUtil handler;

    FocusListener(ViewUtil listener) {
        handler = listener;
    }

    public void onGlobalFocusChanged(View view, View view1) {
        if (view1 instanceof EditText) {
            EditText textView = (EditText) view1;
            textView.setOnEditorActionListener(handler);
        }

    }

}
