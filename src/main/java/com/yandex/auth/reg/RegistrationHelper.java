/*
 * Launches the registration activity for a host activity and turns its outcome into the host's own
 * result. startRegistration clears the saved form, puts the client config into the intent and
 * starts the activity for result with request code 2. The host must forward onActivityResult to
 * handleActivityResult. That method reports true only when it handled this request and finished
 * the host.
 */
package com.yandex.auth.reg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.config.ClientConfig;

public final class RegistrationHelper {
    private final ClientConfig config;

    public RegistrationHelper(ClientConfig config) {
        this.config = config;
    }

    /**
     * The form is cleared before launch, so values from an earlier attempt are not shown again.
     */
    public final void startRegistration(Activity activity) {
        AuthHelper.clearRegistrationForm();
        Intent regIntent = new Intent(activity, RegistrationFragmentsActivity.class);
        ConfigBuilder.putToIntent(config, regIntent);
        activity.startActivityForResult(regIntent, 2);
    }

    /**
     * Returns false for other request codes so the host can process them itself.
     */
    public final boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(requestCode != 2)
            return false;
        // For account type 16, a cancel finishes the host without setting a result. For other
        // account types a cancel returns false and leaves the host open.
        if(resultCode == Activity.RESULT_CANCELED && config.getAccountType() == 16) {
            activity.finish();
            return true;
        }
        else
        if(resultCode == Activity.RESULT_OK) {
            String action = data.getAction();
            if("com.yandex.auth.intent.RETURN_NEW_ACCOUNT".equals(action)) {
                Bundle extras = data.getExtras();
                if(extras != null) {
                    // Only these two keys are copied into the host's result; a missing key is left
                    // out and all other extras are dropped.
                    String keys[] = {"accountType", "authAccount"};
                    Bundle result = new Bundle();
                    for(int i = 0; i < keys.length; i++)
                        if(extras.containsKey(keys[i]))
                            result.putString(keys[i], extras.getString(keys[i]));

                    activity.setResult(Activity.RESULT_OK, (new Intent()).putExtras(result));
                    activity.finish();
                    return true;
                }
            }
        }
        // Reached for any other result code, and for RESULT_OK with a different action or with no
        // extras.
        return false;
    }

}
