/*
 * Click listener that calls its delegate only after a quick run of taps and then counts afresh.
 * The first tap after reset subtracts Long.MIN_VALUE, which overflows to a negative gap below 500,
 * so that tap counts 1 and ten quick taps reach 10. A tap after a pause of 500 ms or more sets the
 * count to 0.
 */
package com.yandex.auth.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Вызывает переданный обработчик по 10 нажатиям подряд.
 * Цепочка тапов не должна прерываться паузой более 500 мс.
 */
public final class RepeatClickGuard implements View.OnClickListener {

    private static final long CLICK_TIME_INTERVAL = 500;

    private final View.OnClickListener delegate;
    private long lastClickTime;
    private int clickCount;

    public RepeatClickGuard(View.OnClickListener delegate) {
        this.delegate = delegate;
        reset();
    }

    public void onClick(View view) {
        final long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastClickTime < CLICK_TIME_INTERVAL) {
            clickCount++;
        } else {
            clickCount = 0;
        }
        lastClickTime = currentTime;
        // Reset comes before the delegate, so the next tap starts a new run.
        if (clickCount == 10) {
            reset();
            delegate.onClick(view);
        }
    }

    private void reset() {
        lastClickTime = Long.MIN_VALUE;
        clickCount = 0;
    }
}
