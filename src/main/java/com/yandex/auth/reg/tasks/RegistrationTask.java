package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.RegistrationApi;
import com.yandex.auth.reg.RegistrationPrefs;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.CountryListResponse;
import com.yandex.auth.reg.data.LanguageResponse;
import com.yandex.auth.reg.data.QuestionsResponse;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.reg.data.TokenInfoResponse;
import com.yandex.auth.reg.data.TrackByTokenResponse;
import com.yandex.auth.reg.data.ExtrasResponse;
import com.yandex.auth.util.AuthUtils;

import java.util.concurrent.TimeUnit;

/**
 * Базовая задача, выполняющая все необходимые обращения к серверу. Подкласс
 * задает набор ключей настроек, которые проверяются перед выполнением обращения
 * к серверу, и недостающие настройки подгружаются. Перед этим задача дожидается
 * завершения родительской задачи, если та еще выполняется. Если задача отменена,
 * возвращает null.
 */
public abstract class RegistrationTask<Params, Progress, Result extends ApiResponse>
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

        ApiResponse response = null;

        // A cancelled task makes no requests and returns null.
        if (!isCancelled()) {
            AmConfig config = this.config;
            // A new RegistrationApi is built for every run, from the config held at that moment;
            // subclasses read it through api or getApi only inside loadResult.
            api = new RegistrationApi(config);

            ApiResponse error = null;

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
    private static ApiResponse ensureRequiredKeys(RegistrationApi api, String[] keys) {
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
                        String token = RegistrationPrefs.getRetailToken(prefs);

                        TrackByTokenResponse trackResponse = new TrackByTokenResponse();
                        RequestParams trackParams = new RequestParams();
                        trackParams.add("token", token);
                        trackParams.add("track_type", "complete");
                        // Both token requests run before either status is checked. The track error
                        // is reported first, and nothing is saved unless both succeed.
                        trackResponse = (TrackByTokenResponse) api.new RequestExecutor<>()
                                .post(trackResponse, api.trackByTokenUrl, trackParams);

                        TokenInfoResponse infoResponse = new TokenInfoResponse();
                        RequestParams infoParams = new RequestParams();
                        infoParams.add("token", token);
                        infoResponse = (TokenInfoResponse) api.new RequestExecutor<>()
                                .post(infoResponse, api.tokenInfoUrl, infoParams);

                        if (trackResponse.getStatus() != ResponseStatus.OK) {
                            return trackResponse;
                        }
                        if (infoResponse.getStatus() != ResponseStatus.OK) {
                            return infoResponse;
                        }

                        RegistrationPrefs.setLogin(prefs, infoResponse.info);
                        RegistrationPrefs.saveTrackId(prefs, trackResponse.trackId);
                    } else {
                        ExtrasResponse trackResponse = TrackHelper.requestTrack(api);
                        // The track response is saved before its status is checked, so a failed
                        // response is also written to preferences.
                        RegistrationPrefs.saveTrackIdFromResponse(prefs, trackResponse);
                        if (trackResponse.getStatus() != ResponseStatus.OK) {
                            return trackResponse;
                        }
                    }
                }
            } else if (key.equals("registration.form.language")) {
                if (!prefs.contains("registration.form.language")) {
                    LanguageResponse languageResponse = TrackHelper.requestSession(api);
                    // Saved before the status check, as with the track above.
                    RegistrationPrefs.saveLanguageFromResponse(prefs, languageResponse);
                    if (languageResponse.getStatus() != ResponseStatus.OK) {
                        return languageResponse;
                    }
                }
            } else if (key.equals("registration.form.country")) {
                if (!prefs.contains("registration.form.country")) {
                    CountryListResponse countryResponse = loadCountries(api);
                    RegistrationPrefs.saveCountriesFromResponse(prefs, countryResponse);
                    if (countryResponse.getStatus() != ResponseStatus.OK) {
                        return countryResponse;
                    }
                }
            } else if (key.equals("registratinon.form.hint.questions")
                    && !prefs.contains("registratinon.form.hint.questions")) {
                QuestionsResponse questionsResponse = loadQuestions(api);
                RegistrationPrefs.saveHintQuestionsFromResponse(prefs, questionsResponse);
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
    private static CountryListResponse loadCountries(RegistrationApi api) {
        SharedPreferences prefs = AuthHelper.getRegistrationPreferences();
        String trackId = prefs.getString("registration.form.track_id", null);

        // Creates a track only if none is stored yet. A failure is returned as a CountryListResponse
        // that carries the track's status and exception.
        if (trackId == null) {
            ExtrasResponse trackResponse = TrackHelper.requestTrack(api);
            if (trackResponse.getStatus() != ResponseStatus.OK) {
                CountryListResponse failed = new CountryListResponse();
                failed.setResult(trackResponse.getStatus(), trackResponse.getException());
                return failed;
            }
            RegistrationPrefs.saveTrackIdFromResponse(prefs, trackResponse);
            // Read back from preferences, so trackId is whatever saveTrack stored.
            trackId = prefs.getString("registration.form.track_id", null);
        }

        CountryListResponse response = new CountryListResponse();
        RequestParams params = new RequestParams();
        params.add("track_id", trackId);
        return (CountryListResponse) api.new RequestExecutor<>()
                .post(response, api.countrySuggestUrl, params);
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
            LanguageResponse languageResponse = TrackHelper.requestSession(api);
            if (languageResponse.getStatus() != ResponseStatus.OK) {
                QuestionsResponse failed = new QuestionsResponse();
                failed.setResult(languageResponse.getStatus(), languageResponse.getException());
                return failed;
            }
            RegistrationPrefs.saveLanguageFromResponse(prefs, languageResponse);
        }

        QuestionsResponse response = new QuestionsResponse();
        RequestParams params = new RequestParams();
        params.add("display_language", displayLanguage);
        return (QuestionsResponse) api.new RequestExecutor<>()
                .post(response, api.questionsUrl, params);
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
