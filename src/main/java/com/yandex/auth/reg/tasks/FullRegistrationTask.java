/*
 * Performs full registration once the base class has ensured that a track, language and country
 * list are stored. loadResult then collects login, password, names, hint question and answer from
 * the registration preferences and posts them with mode=simplereg to the simple-registration
 * endpoint. The UidResponse, or the base class's key-loading error, goes to a
 * FullRegistrationListener.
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
 * Задача полной регистрации, осуществляющая обращение к API сервиса регистрации.
 * Если обязательные настройки получить не удалось, возвращает ошибку,
 * полученную при их загрузке в классе-родителе.
 */
public final class FullRegistrationTask extends RegistrationTask {
    public interface FullRegistrationListener {
        void onResult(UidResponse result);
    }

    private static final String[] requiredKeys = new String[] { "registration.form.track_id",
            "registration.form.language", "registration.form.country" };

    public FullRegistrationTask(TaskOwner owner, AmConfig config) {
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
        // The hint is given either as a question id or as custom question text. Both are added
        // through addOptional, while hint_answer is added with add.
        Integer hintId = RegistrationPrefs.getQuestionCode(prefs);
        String hint = RegistrationPrefs.getCustomQuestion(prefs);
        String hintAnswer = prefs.getString("registration.form.answer", null);

        String displayLanguage = prefs.getString("registration.form.display_language", null);
        // The country read from the stored country list is passed as the preferEmail argument of
        // buildRegistrationParams.
        String preferEmail = RegistrationPrefs.getFirstCountry(prefs);
        // getApi returns the RegistrationApi that the base class created just before calling
        // loadResult.
        RegistrationApi api = getApi();
        UidResponse response = new UidResponse();

        // displayLanguage fills both language arguments here, whereas SimpleRegistrationTask
        // passes the stored language first.
        final RequestParams params = RegistrationApi.buildRegistrationParams(new RequestParams(), login, password,
                firstName, lastName, displayLanguage, displayLanguage, preferEmail, tracker);
        params.addOptional("hint_question_id", hintId);
        params.addOptional("hint_question", hint);
        params.add("hint_answer", hintAnswer);
        params.add("mode", "simplereg");

        Bundle headers = new Bundle();
        headers.putString("User-Agent", "mobile-account-manager");

        return (UidResponse) api.new RequestExecutor<>()
                .post(response, api.registerSimpleUrl, params, headers);
    }

    @Override
    protected final void onPostExecute(Object response) {
        UidResponse result = (UidResponse) response;
        // The owner's listener must be a FullRegistrationListener or null; null drops the result.
        final FullRegistrationListener listener = (FullRegistrationListener) owner
                .getListener();

        if (listener != null) {
            listener.onResult(result);
        }
    }
}
