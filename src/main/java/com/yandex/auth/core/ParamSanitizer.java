/*
 * Parameters are accepted without registering their names, and the value sanitizer allows every
 * character except NUL.
 */
package com.yandex.auth.core;

import android.net.UrlQuerySanitizer;

/**
 * Reads every query parameter of a URL, values kept as they are.
 */
public class ParamSanitizer extends UrlQuerySanitizer {

    public ParamSanitizer() {
        setAllowUnregisteredParamaters(true);
        setUnregisteredParameterValueSanitizer(getAllButNulLegal());
    }
}
