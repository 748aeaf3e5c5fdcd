/*
 * Builds readable analytics event names from auth-flow steps and forwards them to the app tracker.
 * Most methods compose a "prefix: detail" name and call trackEvent, which sends it through
 * AnalyticsEventReceiver. For code 1, that receiver's onReceiveResult calls trackAppEvent, which
 * adds the "AM_" prefix and hands the name to AuthHelper.analyticsTracker. User info takes the
 * same route through setAnalyticsUserInfo and trackAccountAction. The final tracker calls do
 * nothing while the tracker is null.
 */
package com.yandex.auth.analytics;

import android.util.SparseArray;

import com.yandex.android.appanalytics.AppAnalyticsTracker;
import com.yandex.android.appanalytics.UserInfo;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.config.ClientConfig;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.ValidationError;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsReporter {
    /**
     * Maps single account-type bits to labels for flagsToString.
     */
    private static SparseArray<String> flagNames = new SparseArray<String>();
    /**
     * Maps account type strings to labels; types not listed here are not reported.
     */
    private static Map<String, String> typeNames = new HashMap<String, String>();

    static {
        flagNames.put(2, "Yandex");
        flagNames.put(8, "Social");
        flagNames.put(4, "Team");
        flagNames.put(16, "Phone");

        typeNames.put("login", "Yandex");
        typeNames.put("social", "Social");
        typeNames.put("team", "Team");
        typeNames.put("phone", "Phone");
        typeNames.put("external_mail", "ExternalService");
    }

    /**
     * Goes through the event receiver, so the event reaches the tracker only when AuthHelper has a
     * default receiver.
     */
    private static void trackEvent(String eventName, HashMap<String, String> params) {
        if(params != null)
            AnalyticsEventReceiver.reportEventWithParams(eventName, params);
        else
            AnalyticsEventReceiver.reportEvent(eventName);
    }

    public static void trackAppEvent(String name, Map<String, String> params) {
        AppAnalyticsTracker tracker = AuthHelper.analyticsTracker;
        if(tracker != null) {
            // Example: "Restore password" is tracked as "AM_Restore password".
            String eventName = "AM_"+name;
            if(params != null) {
                tracker.trackEvent(eventName, params);
            }
            else
                tracker.trackEvent(eventName);
        }

    }

    public final static void setUserInfo(UserInfo info) {
        AppAnalyticsTracker tracker = AuthHelper.analyticsTracker;
        if(tracker != null)
            tracker.setUserInfo(info);
    }

    public final static void trackUserInfo(UserInfo info) {
        AppAnalyticsTracker tracker = AuthHelper.analyticsTracker;
        if(tracker != null)
            tracker.trackUserInfo(info);
    }

    public final static void setAnalyticsUserInfo(AnalyticsUserInfo info) {
        AnalyticsEventReceiver.setUserInfo(info);
    }

    /**
     * account must be non-null; a non-null action is stored under the "am_action" option.
     */
    public final static void trackAccountAction(YandexAccount account, String action) {
        AnalyticsEventReceiver.trackUserInfo(new AnalyticsUserInfo(account.getUid(), account.getAccountType(), action));
    }

    private static String formatMessage(String prefix, String postfix) {
        return String.format("%s: %s", prefix, postfix);
    }

    private static String flagsToString(int flags) {
        StringBuilder sb = new StringBuilder();
        // This fixed bit order decides the label order. Example: flags 18 (2|16) give
        // "Yandex+Phone", and 0 or only unlisted bits give an empty string.
        int[] at = new int[]{2, 8, 16, 4};
        boolean needConcat = false;
        for(int i=0; i<at.length; i++) {
            int flag = at[i];
            if((flag & flags) != 0) {
                // The first match is written bare; each later one is preceded by "+".
                if(!needConcat)
                    needConcat = true;
                else
                    sb.append("+");
                sb.append(flagNames.get(flag));
            }
        }
        return sb.toString();
    }

    public static void accountsListed(ClientConfig config) {
        if(config != null)
            trackEvent(formatMessage("Accounts list", flagsToString(config.getAccountType())), null);
    }

    public static void selectedAccount(String type) {
        // Unknown or null types are dropped without any event.
        if(typeNames.containsKey(type))
            trackEvent(formatMessage("Selected account", typeNames.get(type)), null);
    }

    public static void authenticationEnded(String type) {
        if(typeNames.containsKey(type))
            trackEvent(formatMessage("Authentication end", typeNames.get(type)), null);
    }

    public static void registrationStarted(ClientConfig config) {
        if(config != null)
            trackEvent(formatMessage("Registration start", flagsToString(config.getAccountType())), null);
    }

    public static void registrationEnded(String type) {
        if(typeNames.containsKey(type))
            trackEvent(formatMessage("Registration end", typeNames.get(type)), null);
    }

    public static void restorePassword() {
        trackEvent("Restore password", null);
    }

    public static void socialAuthentication(String provider) {
        trackEvent(formatMessage("Social authentication", provider), null);
    }

    /**
     * The encrypted text goes under param "a", so it travels as a parameter rather than in the
     * event name.
     */
    public static void systemAmInfo(String msg) {
        HashMap<String, String> aData = new HashMap<String, String>();
        aData.put("a", msg);
        trackEvent("System AM info", aData);
    }

    public static void reportRegistrationError(ValidationError error) {
        trackEvent(formatMessage("Error", error.getDisplayMessage()), null);
    }

    public static void reportApiError(ApiResponse response) {
        trackEvent(formatMessage("Error", response.getStatus().toString()), null);
    }

    public static void reportInternalError(String debug, HashMap<String, String> params) {
        trackEvent(formatMessage("Internal error", debug), params);
    }
}
