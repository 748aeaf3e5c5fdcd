/*
 * Keeps the app's persisted settings and bookkeeping values in one private SharedPreferences file
 * named "preferences", reached through GolemApplication.getContext(). Most getters read through an
 * in-memory map: the first read loads the stored value or its default and caches it, and later
 * reads return the cached copy. Setters commit to the file and then update the map. The push-token
 * sharing progress is one stored int, and the chained was... queries treat it as an ordered series
 * of states. The "pref_" settings, the installation id and the notification duration skip the map
 * and are read from the file on each call.
 */
package ru.yandex.golem;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.UUID;

public class Preferences {

    /**
     * Keys for values this class both writes and reads; the "pref_" keys used further down are
     * only read here, never written by this class.
     */
    private static final String ACTIVE_EVENT_IDS_STRING = "activeEventIdsStrings";
    private static final String FILTER_WITH_DOWNTIME_AND_MARKED = "showWithDowntimeAndMarked";
    private static final String FILTER_WITH_ACTIVE_RESPONSIBLE = "activeResponsible";
    private static final String FILTER_WARNINGS = "filterWarnings";
    private static final String LAST_UPDATE_TIME = "lastUpdateTime";
    private static final String LAST_CHECK_IN_REQUEST_TIME = "lastCheckInRequestTime";
    private static final String LAST_ACTUAL_EVENTS_CHECK_TIME = "lastActualEventsCheckTime";
    private static final String USER_TOKEN = "userToken";
    private static final String USER_LOGIN = "userLogin";
    private static final String PUSH_NOTIFICATIONS_TOKEN_SHARE_STATUS = "pushNotificationsTokenShareStatus";
    private static final String PUSH_NOTIFICATIONS_TOKEN = "pushNotificationsToken";
    private static final String LAST_NOTIFICATION_MESSAGE = "lastNotificationMessage";
    private static final String LAST_SERVER_DATA_UPDATE_PUSH_RECEIVED_TIME = "lastServerDataUpdatePushReceivedTime";
    private static final String INSTALLATION_UUID = "installationUUID";

    public static final String PREFERENCES = "preferences";
    /**
     * Kept as a string because the stored duration is read with getString and parsed in
     * getNotificationDuration.
     */
    private static final String INSISTENT_NOTIFICATION_SILENT_DELAY = "2";  // in minutes

    /**
     * Per-instance cache keyed by the constants above. It only learns about writes made through
     * this object's setters, so once a key is cached, changes made to the same file by other means
     * are not seen until clearPreferences.
     */
    private final HashMap<String, Object> cachedValues = new HashMap<String, Object>();

    /**
     * Wipes every key in the file, including the installation UUID and the "pref_" settings. The
     * cache must be cleared too, or getters would keep returning the old values.
     */
    public void clearPreferences() {
        SharedPreferences preferences = getSharedPreferences();
        preferences.edit().clear().commit();
        cachedValues.clear();
    }

    /**
     * A null result is cached as well, because containsKey is true for a key mapped to null, so a
     * missing token is not looked up again until setUserToken or clearPreferences.
     */
    public String getUserToken() {
        if(cachedValues.containsKey(USER_TOKEN)) {
            return (String) cachedValues.get(USER_TOKEN);
        } else {
            String userToken = getSharedPreferences().getString(USER_TOKEN, null);
            cachedValues.put(USER_TOKEN, userToken);
            return userToken;
        }
    }

    public String getUserLogin() {
        if(cachedValues.containsKey(USER_LOGIN)) {
            return (String) cachedValues.get(USER_LOGIN);
        } else {
            String userLogin = getSharedPreferences().getString(USER_LOGIN, null);
            cachedValues.put(USER_LOGIN, userLogin);
            return userLogin;
        }
    }

    /**
     * Not cached: each call reads the file. When the key is absent, the default URI string is
     * parsed instead.
     */
    public Uri getRingtoneUri() {
        return Uri.parse(getSharedPreferences().getString("pref_notify_ringtone", "content://settings/system/notification_sound"));
    }

