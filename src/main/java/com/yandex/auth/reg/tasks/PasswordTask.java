/*
 * Sends the entered password to the password validation URL in the background, with the login and
 * track id when they are stored, and hands the validation response to the owner's listener.
 */
package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.ValidationResponse;

public final class PasswordTask extends RegistrationTask {

    private static final String[] REQUIRED_KEYS = {
            "registration.form.track_id",
    };

    public PasswordTask(TaskOwner owner, AsyncTask prevTask, AmConfig config) {
        super(ValidationResponse.class, prevTask, owner, config);
    }

    @Override
    protected final ApiResponse loadResult() {
        final SharedPreferences p = AuthHelper.getRegistrationPreferences();
        final String password = p.getString("registration.form.password", null), trackId = p.getString("registration.form.track_id", null), login = p.getString("registration.form.login", null);
        final ValidationResponse result = new ValidationResponse();
        final RequestParams params = new RequestParams();
        // Track id and login go through addOptional, so a missing login still yields a request.
        // The password is added unconditionally.
        params.addOptional("track_id", trackId);
        params.add("password", password);
        params.addOptional("login", login);
        // The strength flag is sent as the literal string "false" on every request.
        params.add("is_strong", "false");
        return (ValidationResponse) api.new RequestExecutor<>().post(result, api.passwordValidationUrl, params);
    }

    @Override
    protected final void onPostExecute(Object response) {
        ValidationResponse result = (ValidationResponse) response;
        // The owner's listener must implement PasswordListener or this cast throws
        // ClassCastException. A null listener means the result is dropped.
        PasswordListener listener = (PasswordListener) owner.getListener();
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    protected final String[] getRequiredKeys() {
        return REQUIRED_KEYS;
    }

    public interface PasswordListener {
        void onResult(ValidationResponse result);
    }

}
