/*
 * Exchanges the stored track id for an X-token by posting it, with the client id and secret from
 * AmConfig, to the OAuth token endpoint. The OAuthResponse is then passed to an XTokenListener. No
 * required keys are checked, so the track must already be stored, otherwise a null track id goes
 * into the parameters.
 */
package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.RegistrationApi;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.OAuthResponse;

/**
 * Задача, получающая X-токен.
 */
public final class XTokenTask extends
        RegistrationTask {
    public interface XTokenListener {
        void onResult(OAuthResponse result);
    }

    public XTokenTask(TaskOwner owner, AmConfig config) {
        super(OAuthResponse.class, null, owner, config);
    }

    @Override
    protected final String[] getRequiredKeys() {
        return null;
    }

    @Override
    protected final ApiResponse loadResult() {//делаем запрос X-токена по треку
        final SharedPreferences prefs = AuthHelper
                .getRegistrationPreferences();

        String tracker = prefs
                .getString("registration.form.track_id", null);

        RegistrationApi api = this.api;
        // The client credentials come from the configuration passed to the constructor, not from
        // the registration preferences.
        String clientId = config.getXtokenClientId();
        String clientSecret = config.getXtokenClientSecret();
        OAuthResponse response = new OAuthResponse();
        RequestParams params = new RequestParams();
        params.add("track_id", tracker);
        params.add("client_id", clientId);
        params.add("client_secret", clientSecret);

        return (OAuthResponse) api.new RequestExecutor<>()
                .post(response, api.oauthTokenUrl, params);
    }

    @Override
    protected final void onPostExecute(Object response) {
        OAuthResponse result = (OAuthResponse) response;
        // The owner's listener must be an XTokenListener or null; null drops the result.
        final XTokenListener listener = (XTokenListener) owner.getListener();

        if (listener != null) {
            listener.onResult(result);
        }
    }
}
