/*
 * Shows the login logo, branded when the activity has an external service. Clicking the logo opens
 * a dialog with the build mode, package, app and library versions and the OAuth host. The dialog
 * offers to copy or send a full report. The report is built in the background by a ReportTask as
 * account-state JSON extended with AccountManager, Stat and Config sections. It is then handed to
 * the subclass on the main thread. Only one task is tracked in reportTask; it is cancelled on
 * pause and before a new one starts.
 */
package com.yandex.auth.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.R;
import com.yandex.auth.analytics.AnalyticsEnvironment;
import com.yandex.auth.base.ProgressFragment;
import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.core.DefaultConfigs;
import com.yandex.auth.state.JsonStateBuilder;
import com.yandex.auth.state.YandexAccountsStateProvider;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.RepeatClickGuard;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugReportFragment extends ProgressFragment implements View.OnClickListener {

    private static final String TAG = AuthUtils.getClassName(DebugReportFragment.class);

    /**
     * This is the single report task owned by the fragment; the dialog listeners cancel it before
     * replacing it, and onPause cancels it.
     */
    AsyncTask<Context, Void, String> reportTask;

    private ExternalServiceInfo branding;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.am_debug_logo, container, false);
    }


    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);

        final AuthenticatorActivity activity = (AuthenticatorActivity) getActivity();

        // The cast requires the host to be an AuthenticatorActivity; a null externalService keeps
        // the layout's default logo image.
        branding = activity.externalService;

        // Clicks on the logo reach onClick through a guard that wraps this fragment.
        final RepeatClickGuard listener = new RepeatClickGuard(this);
        final ImageView logo = (ImageView) activity.findViewById(R.id.am_logo);
        // The logo is looked up in the activity rather than in the inflated view; if it is absent,
        // the report dialog cannot be opened.
        if (logo != null) {
            logo.setOnClickListener(listener);
            if (branding != null) {
                logo.setImageResource(branding.imageRes);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling on pause means a report started before leaving the screen is not delivered
        // afterwards.
        cancelReport();
    }

    @Override
    public void onClick(View view) {
        String mode = getMode();
        // %n inserts platform line breaks; the message reads, for example, "Release application",
        // the package name, versionName/2.80(1999), and then the OAuth host.
        String memo = String.format("%s application%n%s%n%s/%s(%s)%n%s", mode, getActivity().getPackageName(),
                getPackageInfo().versionName, "2.80", "1999",
                getConfig().configData.mOauthHost);
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(memo);
        builder.setPositiveButton("Copy AM report", new CopyReportListener(this));
        builder.setNegativeButton("Send AM report", new SendReportListener(this));
        // Touches outside the dialog do not close it.
        builder.show().setCanceledOnTouchOutside(false);
    }

    @NonNull private static String getMode() {
        // The mode comes from DefaultConfigs and is separate from the config's isDebugApp value,
        // which is reported under Config.
        return DefaultConfigs.isDebug()? "Debug": "Release";
    }

    /**
     * Returns null when the package manager cannot find the app's own package; the failure is only
     * logged.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pinfo = null;
        try {
            pinfo =  getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Can't find self package", e);
        }
        return pinfo;
    }

    final void cancelReport() {
        // Tasks that are already cancelled are skipped; cancel(true) may interrupt the worker, and
        // a cancelled AsyncTask does not run onPostExecute.
        if (reportTask != null && !reportTask.isCancelled()) {
            reportTask.cancel(true);
        }
    }

    /**
     * Builds the report off the main thread and passes it to subclasses on the main thread; as an
     * inner class, it reads the fragment's activity and config.
     */
    abstract class ReportTask extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... params) {
            return buildReport(params);
        }

        @Override
        protected void onPostExecute(String report) {
            // A null or empty report is dropped without any message.
            if (TextUtils.isEmpty(report)) {
                return;
            }

            // The fragment may have been detached by the time the work ends, and then the report
            // is discarded.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                onReportReady(activity, report);
            }
        }

        protected abstract void onReportReady(Context ctx, String report);

        private String buildReport(Context... params) {
            // Only the first context is used; the listeners pass the fragment's activity.
            Context context = params[0];
            JsonStateBuilder jsb = new JsonStateBuilder();
            // The base object holds account state from the provider, and the three sections below
            // are added to it.
            JSONObject json = jsb.buildJsonObject(context, new YandexAccountsStateProvider());
            // On a JSONException, the section being built is not attached, earlier sections stay,
            // and later ones are skipped; the partial report is still returned.
            try {
                JSONObject amJson = new JSONObject();
                amJson.put("appPackage", getActivity().getPackageName());
                amJson.put("appVersion", getPackageInfo().versionName);
                amJson.put("libVersion", "2.80");
                amJson.put("libBuildNumber", "1999");
                amJson.put("mode", getMode());

                json.put("AccountManager", amJson);

                JSONObject statJson = new JSONObject();
                AnalyticsEnvironment config = AnalyticsEnvironment.getInstance();
                statJson.put("deviceId", config.getDeviceId(true));
                statJson.put("uuid", config.getUuid(true));
                statJson.put("amBuild", config.buildNumber);
                statJson.put("amVersion", config.productId);
                statJson.put("masterPackage", config.packageName);
                statJson.put("masterVersion", config.appVersionName);
                statJson.put("clientPackage", config.configPackageName);
                statJson.put("clientVersion", config.appVersion);

                json.put("Stat", statJson);

                JSONObject amConfig = new JSONObject();
                AmConfig authConfig = getConfig();
                amConfig.put("uuid", authConfig.configData.mUuid);
                amConfig.put("accountType", authConfig.getAccountType());
                amConfig.put("affinity", authConfig.getAffinity());
                amConfig.put("clientId", authConfig.getClientId());
                amConfig.put("oauthHost", authConfig.configData.mOauthHost);
                amConfig.put("packageName", authConfig.getPackageName());
                amConfig.put("isDebug", authConfig.isDebugApp());
                amConfig.put("regHost", authConfig.getRegistratorHost());

                json.put("Config", amConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Serialisation uses the same builder that produced the base object.
            return jsb.buildJsonString(json);
        }
    }
}
