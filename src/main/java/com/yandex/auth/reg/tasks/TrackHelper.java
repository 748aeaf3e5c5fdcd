/*
 * Obtains a registration track id from the server, reusing the stored one when possible, and opens
 * a session for it. requestTrack checks or creates the track and logs an opened event.
 * requestSession calls requestTrack only when no track id is stored, saves the new id, and then
 * requests a language suggestion for that track. Both methods make their network calls on the
 * calling thread.
 */
package com.yandex.auth.reg.tasks;

import android.content.SharedPreferences;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.analytics.StatisticsCollector;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.RegistrationApi;
import com.yandex.auth.reg.RegistrationPrefs;
import com.yandex.auth.reg.data.ExtrasResponse;
import com.yandex.auth.reg.data.LanguageResponse;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.reg.data.VoidApiResponse;

public final class TrackHelper {

    public static ExtrasResponse requestTrack(RegistrationApi api) { // may be blocking
        final SharedPreferences p = AuthHelper.getRegistrationPreferences();
        final String oldTrackId = p.getString("registration.form.track_id", null);
        ExtrasResponse response = null;
        // reuse the stored track if the server still accepts it
        if (oldTrackId != null) {
            // The post's return value is ignored here, and the status is read afterwards from this
            // same response object.
            response = new ExtrasResponse();
            final RequestParams params = new RequestParams();
            params.add("track_id", oldTrackId);
            params.addOptional("language", (String) null);
            api.new RequestExecutor<>().post(response, api.trackUrl, params);
        }
        // A new track is requested when no id was stored or the server rejected the old one. This
        // request carries device statistics instead of a track id.
        if (response == null || response.getStatus() != ResponseStatus.OK) {
            final RequestParams params = new RequestParams();
            RegistrationApi.putParams(params, StatisticsCollector.getDeviceStatistics());
            final ExtrasResponse r = new ExtrasResponse();
            response = (ExtrasResponse) api.new RequestExecutor<>().post(r, api.trackUrl, params);
        }
        final String trackId = response.id;
        // The opened event is sent only when the response carries an id, and its own result is
        // never checked.
        if (trackId != null) {
            final VoidApiResponse opened = new VoidApiResponse();
            final RequestParams params = new RequestParams();
            params.addOptional("action", "opened");
            params.addOptional("track_id", trackId);
            RegistrationApi.putParams(params, StatisticsCollector.getAppStatistics());
            api.new RequestExecutor<>().post(opened, api.statboxUrl, params);
        }
        return response;
    }

    public static LanguageResponse requestSession(RegistrationApi api) { // may be blocking
        final SharedPreferences p = AuthHelper.getRegistrationPreferences();
        String trackId = p.getString("registration.form.track_id", null);
        if (trackId == null) {
            ExtrasResponse r = requestTrack(api); // may be blocking
            // On failure, the track's status and exception are copied into a LanguageResponse, so
            // callers get a LanguageResponse on this path too.
            if (r.getStatus() != ResponseStatus.OK) {
                LanguageResponse rsp = new LanguageResponse();
                rsp.setResult(r.getStatus(), r.getException());
                return rsp;
            }
            // requestTrack does not store the id itself, so it is saved here and then read back
            // from the preferences for the request below.
            RegistrationPrefs.saveTrackIdFromResponse(p, r);
            trackId = p.getString("registration.form.track_id", null);
        }
        final LanguageResponse result = new LanguageResponse();
        final RequestParams params = new RequestParams();
        params.add("track_id", trackId);
        return (LanguageResponse) api.new RequestExecutor<>().post(result, api.languageSuggestUrl, params);
    }

}
