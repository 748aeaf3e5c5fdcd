/*
 * Builds a diagnostic JSON report of the accounts and account-manager applications found on the
 * device. It asks the state provider for one list per account type and groups the lists by key.
 * Each list element becomes a JSON object through reflection over its public fields. Empty lists
 * are left out. Any failure while building is logged and leaves a partly filled or empty root
 * object instead of throwing.
 */
package com.yandex.auth.state;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonStateBuilder {

    /**
     * Result holds an Accounts map and an Applications map. Applications are gathered only for the
     * prod and debug types, because the provider throws IllegalArgumentException for the old type.
     */
    @NonNull
    public JSONObject buildJsonObject(@NonNull final Context context, @NonNull final YandexAccountsStateProvider stateProvider) {
        Map<String, List<?>> accounts = new HashMap<>();
        accounts.put("com.yandex.passport", stateProvider.getYandexAccounts(context, com.yandex.auth.state.YandexAccountsStateProvider.YANDEX_ACCOUNT));
        accounts.put("com.yandex.passport.debug", stateProvider.getYandexAccounts(context, com.yandex.auth.state.YandexAccountsStateProvider.DEBUG_ACCOUNT));
        // The old type is queried for accounts only, which the provider handles through
        // AccountManager for any type.
        accounts.put("com.yandex", stateProvider.getYandexAccounts(context, com.yandex.auth.state.YandexAccountsStateProvider.OLD_ACCOUNT));
        Map<String, List<?>> applications = new HashMap<>();
        applications.put("AM Prod", stateProvider.getYandexAccountsApplications(context, com.yandex.auth.state.YandexAccountsStateProvider.YANDEX_ACCOUNT));
        applications.put("AM Debug", stateProvider.getYandexAccountsApplications(context, com.yandex.auth.state.YandexAccountsStateProvider.DEBUG_ACCOUNT));
        JSONObject rootObject = new JSONObject();
        try {
            rootObject.put("Accounts", buildMapObject(accounts));
            rootObject.put("Applications", buildMapObject(applications));
        } catch (JSONException | IllegalAccessException e) {
            Log.d(JsonStateBuilder.class.getSimpleName(), "can't build report json");
        }
        return rootObject;
    }

    @NonNull
    public String buildJsonString(@NonNull final Context context, @NonNull final YandexAccountsStateProvider stateProvider) {
        return buildJsonString(buildJsonObject(context, stateProvider));
    }

    @NonNull
    public String buildJsonString(JSONObject jsonObject) {
        // The fallback is the text of an empty object, returned if indenting fails.
        String report = new JSONObject().toString();
        try {
            // Nested levels are indented by three spaces.
            report = jsonObject.toString(3);
        } catch (JSONException e) {
            Log.d(JsonStateBuilder.class.getSimpleName(), "can't build report string");
        }
        return report;
    }

    private JSONObject buildMapObject(Map<String, List<?>> map) throws JSONException, IllegalAccessException {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, List<?>> entry : map.entrySet()) {
            List<?> value = entry.getValue();
            // Keys whose list is empty are omitted, so a device with no debug accounts produces no
            // debug key at all.
            if (value.size() > 0) {
                object.put(entry.getKey(), buildArray(value));
            }
        }
        return object;
    }

    private JSONObject buildObject(Object obj) throws JSONException, IllegalAccessException {
        JSONObject object = new JSONObject();
        // getFields returns only public fields, inherited and static ones included, so every
        // public field of the element becomes a key holding its raw value.
        Field[] fields = obj.getClass().getFields();
        for (Field field : fields) {
            object.put(field.getName(), field.get(obj));
        }
        return object;
    }

    private JSONArray buildArray(List<?> list) throws JSONException, IllegalAccessException {
        JSONArray array = new JSONArray();
        for (Object obj : list) {
            array.put(buildObject(obj));
        }
        return array;
    }
}
