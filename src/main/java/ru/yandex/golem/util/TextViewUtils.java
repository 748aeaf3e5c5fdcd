/*
 * Helpers that hide a TextView for empty text, and otherwise show it and set the text as parsed
 * HTML when it differs.
 */
package ru.yandex.golem.util;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class TextViewUtils {

    public static final void hideTextViewIfTextIsEmptyOrSetTextIfTextDiffer(TextView textView, String newText) {
        if (TextUtils.isEmpty(newText)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            compareTextViewTextAndSetIfDiffer(textView, newText);
        }
    }

    public static final void compareTextViewTextAndSetIfDiffer(TextView textView, String newText) {
        // Compares the displayed plain text with the raw string, so text containing HTML tags or
        // entities is set again on every call.
        CharSequence currentText = textView.getText().toString();
        if (!currentText.equals(newText)) {
            textView.setText(Html.fromHtml(newText));
        }
    }

}
