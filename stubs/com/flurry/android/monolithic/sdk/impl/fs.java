/* Stand-in for the Flurry analytics SDK, which is not served: the members this project calls, plain. */
package com.flurry.android.monolithic.sdk.impl;

import java.util.HashMap;

interface fs {
    void a(fq headers, fr body, gx obj, HashMap<String, Object> parameters) throws Exception;
}
