/*
 * Sends the user's captcha answer for the stored track to the captcha-check endpoint and reports
 * the CorrectResponse to a StartRegistrationListener. The base class first makes sure a track id
 * and language exist, requesting them from the server when they are missing.
 */
package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.RegistrationApi;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.CorrectResponse;

/**
 * Задача, отправляющая ответ на капчу для текущего трека регистрации, если
 * все обязательные условия соблюдены.
 */
public final class StartRegistrationTask extends RegistrationTask {
    public interface StartRegistrationListener {
        void onResult(CorrectResponse result);
    }

    private static final String[] requiredKeys = new String[] {
            "registration.form.track_id", "registration.form.language" };

    public StartRegistrationTask(TaskOwner owner, AmConfig config) {
        super(CorrectResponse.class, null, owner, config);
    }

    @Override
    protected final String[] getRequiredKeys() {
        return requiredKeys;
    }

    @Override
    protected final ApiResponse loadResult() {
        final SharedPreferences prefs = AuthHelper.getRegistrationPreferences();

        String tracker = prefs.getString("registration.form.track_id", null);
        String language = prefs.getString("registration.form.language", null);
        // The captcha answer and key come from the form and are not required keys, so they may be
        // absent. They are added with addOptional, while track_id uses add.
        String captcha = prefs.getString("registration.form.captcha.response", null);
        String key = prefs.getString("registration.form.captcha.key", null);

        RegistrationApi api = this.api;
        CorrectResponse response = new CorrectResponse();
        RequestParams params = new RequestParams();
        params.add("track_id", tracker);
        params.addOptional("key", key);
        // The stored language, not the display language, is sent under the display_language name.
        params.addOptional("display_language", language);
        params.addOptional("answer", captcha);

        return (CorrectResponse) api.new RequestExecutor<>()
                .post(response, api.captchaCheckUrl, params);
    }

    @Override
    protected final void onPostExecute(Object response) {
        CorrectResponse result = (CorrectResponse) response;
        // The owner's listener must be a StartRegistrationListener or null; null drops the result.
        final StartRegistrationListener listener =
                (StartRegistrationListener)owner.getListener();

        if (listener != null) {
            listener.onResult(result);
        }
    }
}
