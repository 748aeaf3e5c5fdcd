package com.yandex.auth.util;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A URLSpan that is drawn without underline
 */
public final class UrlClickSpan extends URLSpan {
    /**
     * @see URLSpan#URLSpan(String)
     * @param url The URL the span should open when clicked
     */
    public UrlClickSpan(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Must follow super, which turns the underline on. The link color set by super stays.
        ds.setUnderlineText(false);
    }
}
