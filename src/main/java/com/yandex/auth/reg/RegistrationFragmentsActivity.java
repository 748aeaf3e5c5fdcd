/*
 * Hosts the auto-registration flow and picks its first fragment. On a fresh start it clears the
 * stored form. It saves any retail token from config and schedules a retail backup. It inflates a
 * header on tablets, or an action bar on phones in portrait. It then shows AccountLinkFragment
 * when a retail token is stored, PhonishFragment for account type 16, and AccountFragment
 * otherwise. Analytics sessions start in onResume and end in onPause.
 */
package com.yandex.auth.reg;

import com.yandex.auth.util.AuthUtils;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.base.AmActivity;
import com.yandex.auth.sync.BackupScheduler;

/**
 * Активити для авторегистрации.
 */
public class RegistrationFragmentsActivity extends AmActivity {
	
	private SharedPreferences prefs;
	
	@Override
	protected final int getLayoutId() {
		return  themeHelper.resolveLayoutId(R.layout.am_reg_main);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is requested before super.onCreate because window features must be set before any
		// content view is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		// The form is cleared only on a first launch, so a recreated activity keeps what the user
		// entered.
		if (savedInstanceState == null) {
			AuthHelper.clearRegistrationForm();
		}

		prefs = AuthHelper.getRegistrationPreferences();

		// сохраняем retail-токен
		String retailToken =  config.configData.mRetailToken;
		if (retailToken != null) {
			RegistrationPrefs.setRetailToken(prefs, retailToken);
			BackupScheduler.sendBackupRetail(this);
		}

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (AuthUtils.isTablet(themeHelper.context)) {
			ViewGroup header = (ViewGroup) findViewById(R.id.reg_fragment_header);
			inflater.inflate(R.layout.am_header, header);
		} else {
			if (!(themeHelper.isLandscape() || AuthUtils.isTablet(themeHelper.context))) {
				ViewGroup actionBar = (ViewGroup) findViewById(R.id.reg_fragment_action_bar);
				inflater.inflate(R.layout.am_actionbar, actionBar);
			}
		}
		// This is skipped on recreation because the fragment manager restores the previously shown
		// fragment.
		if (savedInstanceState == null) {
			int accountType = config.getAccountType();
			// The token may come from this launch's config or from an earlier save, and either way
			// a stored token sends the flow to account linking.
			boolean pendingAccount = RegistrationPrefs.getRetailToken(prefs) != null;
			if (pendingAccount) {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.reg_fragment_layout_main, new AccountLinkFragment())
						.commit();
			} else if (accountType == 16) {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.reg_fragment_layout_main, new PhonishFragment())
						.commit();
			} else {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.reg_fragment_layout_main, new AccountFragment())
						.commit();
			}
		}

		AnalyticsReporter.registrationStarted(config);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AuthHelper.analyticsTracker.onStartSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AuthHelper.analyticsTracker.onEndSession(this);
	}
}
