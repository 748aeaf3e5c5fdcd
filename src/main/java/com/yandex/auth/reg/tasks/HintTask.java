/*
 * Checks a hint question and answer from the registration form against the server in the
 * background, then passes the typed response to the owner's listener. loadResult reads the
 * question, the answer and the track id from the registration preferences and posts them to the
 * hint validation URL. onPostExecute casts the result back and forwards it.
 */
package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.RegistrationPrefs;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.HintResponse;

public final class HintTask extends RegistrationTask {

    private static final String[] REQUIRED_KEYS = {
            "registration.form.track_id",
    };

    public HintTask(TaskOwner owner, AsyncTask prevTask, AmConfig config) {
        super(HintResponse.class, prevTask, owner, config);
    }

    @Override
    protected final ApiResponse loadResult() {
        final SharedPreferences p = AuthHelper.getRegistrationPreferences();

        // The question comes either as a stored code or as custom text. Both are added with
        // addOptional, so either may be absent from the request.
        final Integer id = RegistrationPrefs.getQuestionCode(p);
        final String text = RegistrationPrefs.getCustomQuestion(p);
        // The answer defaults to an empty string rather than null, and it is added with add on
        // every call.
        final String answer = p.getString("registration.form.answer", "");
        final String trackId = p.getString("registration.form.track_id", null);
        final HintResponse result = new HintResponse();
        final RequestParams params = new RequestParams();
        params.add("track_id", trackId);
        params.addOptional("hint_question_id", id);
        params.addOptional("hint_question", text);
        params.add("hint_answer", answer);
        return (HintResponse) api.new RequestExecutor<>().post(result, api.hintValidationUrl, params);
    }

    @Override
    protected final void onPostExecute(Object response) {
        HintResponse result = (HintResponse) response;
        HintListener listener = (HintListener) owner.getListener();
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    protected final String[] getRequiredKeys() {
        return REQUIRED_KEYS;
    }

    public interface HintListener {
        void onResult(HintResponse result);
    }

}
