/*
 * Text field that adds one custom drawable state, so a state-list background can show error or
 * valid; setState stores the code and asks for the drawable state to be rebuilt.
 */
package com.yandex.auth.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.yandex.auth.R;

/**
 * An input field that shows whether its value is in error (state 1), valid (state 2) or neither
 * (state 0), through the drawable states state_error and state_valid.
 */
public class AmEditText extends EditText {

    private static final int[] ERROR = {R.attr.state_error};
    private static final int[] VALID = {R.attr.state_valid};

    private int state;

    public AmEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(int state) {
        this.state = state;
        // Without this call the drawable keeps its old state until something else refreshes it.
        refreshDrawableState();
    }

    public void setErrorState() {
        setState(1);
    }

    public void setValidState() {
        setState(2);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the custom state, because mergeDrawableStates writes into
        // that free space.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (state == 1) {
            mergeDrawableStates(drawableState, ERROR);
        } else if (state == 2) {
            mergeDrawableStates(drawableState, VALID);
        }
        return drawableState;
    }
}