    public boolean getVibrateStatus() {
        return getSharedPreferences().getBoolean("pref_notify_vibration", true);
    }

    public boolean getInsistentStatus() {
        return getSharedPreferences().getBoolean("pref_notify_insistent", true);
    }

    public boolean getLedBlinkStatus() {
        return getSharedPreferences().getBoolean("pref_notify_led_blink", false);
    }

    public boolean getCheckInStatus() {
        return getSharedPreferences().getBoolean("pref_check", true);
    }

    /**
     * -1 stands for "never stored"; wasDataEverLoadedFromServer depends on this default. The
     * cached Long is unboxed by the cast.
     */
    public long getLastUpdateTimeInMillis() {
        if(cachedValues.containsKey(LAST_UPDATE_TIME)) {
            return (Long) cachedValues.get(LAST_UPDATE_TIME);
        } else {
            long lastUpdateTime = getSharedPreferences().getLong(LAST_UPDATE_TIME, -1);
            cachedValues.put(LAST_UPDATE_TIME, lastUpdateTime);
            return lastUpdateTime;
        }
    }

    /**
     * Same cached read as the other times, with -1 when nothing has been stored yet.
     */
    public long getLastServerDataUpdatedPushReceivedTime() {
        if(cachedValues.containsKey(LAST_SERVER_DATA_UPDATE_PUSH_RECEIVED_TIME)) {
            return (Long) cachedValues.get(LAST_SERVER_DATA_UPDATE_PUSH_RECEIVED_TIME);
        } else {
            long lastServerUpdatedPushReceivedTime = getSharedPreferences().getLong(LAST_SERVER_DATA_UPDATE_PUSH_RECEIVED_TIME, -1);
            cachedValues.put(LAST_SERVER_DATA_UPDATE_PUSH_RECEIVED_TIME, lastServerUpdatedPushReceivedTime);
            return lastServerUpdatedPushReceivedTime;
        }
    }

    public boolean getFilterWithDowntimeAndMarked() {
        if(cachedValues.containsKey(FILTER_WITH_DOWNTIME_AND_MARKED)) {
            return (Boolean) cachedValues.get(FILTER_WITH_DOWNTIME_AND_MARKED);
        } else {
            boolean showWithDowntimeAndMarked = getSharedPreferences().getBoolean(FILTER_WITH_DOWNTIME_AND_MARKED, false);
            cachedValues.put(FILTER_WITH_DOWNTIME_AND_MARKED, showWithDowntimeAndMarked);
            return showWithDowntimeAndMarked;
        }
    }

    public boolean getFilterWithActiveResponsible() {
        if(cachedValues.containsKey(FILTER_WITH_ACTIVE_RESPONSIBLE)) {
            return (Boolean) cachedValues.get(FILTER_WITH_ACTIVE_RESPONSIBLE);
        } else {
            boolean filterWithActiveResponsible = getSharedPreferences().getBoolean(FILTER_WITH_ACTIVE_RESPONSIBLE, false);
            cachedValues.put(FILTER_WITH_ACTIVE_RESPONSIBLE, filterWithActiveResponsible);
            return filterWithActiveResponsible;
        }
    }

    public boolean getFilterWarnings() {
        if(cachedValues.containsKey(FILTER_WARNINGS)) {
            return (Boolean) cachedValues.get(FILTER_WARNINGS);
        } else {
            boolean filterwWarnings = getSharedPreferences().getBoolean(FILTER_WARNINGS, false);
            cachedValues.put(FILTER_WARNINGS, filterwWarnings);
            return filterwWarnings;
        }
    }

