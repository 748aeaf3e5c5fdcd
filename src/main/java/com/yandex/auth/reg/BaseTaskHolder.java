/*
 * Headless fragment kept across configuration changes through setRetainInstance, so the
 * registration work it holds outlives the screen that started it;
 * BaseRegFragment.findOrAddFragment sets its target to the current screen.
 */
package com.yandex.auth.reg;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;

public class BaseTaskHolder extends Fragment {
    protected SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * prefs stays null until this is called.
     */
    public final void refreshPrefs() {
        prefs = AuthHelper.getRegistrationPreferences();
    }

    protected static void cancelTask(AsyncTask<?, ?, ?> task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    public void onDataReset() {
        // nothing interesting here
    }

    /**
     * Returns null while no screen is targeted, as after clearTargetFragment.
     */
    protected final AmConfig getAmConfig() {
        BaseRegFragment target = (BaseRegFragment) getTargetFragment();

        return target != null ? target.getConfig() : null;
    }
}
