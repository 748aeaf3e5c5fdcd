/*
 * Keeps the state of the multi-step registration form in SharedPreferences, so each step can save
 * its input and later steps can read it. Most keys share the "registration.form." prefix. A list
 * is flattened into a count under the key and one entry per index under key plus index. Secret
 * questions use key plus "_id" or "_value" plus index instead. The save…FromResponse methods write
 * only when the server response has status OK, so a failed call keeps the previous values. Every
 * write is committed synchronously before the method returns.
 */
package com.yandex.auth.reg;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.reg.data.CountryListResponse;
import com.yandex.auth.reg.data.ExtrasResponse;
import com.yandex.auth.reg.data.LanguageResponse;
import com.yandex.auth.reg.data.QuestionsResponse;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.reg.data.SecretQuestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class RegistrationPrefs {

    /**
     * saveDisplayLanguage stores only these codes; any other value is replaced with "en".
     */
    private static Set<String> SUPPORTED_LANGUAGES = new HashSet<String>(Arrays.asList("ru", "en", "tr", "uk"));

    /** Stores the list size under {@code key} and each item under {@code key + index}. */
    private static void putStringList(SharedPreferences.Editor prefs, String key, List<String> stringList) {
        // A null list writes nothing, so any previously stored list stays in place. A shorter list
        // overwrites the count, so older items past the new size are ignored by getStringList.
        if (stringList != null) {
            prefs.putInt(key, stringList.size());
            int i = 0;
            for (String suggestion : stringList) {
                // For key "k" and ["a", "b"] this stores k=2, k0="a" and k1="b".
                prefs.putString(key + i++, suggestion);
            }
        }
    }

    /**
     * A missing count reads as 0 and gives an empty list. A missing item reads as "" rather than
     * null.
     */
    public static ArrayList<String> getStringList(SharedPreferences prefs, String key) {
        int n = prefs.getInt(key, 0);
        ArrayList<String> result = new ArrayList<String>(n);
        for (int i = 0; i < n; ++i) {
            result.add(prefs.getString(key + i, ""));
        }
        return result;
    }

    public static void removeStringList(SharedPreferences prefs, String key) {
        // The count has to be read before it is removed, so that the loop knows which indexed keys
        // exist. All removals go into one commit.
        int n = prefs.getInt(key, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        for (int i = 0; i < n; ++i) {
            editor.remove(key + i);
        }
        editor.commit();
    }

    public static void saveDisplayLanguage(SharedPreferences prefs, String displayLanguage) {
        if (displayLanguage == null) {
            displayLanguage = "";
        }
        // Lowercasing with Locale.US keeps the mapping independent of the device locale. For
        // example, "RU" is saved as "ru", while "de" and a null value are both saved as "en".
        displayLanguage = displayLanguage.toLowerCase(Locale.US);
        if (SUPPORTED_LANGUAGES.contains(displayLanguage)) {
            prefs.edit().putString("registration.form.display_language", displayLanguage).commit();
        } else {
            prefs.edit().putString("registration.form.display_language", "en").commit();
        }

    }

    /**
     * Reads the layout written by saveHintQuestionsFromResponse, so key must match the one used
     * there. A missing id reads as 0 and a missing value as null.
     */
    public static List<SecretQuestion> getIdValueList(SharedPreferences prefs, String key) {
        int size = prefs.getInt(key, 0);
        List<SecretQuestion> result = new ArrayList<SecretQuestion>(size);
        for (int i = 0; i < size; ++i) {
            int questionId = prefs.getInt(key + "_id" + i, 0);
            String value = prefs.getString(key + "_value" + i, null);
            result.add(new SecretQuestion(questionId, value));
        }
        return result;
    }

    /**
     * Inserts an HTML anchor linking the user-agreement URL into the reg_account_eula_next format
     * string. That format therefore needs exactly one %s. Html.fromHtml turns the result into a
     * Spanned with a link span.
     */
    public static Spanned getEulaText(Activity activity) {
        Resources resources = activity.getResources();
        final String format = resources.getString(R.string.reg_account_eula_next);
        final String textInProperty = resources.getString(R.string.reg_account_eula_user_agreement);
        final String text = String.format(format,
                String.format(
                        "<a href=\'%s\'>%s</a>",
                        resources.getString(R.string.reg_account_eula_user_agreement_url),
                        textInProperty
                )
        );
        return Html.fromHtml(text);
    }

    /**
     * Returns null when the app lacks phone-state permission. Otherwise it returns whatever number
     * the telephony service reports, which may itself be null or empty.
     */
    public static String getPhoneNumber(Activity activity) {
        String result = null;
        PackageManager packageManager = activity.getPackageManager();
        boolean hasPhoneStatePermission = AuthHelper.hasPhoneStatePermission(packageManager,
                activity.getPackageName());
        if (hasPhoneStatePermission) {
            TelephonyManager tMgr =(TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            result = tMgr.getLine1Number();
        }
        return result;
    }

    public static String getOperatorName(Context context) {
        String operator = null;
        PackageManager packageManager = context.getPackageManager();
        boolean hasPhoneStatePermission = AuthHelper.hasPhoneStatePermission(packageManager,
                context.getPackageName());
        if (hasPhoneStatePermission) {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            operator = telephonyManager.getNetworkOperatorName();
            // An empty operator name is turned into null, so callers test a single value for
            // "unknown".
            if (TextUtils.isEmpty(operator)) {
                operator = null;
            }
        }
        return operator;
    }

    /**
     * The server's track id is saved only for an OK response, so a failed request keeps the
     * current track.
     */
    public static void saveTrackIdFromResponse(SharedPreferences prefs, ExtrasResponse response) {
        if (response.getStatus() != ResponseStatus.OK) return;
        String trackId = response.id;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration.form.track_id", trackId);
        editor.commit();
    }

    public static void saveTrackId(SharedPreferences prefs, String trackId) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration.form.track_id", trackId);
        editor.commit();
    }

    public static void saveLanguageFromResponse(SharedPreferences prefs, LanguageResponse response) {
        if (response.getStatus() != ResponseStatus.OK) return;
        String defaultLanguage = response.language;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration.form.language", defaultLanguage);
        editor.commit();
    }

    public static List<String> getCountries(SharedPreferences prefs) {
        return getStringList(prefs, "registration.form.country");
    }

    public static String getFirstCountry(SharedPreferences prefs) {
        List<String> countries = getStringList(prefs, "registration.form.country");
        // Returns null rather than throwing when no countries are stored.
        return countries.size() == 0 ? null : countries.get(0);
    }

    public static void saveCountriesFromResponse(SharedPreferences prefs, CountryListResponse response) {
        if (response.getStatus() != ResponseStatus.OK) return;
        SharedPreferences.Editor editor = prefs.edit();
        List<String> countries = response.countries;
        putStringList(editor, "registration.form.country", countries);
        editor.commit();
    }

    public static void saveHintQuestionsFromResponse(SharedPreferences prefs, QuestionsResponse response) {
        if (response.getStatus() != ResponseStatus.OK) return;
        List<SecretQuestion> questions = response.questions;
        SharedPreferences.Editor editor = prefs.edit();
        // A null question list still commits but writes nothing, leaving any earlier questions in
        // place.
        if (questions != null) {
            int size = questions.size();
            // Callers reading these back must pass exactly this key to getIdValueList.
            editor.putInt("registratinon.form.hint.questions", questions.size());
            for (int i = 0; i < size; i++) {
                SecretQuestion question = questions.get(i);
                editor.putInt("registratinon.form.hint.questions_id" + i, question.questionId);
                editor.putString("registratinon.form.hint.questions_value" + i, question.value);
            }
        }
        editor.commit();
    }

    /** Question code 99 marks a custom question entered by the user. */
    public static Integer getQuestionCode(SharedPreferences prefs) {
        // The default -1 means no question has been saved. Both that case and a custom question
        // return null, so callers need getCustomQuestion to get the custom text.
        Integer index = prefs.getInt("registration.form.question.code", -1);
        return (index == -1 || index == 99) ? null : index;
    }

    public static String getCustomQuestion(SharedPreferences prefs) {
        // Here an unset code reads as 0, which is not 99, so nothing saved means no custom
        // question.
        Integer index = prefs.getInt("registration.form.question.code", 0);
        return index == 99 ?
                prefs.getString("registration.form.question.custom", null) : null;
    }

    public static boolean isQuestionRecovery(SharedPreferences prefs) {
        // Unless "question" was set explicitly, recovery counts as by phone, because the default
        // is "phone".
        return prefs.getString("registration.form.recovery.type", "phone").equals("question");
    }

    public static boolean isCustomQuestion(SharedPreferences prefs) {
        // An unset code reads as 98, so this returns true only after code 99 has been saved.
        Integer index = prefs.getInt("registration.form.question.code", 98);
        return 99 == index;
    }

    public static void setRecoveryType(SharedPreferences prefs, String type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration.form.recovery.type", type);
        editor.commit();
    }

    public static void setLogin(SharedPreferences prefs, String login) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration.form.login", login);
        editor.commit();
    }

    public static void saveNameAndLogin(SharedPreferences prefs, String firstname, String lastname, String login) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration.form.first_name", firstname);
        editor.putString("registration.form.last_name", lastname);
        editor.putString("registration.form.login", login);
        editor.commit();
    }

    public static void saveLoginSuggestions(SharedPreferences prefs, List<String> suggestions) {
        SharedPreferences.Editor editor = prefs.edit();
        putStringList(editor, "registration.form.login.suggestions", suggestions);
        editor.commit();
    }

    public static void clearLoginSuggestions(SharedPreferences prefs) {
        removeStringList(prefs, "registration.form.login.suggestions");
    }

    public static void setPassword(SharedPreferences prefs, String password) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration.form.password", password);
        editor.commit();
    }

    public static void setRetypePassword(SharedPreferences prefs, String retypePassword) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration.form.retype_password", retypePassword);
        editor.commit();
    }

    /**
     * This writes "registration.form.question", a different key from the question code read by
     * getQuestionCode, isCustomQuestion and getCustomQuestion.
     */
    public static void setQuestion(SharedPreferences prefs, int index) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("registration.form.question", index);
        editor.commit();
    }

    /**
     * Code, custom text and answer are written in one commit. The custom text is stored whatever
     * the code, but getCustomQuestion returns it only when the code is 99.
     */
    public static void saveSecretQuestion(SharedPreferences prefs, int questionCode, String customQuestion,
            String answer) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("registration.form.question.code", questionCode);
        editor.putString("registration.form.question.custom", customQuestion);
        editor.putString("registration.form.answer", answer);
        editor.commit();
    }

    public static void setPhone(SharedPreferences prefs, String phone) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration.form.phone", phone);
        editor.commit();
    }

    public static String getPhone(SharedPreferences prefs) {
        // An unset phone reads as "", whereas getRetailToken gives null when unset.
        return prefs.getString("registration.form.phone", "");
    }

    public static void setRegistrationType(SharedPreferences prefs, String type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration.type", type);
        editor.commit();
    }

    public static void clearRegistrationType(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("registration.type");
        editor.commit();
    }

    /**
     * A new captcha key clears the stored response, so an answer typed for an earlier captcha is
     * never paired with the new key.
     */
    public static void setCaptchaKey(SharedPreferences prefs, String captchaKey) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration.form.captcha.key", captchaKey);
        editor.putString("registration.form.captcha.response", null);
        editor.commit();
    }

    public static void setCaptchaResponse(SharedPreferences prefs, String captchaResponse) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration.form.captcha.response", captchaResponse);
        editor.commit();
    }

    public static void setPhoneCode(SharedPreferences prefs, String phoneCode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration.form.phone.code", phoneCode);
        editor.commit();
    }

    public static void clearRetailToken(SharedPreferences prefs) {
        // The key is removed rather than set to null, so getRetailToken falls back to its null
        // default.
        prefs.edit().remove("registration.form.retail_token").commit();
    }

    public static void setRetailToken(SharedPreferences prefs, String retailToken) {
        prefs.edit().putString("registration.form.retail_token", retailToken).commit();
    }

    public static String getRetailToken(SharedPreferences prefs) {
        return prefs.getString("registration.form.retail_token", null);
    }

    public static void setFirstName(SharedPreferences prefs, String firstName) {
        // Uses the same key as saveNameAndLogin, so the two overwrite each other.
        prefs.edit().putString("registration.form.first_name", firstName).commit();
    }

    public static void setLastName(SharedPreferences prefs, String lastName) {
        prefs.edit().putString("registration.form.last_name", lastName).commit();
    }
}
