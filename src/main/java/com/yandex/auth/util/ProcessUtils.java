package com.yandex.auth.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Util class for android process
 *
 */
public class ProcessUtils {
    private final static String TAG = AuthUtils.getClassName(ProcessUtils.class);

    // Проверяет, что данный процесс является главным в приложении
    public static boolean isMainProcess(Context context) {
        // Определяем process id процесса, в контексте которого выполняется вызов
        int p = android.os.Process.myPid();
        // If no running process has this pid, processName stays null and the result is false.
        String processName = null;
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List< ActivityManager.RunningAppProcessInfo > runningAppProcesses = manager.getRunningAppProcesses();

        for(ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses){
            // Проверяем запущен ли процесс
            if(processInfo.pid == p){
                // Находим полное имя процесса по PID
                processName = processInfo.processName;

                // прерываем поиск
                break;
            }
        }

        // The main process is the one named after applicationInfo.processName.
        String applicationInfoProcessName = context.getApplicationInfo().processName;
        return applicationInfoProcessName.equals(processName);
    }


    /**
     * Scans the current thread's stack for an exact fully qualified class name and method name.
     * Overloads are not told apart.
     */
    public static boolean calledFrom(String fromClass, String fromMethod) {
        for (StackTraceElement element : Thread.currentThread()
                .getStackTrace()) {
            final  String elementClass = element.getClassName();
            if(fromClass.equals(elementClass) && element.getMethodName().equals(fromMethod)) {
                return true;
            }
        }
        return false;
    }

}