    /**
     * Defaults to TOKEN_NOT_REQUESTED when nothing has been stored yet.
     */
    private int getNotificationsTokenSharingStatus() {
        if(cachedValues.containsKey(PUSH_NOTIFICATIONS_TOKEN_SHARE_STATUS)) {
            return (Integer) cachedValues.get(PUSH_NOTIFICATIONS_TOKEN_SHARE_STATUS);
        } else {
            int pushNotificationsTokenShareStatus = getSharedPreferences().getInt(PUSH_NOTIFICATIONS_TOKEN_SHARE_STATUS, TOKEN_NOT_REQUESTED);
            cachedValues.put(PUSH_NOTIFICATIONS_TOKEN_SHARE_STATUS, pushNotificationsTokenShareStatus);
            return pushNotificationsTokenShareStatus;
        }
    }

    public String getNotificationsToken() {
        if(cachedValues.containsKey(PUSH_NOTIFICATIONS_TOKEN)) {
            return (String) cachedValues.get(PUSH_NOTIFICATIONS_TOKEN);
        } else {
            String pushNotificationsToken = getSharedPreferences().getString(PUSH_NOTIFICATIONS_TOKEN, null);
            cachedValues.put(PUSH_NOTIFICATIONS_TOKEN, pushNotificationsToken);
            return pushNotificationsToken;
        }
    }

    /**
     * commit() writes synchronously, so the file already holds the value when the cache is updated
     * and the setter returns.
     */
    public void setLastUpdateTimeMillis(long lastUpdateTimeInMillis) {
        getSharedPreferences().edit().putLong(LAST_UPDATE_TIME, lastUpdateTimeInMillis).commit();
        cachedValues.put(LAST_UPDATE_TIME, lastUpdateTimeInMillis);
    }

    public void setLastServerDataUpdatedPushReceivedTime(long lastServerUpdatedPushReceivedTime) {
        getSharedPreferences().edit().putLong(LAST_SERVER_DATA_UPDATE_PUSH_RECEIVED_TIME, lastServerUpdatedPushReceivedTime).commit();
        cachedValues.put(LAST_SERVER_DATA_UPDATE_PUSH_RECEIVED_TIME, lastServerUpdatedPushReceivedTime);
    }

    public void setUserToken(String userToken) {
        getSharedPreferences().edit().putString(USER_TOKEN, userToken).commit();
        cachedValues.put(USER_TOKEN, userToken);
    }

    public void setUserLogin(String userLogin) {
        getSharedPreferences().edit().putString(USER_LOGIN, userLogin).commit();
        cachedValues.put(USER_LOGIN, userLogin);
    }

    public void setFilterWithDowntimeAndMarked(boolean filterWithDowntimeAndMarked) {
        getSharedPreferences().edit().putBoolean(FILTER_WITH_DOWNTIME_AND_MARKED, filterWithDowntimeAndMarked).commit();
        cachedValues.put(FILTER_WITH_DOWNTIME_AND_MARKED, filterWithDowntimeAndMarked);
    }

    public void setFilterWithActiveResponsible(boolean filterWithAcviceResponsible) {
        getSharedPreferences().edit().putBoolean(FILTER_WITH_ACTIVE_RESPONSIBLE, filterWithAcviceResponsible).commit();
        cachedValues.put(FILTER_WITH_ACTIVE_RESPONSIBLE, filterWithAcviceResponsible);
    }

    public void setFilterWarnings(boolean filterWarnings) {
        getSharedPreferences().edit().putBoolean(FILTER_WARNINGS, filterWarnings).commit();
        cachedValues.put(FILTER_WARNINGS, filterWarnings);
    }

    public void setNotificationsTokenSharingStatus(int tokenSharingStatus) {
        getSharedPreferences().edit().putInt(PUSH_NOTIFICATIONS_TOKEN_SHARE_STATUS, tokenSharingStatus).commit();
        cachedValues.put(PUSH_NOTIFICATIONS_TOKEN_SHARE_STATUS, tokenSharingStatus);
    }

