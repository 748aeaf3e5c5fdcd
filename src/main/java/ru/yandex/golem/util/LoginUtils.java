/*
 * Reads login state from preferences: the user counts as logged in when a non-empty token is
 * stored.
 */
package ru.yandex.golem.util;

import android.text.TextUtils;

import ru.yandex.golem.GolemApplication;

public class LoginUtils {

	public static boolean isLoggedIn() {
		return !TextUtils.isEmpty(GolemApplication.getPreferences().getUserToken());
	}

	public static String getUserLogin() {
		return GolemApplication.getPreferences().getUserLogin();
	}

}
