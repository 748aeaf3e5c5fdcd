/* Stand-in for the Flurry analytics SDK, which is not served: the members this project calls, plain. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        // Only logs the key, where Flurry starts an analytics session.
        Log.i("FlurryAgent", "start session " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i("FlurryAgent", "end session");
    }
}
