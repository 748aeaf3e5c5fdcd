/*
 * Fetches login suggestions for the current registration track in the background and passes them
 * to the owner's listener. loadResult reads the login, the first and last names, the language and
 * the track id from the registration preferences. It delegates the request to suggestLogins, the
 * same call LoginTask makes when a login is taken.
 */
package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.ProfileResult;

public final class ProfileTask extends RegistrationTask {

    private static final String[] REQUIRED_KEYS = {
            "registration.form.track_id", "registration.form.language",
    };

    public ProfileTask(TaskOwner owner, AsyncTask prevTask, AmConfig config) {
        super(ProfileResult.class, prevTask, owner, config);
    }

    @Override
    protected final ApiResponse loadResult() {
        final SharedPreferences p = AuthHelper.getRegistrationPreferences();
        final String trackId = p.getString("registration.form.track_id", null);
        // The language preference is passed to suggestLogins as its country argument.
        final String country = p.getString("registration.form.language", null);
        final String login = p.getString("registration.form.login", null);
        final String firstName = p.getString("registration.form.first_name", null);
        final String lastName = p.getString("registration.form.last_name", null);
        return api.suggestLogins(trackId, country, firstName, lastName, login);
    }

    @Override
    protected final void onPostExecute(Object response) {
        ProfileResult result = (ProfileResult) response;
        // With no listener set, the result is dropped. Otherwise the listener must implement
        // ProfileListener.
        ProfileListener listener = (ProfileListener) owner.getListener();
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    protected final String[] getRequiredKeys() {
        return REQUIRED_KEYS;
    }

    public interface ProfileListener {
        void onResult(ProfileResult result);
    }

}
