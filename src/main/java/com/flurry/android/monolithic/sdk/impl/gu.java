/*
 * Implements fs with one method that passes its four arguments unchanged to gr and lets any
 * exception it throws propagate.
 */
package com.flurry.android.monolithic.sdk.impl;

import java.util.HashMap;

final class gu implements fs
{

    // Delegates straight to gr.
    @Override
    public void a(fq headers, fr body, gx obj,
            HashMap<String, Object> parameters)
        throws Exception
    {
        gr.access$2700(headers, body, obj, parameters);
    }
}
