/*
 * Link movement method that, when the finger lifts, maps the touch point to a character offset in
 * the text. If a URLSpan covers that offset, it hands the URL to a weakly held listener instead of
 * letting the span act. Other events, and taps that miss every link, go to the default
 * LinkMovementMethod handling. A single shared instance is exposed.
 */
package com.yandex.auth.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Класс выполняет проверку попадания в ссылку, используя метод
 * <code>Layout.getOffsetForHorizontal()</code>. Ссылка считается кликабельной,
 * если она попадает полностью или частично в поле, доступное для скролла.
 */
public final class LinkTouchMovement extends LinkMovementMethod {
    public interface UrlClickListener {
        void onUrlClick(String url);
    }

    private static LinkTouchMovement INSTANCE = new LinkTouchMovement();

    /**
     * Must be assigned before a link is tapped. If the referenced listener has been collected,
     * link taps are still consumed.
     */
    public WeakReference<UrlClickListener> listener;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        boolean isHandled = false;

        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll. Example: a tap at x=50 with left padding 10 and scrollX 30 gives layout x
            // 70.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
            if (links.length != 0) {
                // When spans overlap, only the first one returned is used.
                final String url = links[0].getURL();
                final UrlClickListener listener = this.listener.get();
                if (listener != null) {
                    listener.onUrlClick(url);
                }
                isHandled = true;
            }
        }
        // A handled tap short-circuits, so the superclass never triggers the span's own click.
        return isHandled || super.onTouchEvent(widget, buffer, event);
    }

    public static LinkTouchMovement getInstance() {
        return INSTANCE;
    }

}
