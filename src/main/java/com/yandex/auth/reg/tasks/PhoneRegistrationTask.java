/*
 * Registers a phone-only account in two posts. The stored track id goes to the phonish endpoint,
 * and if that returns OK, the returned uid, the stored phone as login and the stored language go
 * to the track URL with have_password=false. The first UidResponse is what the
 * PhoneRegistrationListener receives through onResult2; the continuation's response is not
 * examined.
 */
package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.RegistrationApi;
import com.yandex.auth.reg.data.BareApiResponse;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.reg.data.UidResponse;

/**
 * Задача регистрации по телефону.
 */
public final class PhoneRegistrationTask extends RegistrationTask {
	public interface PhoneRegistrationListener {
		void onResult2(UidResponse result);
	}

	private static final String[] requiredKeys = new String[] {
		"registration.form.track_id", "registration.form.language" };

	public PhoneRegistrationTask(TaskOwner owner, AmConfig config) {
		super(UidResponse.class, null, owner, config);
	}

	@Override
	protected final String[] getRequiredKeys() {
		return requiredKeys;
	}

	@Override
	protected final ApiResponse loadResult() {
		SharedPreferences prefs = AuthHelper.getRegistrationPreferences();

		final String tracker = prefs.getString("registration.form.track_id", null);
		final String phone = prefs.getString("registration.form.phone", null);

		RegistrationApi api = this.api;
		UidResponse response = new UidResponse();
		RequestParams params = new RequestParams();
		params.add("track_id", tracker);
		Bundle headers = new Bundle();
		headers.putString("User-Agent", "mobile-account-manager");
		UidResponse result = (UidResponse) api.new RequestExecutor<>()
				.post(response, api.registerPhonishUrl, params, headers);

		//получаем uid и продолжаем регистрацию
		if (result.getStatus() == ResponseStatus.OK) {
			final String uid = result.uid;
			// The language is present because it is a required key that the base class loads
			// before loadResult runs.
			String language = prefs.getString("registration.form.language", null);

			RegistrationApi continueApi = this.api;
			BareApiResponse continueResponse = new BareApiResponse();
			// trackUrlFormat is a format string whose placeholder takes the track id, so the
			// continuation targets this track's own URL.
			String url = String.format(continueApi.trackUrlFormat, tracker);
			RequestParams continueParams = new RequestParams();
			continueParams.add("track_id", tracker);
			continueParams.add("uid", uid);
			continueParams.add("login", phone);
			continueParams.add("language", language);
			continueParams.add("have_password", "false");
			// This second post is sent without the User-Agent header that the first one carries.
			continueApi.new RequestExecutor<>().post(continueResponse, url, continueParams);//делаем запрос на продолжение регистрации
		}
		return result;
	}

	@Override
	protected final void onPostExecute(Object response) {
		UidResponse result = (UidResponse) response;
		// The owner's listener must be a PhoneRegistrationListener or null; null drops the result.
		final PhoneRegistrationListener listener = (PhoneRegistrationListener)owner
				.getListener();

		if (listener != null) {
			listener.onResult2(result);
		}
	}
}
