package com.yandex.auth.util;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;

/**
 * Класс-слушатель изменений в EditText.
 *
 * При каждом изменении текста отключает все view, переданные в конструкторе,
 * если хотя бы одно видимое пользователю поле ввода не содержит текст, иначе включает их.
 */
public final class KeyboardUtil extends ValidatingTextWatcher {
    private EditText[] inputs;
    private View[] dependentViews;

    /**
     * Arrays that AuthUtils.isArrayEmpty reports as empty are rejected. Every input gets this
     * watcher added.
     */
    private KeyboardUtil(EditText[] inputs, View[] dependentViews) {
        if (AuthUtils.isArrayEmpty(inputs)) {
            throw new IllegalArgumentException("Input elements shouldn't be null");
        }
        if (AuthUtils.isArrayEmpty(dependentViews)) {
            throw new IllegalArgumentException("Dependent views shouldn't be null");
        }
        this.inputs = inputs;
        this.dependentViews = dependentViews;
        for (EditText input : this.inputs) {
            input.addTextChangedListener(this);
        }
        // Вызвать проверку вручную, так как ранее не было добавлено ни одного слушателя
        onTextChanged(null, 0, 0, 0);
    }

    @Override
    public final void onTextStateChanged() {
        boolean enable = true;
        for (EditText input : inputs) {
            // Fields that are hidden or collapsed to zero height are ignored, so they never block
            // the dependent views. Each input needs layout params.
            final boolean visible = input.getVisibility() == View.VISIBLE && input.getLayoutParams().height != 0;
            if (visible && input.getText().length() == 0) {
                enable = false;
                break;
            }
        }
        for (View view : dependentViews) {
            view.setEnabled(enable);
        }
    }

    /**
     * No reference is kept here. The watcher lives as long as the inputs hold it.
     */
    public static void bind(@NonNull EditText[] inputs, @NonNull View[] dependentViews) {
        new KeyboardUtil(inputs, dependentViews);
    }

    public static void bind(@NonNull EditText input, @NonNull View button) {
        new KeyboardUtil(new EditText[] {input}, new View[] {button});
    }
}
