/*
 * Asks the server to send a confirmation code to the phone number stored in the registration form,
 * then reports the stub response to the owner's listener. It is built with no previous task.
 * loadResult posts the phone, country, display language and track id to the send-confirmation-code
 * URL.
 */
package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.StubApiResponse;

public final class PhoneCheckTask extends RegistrationTask {

    private static final String[] REQUIRED_KEYS = {
            "registration.form.track_id", "registration.form.language",
    };

    public PhoneCheckTask(TaskOwner owner, AmConfig config) {
        super(StubApiResponse.class, null, owner, config);
    }

    @Override
    protected final ApiResponse loadResult() {
        final SharedPreferences p = AuthHelper.getRegistrationPreferences();
        final String trackId = p.getString("registration.form.track_id", null);
        // The phone is sent exactly as stored, without the digit filtering that PhoneCountryTask
        // applies.
        final String phone = p.getString("registration.form.phone", null);
        final String country = p.getString("registration.form.language", null);
        final String displayLanguage = p.getString("registration.form.display_language", null);
        final StubApiResponse result = new StubApiResponse();
        final RequestParams params = new RequestParams();
        params.add("phone_number", phone);
        // Both of these flags are fixed: phone comparison is ignored with "1", and
        // unlink_elsewhere is always "true".
        params.add("ignore_phone_compare", "1");
        params.add("unlink_elsewhere", "true");
        // Country and display language are optional, so a missing preference leaves them out.
        // Phone and track id are added on every call.
        params.addOptional("country", country);
        params.addOptional("display_language", displayLanguage);
        params.add("track_id", trackId);
        return (StubApiResponse) api.new RequestExecutor<>().post(result, api.sendConfirmationCodeUrl, params);
    }

    @Override
    protected final void onPostExecute(Object response) {
        StubApiResponse result = (StubApiResponse) response;
        PhoneCheckListener listener = (PhoneCheckListener) owner.getListener();
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    protected final String[] getRequiredKeys() {
        return REQUIRED_KEYS;
    }

    public interface PhoneCheckListener {
        void onResult(StubApiResponse result);
    }

}
