/*
 * Spinner that also keeps a country code string. setCountryCode fills it from a string resource
 * through the context saved by the constructor.
 */
package com.yandex.auth.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Спинер выбора кода телефона.
 */
public class PhoneCodeSpinner extends Spinner {

    /**
     * Выбранный код страны
     */
    public String countryCode;
    private Context context;

    public PhoneCodeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * The id must name a string resource; an unknown id makes getString throw
     * Resources.NotFoundException.
     */
    public void setCountryCode(int stringId) {
        String str = context.getResources().getString(stringId);
        countryCode = str;
    }
}
