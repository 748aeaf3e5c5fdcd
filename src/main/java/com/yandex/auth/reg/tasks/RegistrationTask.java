package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.RegistrationApi;
import com.yandex.auth.reg.RegistrationPrefs;
import com.yandex.auth.reg.data.BaseResponse;
import com.yandex.auth.reg.data.CountryResponse;
import com.yandex.auth.reg.data.LanguageResponse;
import com.yandex.auth.reg.data.QuestionsResponse;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.reg.data.TokenInfoResponse;
import com.yandex.auth.reg.data.TrackByTokenResponse;
import com.yandex.auth.reg.data.TrackResponse;
import com.yandex.auth.util.AuthUtils;

import java.util.concurrent.TimeUnit;

/**
 * Базовая задача, выполняющая все необходимые обращения к серверу. Подкласс
 * задает набор ключей настроек, которые проверяются перед выполнением обращения
 * к серверу, и недостающие настройки подгружаются. Перед этим задача дожидается
 * завершения родительской задачи, если та еще выполняется. Если задача отменена,
 * возвращает null.
 */
public abstract class RegistrationTask<Params, Progress, Result extends BaseResponse>
        extends AsyncTask {

    static {
        AuthUtils.getClassName(RegistrationTask.class);
    }

    protected TaskOwner owner;
    private AsyncTask parentTask;

    private Result result;

    protected RegistrationApi api;
    protected AmConfig config;

    /**
     * The result class needs a public no-argument constructor. Otherwise result stays null and any
     * required-key failure throws NullPointerException in executeSteps.
     */
    public RegistrationTask(Class<Result> resultClass, AsyncTask parentTask,
                            TaskOwner owner, AmConfig config){
        this.parentTask = parentTask;
        this.config = config;
        this.owner = owner;

        try {
            result = resultClass.newInstance();
        } catch (InstantiationException e) {
            // объект результата остается null
        } catch (IllegalAccessException e) {
            // объект результата остается null
        }
    }

    /**
     * Метод, проверяющий все обязательные условия: отменненность задачи,
     * состояние родительской задачи, наличие всех необходимых настроек
     * и процедуры их установки и, если все на месте, осуществляет
     * обращение к стороннему методу, возвращающему результат обращения
     * к серверу.
     * @return результат обращения к серверу, если все было завершено
     * успешно, или полученный при выполнении вспомогательных процедур;
     * null, если задача отменена
     */
    private Result executeSteps() {
        // Waits at most 2000 ms for a running parent task. A timeout, failure or cancellation of
        // the parent is ignored, and the task continues either way.
        if (parentTask != null && AsyncTask.Status.RUNNING.equals(parentTask.getStatus())) {
            try {
                if (!isCancelled()) {
                    parentTask.get(2000, TimeUnit.MILLISECONDS);
                }
            } catch (Exception e) {
                // ожидание родительской задачи не обязательно
            }
        }

        BaseResponse response = null;

        // A cancelled task makes no requests and returns null.
        if (!isCancelled()) {
            AmConfig config = this.config;
            // A new RegistrationApi is built for every run, from the config held at that moment;
            // subclasses read it through api or getApi only inside loadResult.
            api = new RegistrationApi(config);

            BaseResponse error = null;

            if (getRequiredKeys() != null) {
                error = ensureRequiredKeys(api, getRequiredKeys());
            }

            // A failed prerequisite is copied into this task's own result type, so listeners
            // always receive the declared class and never the raw helper response.
            if (error != null) {
                result.setResultWithErrors(error.getStatus(), error.getException(), error.errors);
                response = result;
            } else {
                response = loadResult();
            }
        }

        return (Result) response;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return executeSteps();
    }

    /**
     * Проверяет наличие всех обязательных ключей в настройках и проводит
     * процедуру установки недостающего, если это возможно.
     * @param keys список требуемых ключей
     * @return null, если все прошло успешно, и ответ с необходимой
     * информацией об ошибке в случае неудачи.
     */
    private static BaseResponse ensureRequiredKeys(RegistrationApi api, String[] keys) {
        SharedPreferences prefs = AuthHelper.getRegistrationPreferences();
        // Keys are checked in array order. Each check can depend on earlier ones, for example the
        // country list needs a track id. The first failure stops the loop.
        new TrackHelper();

        for (String key : keys) {
            if (key.equals("registration.form.track_id")) {
                if (!prefs.contains("registration.form.track_id")) {
                    // For the retail registration type, the track is created from the saved token
                    // and not from scratch.
                    if ("retail".equals(prefs.getString("registration.type", null))) {
                        // трек создается по сохраненному токену
                        String token = RegistrationPrefs.getToken(prefs);

                        TrackByTokenResponse trackResponse = new TrackByTokenResponse();
                        RequestParams trackParams = new RequestParams();
                        trackParams.put("token", token);
                        trackParams.put("track_type", "complete");
                        // Both token requests run before either status is checked. The track error
                        // is reported first, and nothing is saved unless both succeed.
                        trackResponse = (TrackByTokenResponse) api.new RequestExecutor<>((byte) 0)
                                .execute(trackResponse, api.trackByTokenUrl, trackParams);

                        TokenInfoResponse infoResponse = new TokenInfoResponse();
                        RequestParams infoParams = new RequestParams();
                        infoParams.put("token", token);
                        infoResponse = (TokenInfoResponse) api.new RequestExecutor<>((byte) 0)
                                .execute(infoResponse, api.tokenInfoUrl, infoParams);

                        if (trackResponse.getStatus() != ResponseStatus.OK) {
                            return trackResponse;
                        }
                        if (infoResponse.getStatus() != ResponseStatus.OK) {
                            return infoResponse;
                        }

                        RegistrationPrefs.saveTokenInfo(prefs, infoResponse.info);
                        RegistrationPrefs.saveTrackId(prefs, trackResponse.trackId);
                    } else {
                        TrackResponse trackResponse = TrackHelper.createTrack(api);
                        // The track response is saved before its status is checked, so a failed
                        // response is also written to preferences.
                        RegistrationPrefs.saveTrack(prefs, trackResponse);
                        if (trackResponse.getStatus() != ResponseStatus.OK) {
                            return trackResponse;
                        }
                    }
                }
            } else if (key.equals("registration.form.language")) {
                if (!prefs.contains("registration.form.language")) {
                    LanguageResponse languageResponse = TrackHelper.loadLanguage(api);
                    // Saved before the status check, as with the track above.
                    RegistrationPrefs.saveLanguage(prefs, languageResponse);
                    if (languageResponse.getStatus() != ResponseStatus.OK) {
                        return languageResponse;
                    }
                }
            } else if (key.equals("registration.form.country")) {
                if (!prefs.contains("registration.form.country")) {
                    CountryResponse countryResponse = loadCountries(api);
                    RegistrationPrefs.saveCountries(prefs, countryResponse);
                    if (countryResponse.getStatus() != ResponseStatus.OK) {
                        return countryResponse;
                    }
                }
            } else if (key.equals("registratinon.form.hint.questions")
                    && !prefs.contains("registratinon.form.hint.questions")) {
                QuestionsResponse questionsResponse = loadQuestions(api);
                RegistrationPrefs.saveQuestions(prefs, questionsResponse);
                if (questionsResponse.getStatus() != ResponseStatus.OK) {
                    return questionsResponse;
                }
            }
        }

        return null;
    }

    /**
     * Запрашивает список стран для трека, при необходимости сначала создавая трек.
     */
    private static CountryResponse loadCountries(RegistrationApi api) {
        SharedPreferences prefs = AuthHelper.getRegistrationPreferences();
        String trackId = prefs.getString("registration.form.track_id", null);

        // Creates a track only if none is stored yet. A failure is returned as a CountryResponse
        // that carries the track's status and exception.
        if (trackId == null) {
            TrackResponse trackResponse = TrackHelper.createTrack(api);
            if (trackResponse.getStatus() != ResponseStatus.OK) {
                CountryResponse failed = new CountryResponse();
                failed.setResult(trackResponse.getStatus(), trackResponse.getException());
                return failed;
            }
            RegistrationPrefs.saveTrack(prefs, trackResponse);
            // Read back from preferences, so trackId is whatever saveTrack stored.
            trackId = prefs.getString("registration.form.track_id", null);
        }

        CountryResponse response = new CountryResponse();
        RequestParams params = new RequestParams();
        params.put("track_id", trackId);
        return (CountryResponse) api.new RequestExecutor<>((byte) 0)
                .execute(response, api.countriesUrl, params);
    }

    /**
     * Запрашивает контрольные вопросы, при необходимости сначала загружая язык.
     */
    private static QuestionsResponse loadQuestions(RegistrationApi api) {
        SharedPreferences prefs = AuthHelper.getRegistrationPreferences();
        String language = prefs.getString("registration.form.language", null);
        String displayLanguage = prefs.getString("registration.form.display_language", null);

        // Only the language key is checked. The questions request is sent with the display
        // language value, which may be null.
        if (language == null) {
            LanguageResponse languageResponse = TrackHelper.loadLanguage(api);
            if (languageResponse.getStatus() != ResponseStatus.OK) {
                QuestionsResponse failed = new QuestionsResponse();
                failed.setResult(languageResponse.getStatus(), languageResponse.getException());
                return failed;
            }
            RegistrationPrefs.saveLanguage(prefs, languageResponse);
        }

        QuestionsResponse response = new QuestionsResponse();
        RequestParams params = new RequestParams();
        params.put("display_language", displayLanguage);
        return (QuestionsResponse) api.new RequestExecutor<>((byte) 0)
                .execute(response, api.questionsUrl, params);
    }

    /**
     * Runs only when every required key is present and the task is not cancelled. A null return
     * reaches the listener as null.
     */
    protected abstract Result loadResult();

    /**
     * Должна вернуть массив ключей настроек, которые обязаны
     * присутствовать для выполнения каких-либо действий, или null.
     * @return массив ключей настроек
     */
    protected abstract String[] getRequiredKeys();

    protected final RegistrationApi getApi() {
        return api;
    }
}
