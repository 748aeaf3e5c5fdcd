package ru.yandex.golem.util;

/**
 * The app's log: android.util.Log, with a check per tag and level of whether a message would be
 * written.
 */
public final class Log {

	private Log() {
	}

	public static boolean isDebugEnabled(String tag) {
		return android.util.Log.isLoggable(tag, android.util.Log.DEBUG);
	}

	public static boolean isInfoEnabled(String tag) {
		return android.util.Log.isLoggable(tag, android.util.Log.INFO);
	}

	public static boolean isWarningEnabled(String tag) {
		return android.util.Log.isLoggable(tag, android.util.Log.WARN);
	}

	public static boolean isErrorEnabled(String tag) {
		return android.util.Log.isLoggable(tag, android.util.Log.ERROR);
	}

	public static void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public static void d(String tag, String message, Throwable throwable) {
		android.util.Log.d(tag, message, throwable);
	}

	public static void i(String tag, String message) {
		android.util.Log.i(tag, message);
	}

	public static void i(String tag, String message, Throwable throwable) {
		android.util.Log.i(tag, message, throwable);
	}

	public static void w(String tag, String message) {
		android.util.Log.w(tag, message);
	}

	public static void w(String tag, String message, Throwable throwable) {
		android.util.Log.w(tag, message, throwable);
	}

	public static void e(String tag, String message, Throwable throwable) {
		android.util.Log.e(tag, message, throwable);
	}
}
