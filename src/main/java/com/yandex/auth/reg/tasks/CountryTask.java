/*
 * Makes sure the track id, language, country list and hint questions are stored, using the base
 * class's required-key check, then hands the outcome to a CountryListener. loadResult returns
 * null, so the listener gets null on success or the key-loading error response on failure.
 */
package com.yandex.auth.reg.tasks;

import com.yandex.auth.AmConfig;
import com.yandex.auth.reg.data.ApiResponse;

/**
 * Задача, подгружающая трек, язык, список стран и контрольные вопросы.
 */
public final class CountryTask extends RegistrationTask {
    public interface CountryListener {
        void onResult(ApiResponse result);
    }

    /**
     * The keys are checked in this order, so the track and language are loaded before the
     * countries and questions that use them.
     */
    private static final String[] requiredKeys = new String[] { "registration.form.track_id",
            "registration.form.language", "registration.form.country", "registratinon.form.hint.questions"
    };

    public CountryTask(TaskOwner owner, AmConfig config) {
        super(ApiResponse.class, null, owner, config);
    }

    @Override
    protected final String[] getRequiredKeys() {
        return requiredKeys;
    }

    @Override
    protected final ApiResponse loadResult() {
        // все данные загружаются при проверке обязательных ключей
        return null;
    }

    @Override
    protected final void onPostExecute(Object response) {
        ApiResponse result = (ApiResponse) response;
        final CountryListener listener = (CountryListener) owner.getListener();

        if (listener != null) {
            listener.onResult(result);
        }
    }
}