    public void setNotificationsToken(String token) {
        getSharedPreferences().edit().putString(PUSH_NOTIFICATIONS_TOKEN, token).commit();
        cachedValues.put(PUSH_NOTIFICATIONS_TOKEN, token);
    }


    /**
     * True for any stored time of 0 or more; the -1 default, and any other negative value, gives
     * false.
     */
    public boolean wasDataEverLoadedFromServer() {
        return getLastUpdateTimeInMillis() > -1;
    }

    /**
     * Each was... query is true for its own state or any later one in the chain requested,
     * received, sharing, shared. The non-short-circuit | runs every call down to
     * wasNotificationsTokenShared. Example: status 3 gives 3==1 false, then 3==2 false, then 3==3
     * true, so this returns true while wasNotificationsTokenShared returns false.
     */
    public boolean wasNotificationsTokenRequested() {
        int tokenSharingStatus = getNotificationsTokenSharingStatus();
        return tokenSharingStatus == TOKEN_REQUESTED | wasNotificationsTokenReceived();
    }

    public boolean wasNotificationsTokenReceived() {
        return getNotificationsTokenSharingStatus() == TOKEN_RECEIVED | wasNotificationsTokenInSharing();
    }

    public boolean wasNotificationsTokenInSharing() {
        return getNotificationsTokenSharingStatus() == TOKEN_SHARING | wasNotificationsTokenShared();
    }

    public boolean wasNotificationsTokenShared() {
        return getNotificationsTokenSharingStatus() == TOKEN_SHARED;
    }

    /**
     * The mark methods only store a status; no order is enforced, so the state can move backwards,
     * for example back to not requested.
     */
    public void markNotificationTokenAsNotRequested() {
        setNotificationsTokenSharingStatus(TOKEN_NOT_REQUESTED);
    }
    public void markNotificationTokenAsRequested() {
        setNotificationsTokenSharingStatus(TOKEN_REQUESTED);
    }
    public void markNotificationTokenAsReceived() {
        setNotificationsTokenSharingStatus(TOKEN_RECEIVED);
    }

    public void markNotificationTokenAsSharing() {
        setNotificationsTokenSharingStatus(TOKEN_SHARING);
    }
    public void markNotificationTokenAsShared() {
        setNotificationsTokenSharingStatus(TOKEN_SHARED);
    }

