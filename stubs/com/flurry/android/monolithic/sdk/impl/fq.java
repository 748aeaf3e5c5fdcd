/* Stand-in for the Flurry analytics SDK, which is not served: the members this project calls, plain. */
package com.flurry.android.monolithic.sdk.impl;

class fq {
}
