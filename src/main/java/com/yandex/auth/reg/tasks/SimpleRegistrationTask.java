/*
 * Performs simple registration once the base class has ensured that a track, language and country
 * list are stored. It posts login, password, names, language, display language, the country read
 * from preferences and the track id to the phone-registration endpoint. It then hands the
 * UidResponse, or the key-loading error, to a SimpleRegistrationListener.
 */
package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.RegistrationApi;
import com.yandex.auth.reg.RegistrationPrefs;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.UidResponse;

/**
 * Задача простой регистрации, осуществляющая обращение к API сервиса регистрации.
 * Если обязательные настройки получить не удалось, возвращает ошибку,
 * полученную при их загрузке в классе-родителе.
 */
public final class SimpleRegistrationTask extends RegistrationTask {
    public interface SimpleRegistrationListener {
        void onResult(UidResponse result);
    }

    private static final String[] requiredKeys = new String[] { "registration.form.track_id",
            "registration.form.language", "registration.form.country" };

    public SimpleRegistrationTask(TaskOwner owner, AmConfig config) {
        super(UidResponse.class, null, owner, config);
    }

    @Override
    protected final String[] getRequiredKeys() {
        return requiredKeys;
    }

    @Override
    protected final ApiResponse loadResult() {
        final SharedPreferences prefs = AuthHelper.getRegistrationPreferences();

        String tracker = prefs.getString("registration.form.track_id", null);
        String login = prefs.getString("registration.form.login", null);
        String password = prefs.getString("registration.form.password", null);
        String firstName = prefs.getString("registration.form.first_name", null);
        String lastName = prefs.getString("registration.form.last_name", null);
        // The track id and language are certain to be present because they are required keys.
        // Login, password, names and display language are whatever the form stored, possibly null.
        String language = prefs.getString("registration.form.language", null);
        String displayLanguage = prefs.getString("registration.form.display_language", null);
        // getFirstCountry reads from the country list that the base class loaded if it was
        // missing.
        String preferEmail = RegistrationPrefs.getFirstCountry(prefs);

        // getApi returns the RegistrationApi that the base class built just before loadResult.
        RegistrationApi api = getApi();
        UidResponse response = new UidResponse();

        final RequestParams params = RegistrationApi.buildRegistrationParams(new RequestParams(), login, password,
                firstName, lastName, language, displayLanguage, preferEmail, tracker);

        Bundle headers = new Bundle();
        headers.putString("User-Agent", "mobile-account-manager");

        // The request goes to registerPhoneUrl with the same User-Agent header that the other
        // registration posts use.
        return (UidResponse) api.new RequestExecutor<>()
                .post(response, api.registerPhoneUrl, params, headers);
    }

    @Override
    protected final void onPostExecute(Object response) {
        UidResponse result = (UidResponse) response;
        // The owner's listener must be a SimpleRegistrationListener or null; null drops the
        // result.
        final SimpleRegistrationListener listener = (SimpleRegistrationListener) owner
                .getListener();

        if (listener != null) {
            listener.onResult(result);
        }
    }
}
