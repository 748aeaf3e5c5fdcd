/*
 * Handles the mail external sign-in. onLaunch turns the handler off and starts the account
 * manager's add-external-account screen under request code 5. When that code comes back,
 * onActivityResult passes the result code and data on to the caller, finishes the activity and
 * turns the handler back on.
 */
package com.yandex.auth.external.mail;

import android.app.Activity;
import android.content.Intent;

import com.yandex.auth.base.AmActivity;
import com.yandex.auth.external.ExternalAuthHandler;
import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.core.AccountManagerFactory;

public final class MailExternalAuth  extends ExternalAuthHandler
{


    public MailExternalAuth(ExternalServiceInfo info)
    {
        super(info);

    }

    @Override
    public final void onLaunch(AmActivity activity) {
        // super.onLaunch sets enabled to false, so the handler stays off while the external screen
        // is open.
        super.onLaunch(activity);
        Intent intent = AccountManagerFactory
                .getAccountManager(activity)
                .createAddExternalAccountIntent(activity.config, info.textRes);
        activity.startActivityForResult(intent, 5);
    }

    @Override
    public final void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(activity, requestCode, resultCode, data);
        // Results for any other request code are ignored and leave the handler turned off.
        if (5 == requestCode) {
            activity.setResult(resultCode, data);
            activity.finish();
            enabled = true;
        }
    }
}
