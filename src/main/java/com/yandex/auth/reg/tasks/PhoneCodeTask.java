/*
 * Submits the confirmation code the user typed for the current track to the confirm-phone URL in
 * the background, then passes the result response to the owner's listener. Like PhoneCheckTask, it
 * is built with no previous task.
 */
package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.ResultResponse;

public final class PhoneCodeTask extends RegistrationTask {

    private static final String[] REQUIRED_KEYS = {
            "registration.form.track_id", "registration.form.language",
    };

    public PhoneCodeTask(TaskOwner owner, AmConfig config) {
        super(ResultResponse.class, null, owner, config);
    }

    @Override
    protected final ApiResponse loadResult() {
        final SharedPreferences p = AuthHelper.getRegistrationPreferences();
        final String trackId = p.getString("registration.form.track_id", null);
        // The code is added with addOptional, so a missing code preference still produces a
        // request that carries only the track id.
        final String code = p.getString("registration.form.phone.code", null);
        final ResultResponse result = new ResultResponse();
        final RequestParams params = new RequestParams();
        params.addOptional("code", code);
        params.add("track_id", trackId);
        return (ResultResponse) api.new RequestExecutor<>().post(result, api.confirmPhoneUrl, params);
    }

    @Override
    protected final void onPostExecute(Object response) {
        ResultResponse result = (ResultResponse) response;
        // A null listener drops the result. A listener that does not implement PhoneCodeListener
        // makes this cast throw.
        PhoneCodeListener listener = (PhoneCodeListener) owner.getListener();
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    protected final String[] getRequiredKeys() {
        return REQUIRED_KEYS;
    }

    public interface PhoneCodeListener {
        void onResult(ResultResponse result);
    }

}
