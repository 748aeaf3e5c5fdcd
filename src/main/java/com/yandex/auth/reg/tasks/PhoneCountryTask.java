/*
 * Validates the stored phone number by trying it against a list of candidate countries, one
 * request per country, until the server accepts it. loadResult builds the candidate list from the
 * saved countries plus the app's language resource and strips the number to digits. It then posts
 * to the phone validation URL in list order. onPostExecute forwards the chosen response to the
 * owner's listener.
 */
package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.RegistrationPrefs;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.PhoneResponse;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.util.AppContext;

import java.util.List;
import java.util.Locale;

public final class PhoneCountryTask extends RegistrationTask {

    private static final String[] REQUIRED_KEYS = {
            "registration.form.track_id", "registration.form.language", "registration.form.country",
    };

    public PhoneCountryTask(TaskOwner owner, AsyncTask prevTask, AmConfig config) {
        super(PhoneResponse.class, prevTask, owner, config);
    }

    @Override
    protected final ApiResponse loadResult() {
        final SharedPreferences p = AuthHelper.getRegistrationPreferences();

        final String trackId = p.getString("registration.form.track_id", null);
        final PhoneResponse responsePhone;
        final List<String> countries = RegistrationPrefs.getCountries(p);
        // Uppercasing with Locale.US keeps the result independent of the device locale. If the
        // value is missing from the saved list, it is inserted at the front so it is tried first;
        // this requires getCountries to return a mutable list.
        final String tld = AppContext.getInstance().getString(R.string.reg_http_lang).toUpperCase(Locale.US);
        if (!countries.contains(tld)) {
            countries.add(0, tld);
        }
        String phone = p.getString("registration.form.phone", null);
        if (phone != null) {
            // Every character except ASCII digits is removed, so "+7 (900) 123-45-67" becomes
            // "79001234567".
            phone = phone.replaceAll("[^0-9]", "");
        }
        PhoneResponse r = null;
        // try each candidate country until the number is accepted
        for (String country : countries) {
            final PhoneResponse request = new PhoneResponse();
            final RequestParams params = new RequestParams();
            params.add("phone_number", phone);
            // A null entry sends ignore_phone_compare "1" with no country, while any real country
            // sends "0".
            if (country != null) {
                params.add("ignore_phone_compare", "0");
            } else {
                params.add("ignore_phone_compare", "1");
            }
            params.addOptional("country", country);
            params.add("track_id", trackId);
            r = (PhoneResponse) api.new RequestExecutor<>().post(request, api.phoneNumberValidationUrl, params);
            // The loop stops at the first OK response that does not flag badPhoneNumber. If no
            // country qualifies, the last country's response is returned. The list holds at least
            // one entry after the insert above, so at least one request is made.
            if (!r.badPhoneNumber && r.getStatus() == ResponseStatus.OK) {
                break;
            }
        }
        responsePhone = r;

        return responsePhone;
    }

    @Override
    protected final void onPostExecute(Object response) {
        PhoneResponse result = (PhoneResponse) response;
        PhoneCountryListener listener = (PhoneCountryListener) owner.getListener();
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    protected final String[] getRequiredKeys() {
        return REQUIRED_KEYS;
    }

    public interface PhoneCountryListener {
        void onResult(PhoneResponse result);
    }

}
