/*
 * Lets subclasses re-check input after every edit by overriding one hook, which onTextChanged
 * calls; the before and after callbacks do nothing.
 */
package com.yandex.auth.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher with one hook, run on every change of the text.
 */
public abstract class ValidatingTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onTextStateChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    protected abstract void onTextStateChanged();
}
