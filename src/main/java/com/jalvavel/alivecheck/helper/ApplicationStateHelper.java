package com.jalvavel.alivecheck.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class ApplicationStateHelper {
    private static final String TAG_DEBUG_RUNNING = "TAG_DEBUG_RUNNING";

    /**
     * True only when a process named exactly packageName has foreground importance; background
     * processes, or names with a suffix, count as not running.
     */
    public static boolean isAppRunning(final Context context, final String packageName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null; that case falls through to false.
        if (procInfos != null) {
            Log.i(TAG_DEBUG_RUNNING, "TOTAL PROCESS: " + procInfos.size());

            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {

                Log.i(TAG_DEBUG_RUNNING, "PACKAGE NAME: " + processInfo.processName);

                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (processInfo.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


}
