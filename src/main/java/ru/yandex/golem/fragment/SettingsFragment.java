/*
 * Shows the settings screen from the preferences XML, stored in a shared preferences file named
 * "preferences", hides the vibration entry on devices without a vibrator and makes the check entry
 * send a check-in tagged with TAG. The string constants are preference keys for use elsewhere.
 */
package ru.yandex.golem.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.R;

public class SettingsFragment extends PreferenceFragment {

	protected static final String TAG = "SettingsFragment";
	
	public static final String
		VIBRATION_VALUE = "pref_notify_vibration",
		RINGTONE_VALUE = "pref_notify_ringtone",
		LED_BLINK_VALUE = "pref_notify_led_blink",
		CHECK_VALUE = "pref_check",
		NOTIFICATION_DURATION_VALUE = "pref_notification_duration",
		INSISTENT_VALUE = "pref_notify_insistent";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final PreferenceManager manager = getPreferenceManager();
		// store settings in the "preferences" shared preferences file
		manager.setSharedPreferencesName("preferences");
		// The file name has to be set before this call, which binds the inflated preferences to
		// the manager's storage.
		addPreferencesFromResource(R.xml.preferences);

		Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		if (!vibrator.hasVibrator()) {
			// remove vibration settings if no vibro in device
			PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.preferences_key));
			Preference vibroPref = (Preference) manager.findPreference(getString(R.string.preferences_vibration_key));
			// The vibration entry is removed from its category, found by the preferences_key
			// string.
			category.removePreference(vibroPref);
		}

		final Preference pref = findPreference(getString(R.string.preferences_check_key));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final GolemApplication golemApplication = GolemApplication.getInstance();
				golemApplication.sendCheckIn(TAG);
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

}
