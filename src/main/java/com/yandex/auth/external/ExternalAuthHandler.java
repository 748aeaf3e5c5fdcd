package com.yandex.auth.external;

import android.app.Activity;
import android.content.Intent;

import com.yandex.auth.base.AmActivity;

/**
 * Represents a handler of items coming from {@link com.yandex.auth.external.ExternalServiceAdapter}
 * Override {@link #onLaunch(com.yandex.auth.base.AmActivity)} or
 * {@link #onActivityResult(android.app.Activity, int, int, android.content.Intent)} to implement
 *  external authorization flow.
 */
public class ExternalAuthHandler
{
    /**
     * Cleared on launch and set again by subclasses when their flow returns, to guard against
     * starting it twice.
     */
    public boolean enabled = true;

    public final ExternalServiceInfo info;

    public ExternalAuthHandler(ExternalServiceInfo info) {
        this.info = info;
    }

    /**
     * Implement auth flow here
     */
    public void onLaunch(AmActivity activity)
    {
        // Subclasses should call super so the handler is marked as in progress.
        enabled = false;
    }

    /**
     * In  the case of external dialog (ie  OAuth)) see {@link Activity#onActivityResult(int, int, android.content.Intent)}
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {

    }
}
