/*
 * Validates the chosen login for the current registration track. When the server reports the login
 * as not available, it also fetches suggested logins in the same background run. loadResult posts
 * the login and track id to the login validation URL and keeps any suggestions in the profile
 * field. onPostExecute then hands both the validation result and that profile to the owner's
 * listener.
 */
package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.NotAvailableResponse;
import com.yandex.auth.reg.data.ProfileResult;

public final class LoginTask extends RegistrationTask {

    private static final String[] REQUIRED_KEYS = {
            "registration.form.track_id", "registration.form.language",
    };

    /**
     * Written in loadResult only on the not-available path and read in onPostExecute. It stays
     * null when the login is accepted, so listeners must handle a null profile.
     */
    private ProfileResult profile;

    public LoginTask(TaskOwner owner, AsyncTask prevTask, AmConfig config) {
        super(NotAvailableResponse.class, prevTask, owner, config);
    }

    @Override
    protected final ApiResponse loadResult() {
        final SharedPreferences p = AuthHelper.getRegistrationPreferences();
        final String firstName = p.getString("registration.form.first_name", null), lastName = p.getString("registration.form.last_name", null);
        final String login = p.getString("registration.form.login", null);
        final String trackId = p.getString("registration.form.track_id", null);
        // The language preference is passed to suggestLogins as its country argument.
        final String country = p.getString("registration.form.language", null);
        final NotAvailableResponse request = new NotAvailableResponse();
        final RequestParams params = new RequestParams();
        params.add("login", login);
        params.add("track_id", trackId);
        NotAvailableResponse result = (NotAvailableResponse) api.new RequestExecutor<>().post(request, api.loginValidationUrl, params);
        // Suggestions are requested only in this case, and the validation result is still what
        // loadResult returns.
        if (result.hasNotAvailableError()) {
            profile = api.suggestLogins(trackId, country, firstName, lastName, login);
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Object response) {
        NotAvailableResponse result = (NotAvailableResponse) response;
        LoginListener listener = (LoginListener) owner.getListener();
        if (listener != null) {
            listener.onResult(result, profile);
        }
    }

    @Override
    protected final String[] getRequiredKeys() {
        return REQUIRED_KEYS;
    }

    public interface LoginListener {
        void onResult(NotAvailableResponse result, ProfileResult profile);
    }

}
