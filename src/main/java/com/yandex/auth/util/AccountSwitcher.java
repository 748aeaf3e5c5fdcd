/*
 * Opens a URL from the auth screens in one of three places: the host app's own link handler, the
 * built-in WebViewActivity or an external browser. openUrl builds a single Intent and picks its
 * target from the config flag and from whether a WebView is available. It then tags the intent
 * with the sender package and starts it. resolveBrowserIntent returns null when no activity can
 * view the URL, and in that case an Activity caller gets an error message instead.
 */
package com.yandex.auth.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebViewDatabase;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.WebViewActivity;

import java.util.List;

/**
 * Утилита для открытия ссылок в браузере или во встроенном WebView.
 */
public class AccountSwitcher {

    static {
        AuthUtils.getClassName(AccountSwitcher.class);
    }

    public static void openUrl(Context context, String url, AmConfig config) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(url));
        // When the config asks the app to handle links itself, the intent is restricted to the
        // configured package, and the WebView and browser checks are skipped.
        if (config.configData.mHandleLinksSelf) {
            intent.setPackage(config.getPackageName());
            intent.setAction(Intent.ACTION_VIEW);
        } else {
            // Without a usable WebView an external browser is looked up; otherwise the URL goes to
            // the explicit WebViewActivity component.
            if (isWebViewUnavailable(context)) {
                intent = resolveBrowserIntent(context, intent);
            } else {
                intent.setComponent(new ComponentName(context, WebViewActivity.class));
            }
        }

        if (intent != null) {
            Bundle bundle = new Bundle();
            bundle.putString("sender_package", context.getPackageName());
            bundle.putString("sender_identity", "am");
            intent.putExtras(bundle);
            // Android refuses to start an activity from a non-Activity context unless
            // FLAG_ACTIVITY_NEW_TASK is set.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else {
            // A non-Activity caller has no screen to show the error on, so the failure passes
            // silently.
            if (context instanceof Activity) {
                AuthHelper.showMessageOnUiThread((Activity) context,
                        context.getString(R.string.error_no_browser));
            }
        }
    }

    public static void openRememberPasswordUrl(Context context, AmConfig config) {
        String url = context.getString(R.string.login_remember_password_url);
        openUrl(context, url, config);
    }

    /**
     * Предпочитает Яндекс.Браузер, если он установлен; возвращает null, если браузеров нет.
     */
    private static Intent resolveBrowserIntent(Context context, Intent intent) {
        // ACTION_VIEW is set before the query so that only activities able to view this URI are
        // returned.
        intent.setAction(Intent.ACTION_VIEW);
        final PackageManager pm = context.getPackageManager();
        List<ResolveInfo> browserActivities = pm.queryIntentActivities(intent, 0);
        if (browserActivities.size() > 0) {
            for (ResolveInfo activity : browserActivities) {
                final String packageName = activity.activityInfo.packageName;
                // If no package matches the prefix, the intent keeps no package and the system
                // resolves it as usual.
                if (packageName.startsWith("com.yandex.browser")) {
                    intent.setPackage(packageName);
                    break;
                }
            }
        } else {
            intent = null;
        }
        return intent;
    }

    public static boolean isWebViewUnavailable(final Context context) {
        try {
            return (WebViewDatabase.getInstance(context) == null);
        } catch (Throwable e) {
            return true;
        }
    }
}
