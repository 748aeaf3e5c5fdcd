/*
 * Requests a captcha for the stored track in the display language, after the base class ensures
 * that a track id and language are stored. The resulting CaptchaResponse goes to a
 * LanguageDataListener.
 */
package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.CaptchaResponse;
import com.yandex.auth.util.AppContext;

/**
 * Задача, запрашивающая капчу для текущего трека регистрации с учетом
 * языка отображения и плотности экрана.
 */
public final class LanguageDataTask extends RegistrationTask {
    public interface LanguageDataListener {
        void onResult(CaptchaResponse result);
    }

    private static final String[] requiredKeys = new String[] { "registration.form.track_id",
            "registration.form.language" };

    public LanguageDataTask(TaskOwner owner, AmConfig config) {
        super(CaptchaResponse.class, null, owner, config);
    }

    @Override
    protected final String[] getRequiredKeys() {
        return requiredKeys;
    }

    @Override
    protected final ApiResponse loadResult() {
        final SharedPreferences prefs = AuthHelper.getRegistrationPreferences();

        String trackerId = prefs.getString("registration.form.track_id", null);
        // The display language is not a required key, so it may be null here.
        String displayLanguage = prefs.getString("registration.form.display_language", null);

        // density is the display scale factor, for example 1.0 at 160 dpi or 2.0 at 320 dpi, and
        // is passed to fetchCaptcha as its ppi argument.
        float ppi = AppContext.getInstance().getResources().getDisplayMetrics().density;

        return getApi().fetchCaptcha(displayLanguage, trackerId, ppi);//делаем запрос
    }

    @Override
    protected final void onPostExecute(Object response) {
        CaptchaResponse result = (CaptchaResponse) response;
        final LanguageDataListener listener = (LanguageDataListener)owner.getListener();

        if (listener != null) {
            listener.onResult(result);
        }
    }
}
