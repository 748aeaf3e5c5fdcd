/*
 * Static entry point of the SDK: from returns the manager implementation that
 * AccountManagerFactory picks for a context, and enableIfNecessary configures the SDK when the
 * manifest allows it. enableIfNecessary first checks that it is being called from the
 * Application's onCreate. It then records whether sync is skipped and initializes AppContext and
 * DefaultConfigs with the given configuration.
 */
package com.yandex.auth;

import android.content.Context;
import android.support.annotation.NonNull;

import com.yandex.auth.core.AccountManagerFactory;
import com.yandex.auth.core.DefaultConfigs;
import com.yandex.auth.sync.command.IntentSyncCommand;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.ManifestUtils;
import com.yandex.auth.util.ProcessUtils;

/**
 * Сервис для работы с аккаунтом на устроййстве.
 *
 * Сначала нужно сконфигурировать sdk с помощью enableIfNecessary метода в Application.onCreate(),
 * а потом работать отдельно с Context.
 */
public class YandexAccountManager {
    private static final String TAG = AuthUtils.getClassName(YandexAccountManager.class);
    /**
     * Process-wide flag so the caller check runs at most once while the class stays loaded.
     */
    private static boolean sIsCallerMethodChecked;

    private YandexAccountManager() {}

    /**
     * Get instance of {@link YandexAccountManagerContract} depending on context.
     *
     * @param context Some Context
     * @return YandexAccountManagerContract executor
     */
    public static YandexAccountManagerContract from(@NonNull Context context) {
        return AccountManagerFactory.getAccountManager(context);
    }

    /**
     * Если в Манифесте (AndroidManifest.xml приложения) разрешено использовать Яндекс.Аккаунт,
     * то этот метод переключит обработчик Яндекс.Аккаунт API в "включенный" режим.
     * В противном случае ничего не произойдёт.
     * <br><br>
     * <b>WARNING: при запуске приложения этот метод должен вызываться в Application.onCreate()</b>
     * <br><br>
     * @param context Non-null значение контекста
     * @param configuration конфигурация клиентского приложения
     * @see #enableIfNecessary(Context, AmConfig, boolean)
     */
    public static void enableIfNecessary(@NonNull Context context, @NonNull AmConfig configuration) {
        // The two-argument form leaves sync enabled.
        enableIfNecessary(context, configuration, true);
    }

    /**
     * Если в Манифесте (AndroidManifest.xml приложения) разрешено использовать Яндекс.Аккаунт,
     * то этот метод переключит обработчик Яндекс.Аккаунт API в "включенный" режим.
     * В противном случае ничего не произойдёт.
     * <br><br>
     * <b>WARNING: при запуске приложения этот метод должен вызываться в Application.onCreate()</b>
     * <br><br>
     * @param context Non-null значение контекста
     * @param configuration конфигурация клиентского приложения
     * @param syncEnabled - флаг, который определяет разрешена ли синхронизация.
     * @see #enableIfNecessary(Context, AmConfig)
     */
    public static void enableIfNecessary(@NonNull Context context, @NonNull AmConfig configuration, boolean syncEnabled) {
        // When the manifest does not enable the SDK nothing below runs, not even the caller check.
        if (ManifestUtils.isAmEnabled(context)) {
            boolean isDebug = configuration.isDebugApp();

            YandexAccountManager.checkCallerMethod(context, isDebug);

            // The flag is inverted here: syncEnabled false passes true to setSkipSync.
            IntentSyncCommand.setSkipSync(!syncEnabled);
            AppContext.initialize(context);
            DefaultConfigs.init(context, configuration);
        }
    }

    private static void checkCallerMethod(Context context, boolean isDebug) {
        if (!sIsCallerMethodChecked) {

            // Compares against the Application class name from ApplicationInfo and the method name
            // onCreate; on a mismatch the message and isDebug are handed to AuthHelper.logOrThrow.
            if (!ProcessUtils.calledFrom(context.getApplicationInfo().className, "onCreate")) {
                String logMessage = "Seems AM initialization is calling not from Application.onCreate";
                AuthHelper.logOrThrow(TAG, logMessage, isDebug, null);
            }

            // Set even when the check failed and was only logged, so the message appears once; if
            // logOrThrow throws, this line is never reached and the check runs again on the next
            // call.
            sIsCallerMethodChecked = true;
        }
    }
}
