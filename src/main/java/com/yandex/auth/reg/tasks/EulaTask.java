/*
 * Posts the stored password with eula_accepted=true for the stored track to the
 * register-uncompleted endpoint, then reports the PlainApiResponse to an EulaListener. No required
 * keys are checked, so the track id and password are read exactly as stored, possibly null.
 */
package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.RegistrationApi;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.PlainApiResponse;

/**
 * Задача, передающая пароль и принятие условий пользовательского соглашения.
 */
public final class EulaTask extends RegistrationTask {
    public interface EulaListener {
        void onResult(PlainApiResponse result);
    }

    public EulaTask(TaskOwner owner, AmConfig config) {
        super(PlainApiResponse.class, null, owner, config);
    }

    @Override
    protected final String[] getRequiredKeys() {
        return null;
    }

    @Override
    protected final ApiResponse loadResult() {
        final SharedPreferences prefs = AuthHelper
                .getRegistrationPreferences();

        String tracker = prefs.getString("registration.form.track_id", null);
        String password = prefs.getString("registration.form.password", null);

        PlainApiResponse result = null;

        // The base class checks cancellation only before calling loadResult, so this check catches
        // a cancel that arrives in between. A cancelled task returns null, and the listener then
        // receives null.
        if (!isCancelled()) {
            AmConfig config = this.config;
            RegistrationApi api = new RegistrationApi(config);
            PlainApiResponse response = new PlainApiResponse();
            RequestParams params = new RequestParams();
            params.add("password", password);
            params.add("track_id", tracker);
            params.add("eula_accepted", true);
            Bundle headers = new Bundle();
            // The same User-Agent header is sent by the other registration posts in this package.
            headers.putString("User-Agent", "mobile-account-manager");
            result = (PlainApiResponse) api.new RequestExecutor<>()
                    .post(response, api.registerUncompletedUrl, params, headers);
        }

        return result;
    }

    @Override
    protected final void onPostExecute(Object response) {
        PlainApiResponse result = (PlainApiResponse) response;
        // The owner's listener must be an EulaListener or null; a null listener simply drops the
        // result.
        final EulaListener listener = (EulaListener) owner.getListener();

        if (listener != null) {
            listener.onResult(result);
        }
    }
}