    /**
     * Looked up on every call rather than held in a field, so it needs
     * GolemApplication.getContext() to return a usable Context whenever any accessor runs.
     */
    private SharedPreferences getSharedPreferences() {
        return GolemApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Created on the first call and stored, so later calls return the same value until
     * clearPreferences removes it and the next call makes a new one. It is not kept in the cache
     * map.
     */
    public String getInstallationUUID() {
        String uuid = getSharedPreferences().getString(INSTALLATION_UUID, null);
        if(uuid == null) {
            uuid = UUID.randomUUID().toString();
            getSharedPreferences().edit().putString(INSTALLATION_UUID, uuid).commit();
        }
        return uuid;
    }

    /**
     * Which states count as later is set by the was... call chain, which compares by equality; the
     * numeric order of these values is not used.
     */
    private static final int TOKEN_NOT_REQUESTED = 0;
    private static final int TOKEN_REQUESTED = 1;
    private static final int TOKEN_RECEIVED = 2;
    private static final int TOKEN_SHARING = 3;
    private static final int TOKEN_SHARED = 4;

    /**
     * Returns milliseconds. With the default "2": 2 * 60 * 1000 = 120000. Integer.parseInt throws
     * NumberFormatException if the stored string is not an integer.
     */
    public int getNotificationDuration() {
        String notificationDurationInMinutesStringValue = getSharedPreferences().getString("pref_notification_duration", INSISTENT_NOTIFICATION_SILENT_DELAY);
        int notificationDurationInMinutes = Integer.parseInt(notificationDurationInMinutesStringValue);
        return notificationDurationInMinutes * 60 * 1000;
    }

    /**
     * Reads LAST_CHECK_IN_REQUEST_TIME; it is -1 until setLastCheckInRequestTime stores a value.
     */
    public long getLastCheckInRequestTime() {
        if(cachedValues.containsKey(LAST_CHECK_IN_REQUEST_TIME)) {
            return (Long) cachedValues.get(LAST_CHECK_IN_REQUEST_TIME);
        } else {
            long lastActualEventsCheckTime = getSharedPreferences().getLong(LAST_CHECK_IN_REQUEST_TIME, -1);
            cachedValues.put(LAST_CHECK_IN_REQUEST_TIME, lastActualEventsCheckTime);
            return lastActualEventsCheckTime;
        }
    }

    public void setLastCheckInRequestTime(long lastActualEventsCheckTime) {
        getSharedPreferences().edit().putLong(LAST_CHECK_IN_REQUEST_TIME, lastActualEventsCheckTime).commit();
        cachedValues.put(LAST_CHECK_IN_REQUEST_TIME, lastActualEventsCheckTime);
    }

    /**
     * Defaults to an empty string, not null. If null is passed to the setter, SharedPreferences
     * drops the key, but the cache holds null, so this returns null until clearPreferences.
     */
    public String getActiveEventIdsString() {
        if(cachedValues.containsKey(ACTIVE_EVENT_IDS_STRING)) {
            return (String) cachedValues.get(ACTIVE_EVENT_IDS_STRING);
        } else {
            String activeEventIdsString = getSharedPreferences().getString(ACTIVE_EVENT_IDS_STRING, "");
            cachedValues.put(ACTIVE_EVENT_IDS_STRING, activeEventIdsString);
            return activeEventIdsString;
        }
    }

    public void setActiveEventIdsString(String activeEventIdsString) {
        getSharedPreferences().edit().putString(ACTIVE_EVENT_IDS_STRING, activeEventIdsString).commit();
        cachedValues.put(ACTIVE_EVENT_IDS_STRING, activeEventIdsString);
    }

    /**
     * Kept under its own key, apart from the check-in request time; -1 until set.
     */
    public long getLastActualEventsCheckTime() {
        if(cachedValues.containsKey(LAST_ACTUAL_EVENTS_CHECK_TIME)) {
            return (Long) cachedValues.get(LAST_ACTUAL_EVENTS_CHECK_TIME);
        } else {
            long lastActualEventsCheckTime = getSharedPreferences().getLong(LAST_ACTUAL_EVENTS_CHECK_TIME, -1);
            cachedValues.put(LAST_ACTUAL_EVENTS_CHECK_TIME, lastActualEventsCheckTime);
            return lastActualEventsCheckTime;
        }
    }

    public void setLastActualEventsCheckTime(long lastActualEventsCheckTime) {
        getSharedPreferences().edit().putLong(LAST_ACTUAL_EVENTS_CHECK_TIME, lastActualEventsCheckTime).commit();
        cachedValues.put(LAST_ACTUAL_EVENTS_CHECK_TIME, lastActualEventsCheckTime);
    }

    /**
     * Null until a message has been stored, and that null is cached like any other value.
     */
    public String getLastNotificationMessage() {
        if(cachedValues.containsKey(LAST_NOTIFICATION_MESSAGE)) {
            return (String) cachedValues.get(LAST_NOTIFICATION_MESSAGE);
        } else {
            String lastNotificationMessage = getSharedPreferences().getString(LAST_NOTIFICATION_MESSAGE, null);
            cachedValues.put(LAST_NOTIFICATION_MESSAGE, lastNotificationMessage);
            return lastNotificationMessage;
        }
    }

    public void setLastNotificationMessage(String lastNotificationMessage) {
        getSharedPreferences().edit().putString(LAST_NOTIFICATION_MESSAGE, lastNotificationMessage).commit();
        cachedValues.put(LAST_NOTIFICATION_MESSAGE, lastNotificationMessage);
    }
}
