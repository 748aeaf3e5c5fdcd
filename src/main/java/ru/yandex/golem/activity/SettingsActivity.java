package ru.yandex.golem.activity;

import android.app.Activity;
import android.os.Bundle;

import ru.yandex.golem.fragment.SettingsFragment;

/**
 * The settings screen: notification and check-in preferences.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
		}
	}
}
