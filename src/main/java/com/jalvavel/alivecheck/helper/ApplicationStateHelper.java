package com.jalvavel.alivecheck.helper;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.List;

public class ApplicationStateHelper {
    private static final String TAG_DEBUG_RUNNING = "TAG_DEBUG_RUNNING";

    /**
     * True only when a process named exactly packageName has foreground importance; background
     * processes, or names with a suffix, count as not running. From Android 5.1,
     * which lists only this app's own processes, the package's last usage event of the day decides.
     */
    public static boolean isAppRunning(final Context context, final String packageName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null; then the loop is skipped.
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            final long now = System.currentTimeMillis();
            final UsageEvents events = ((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).queryEvents(now - DateUtils.DAY_IN_MILLIS, now);
            final UsageEvents.Event event = new UsageEvents.Event();
            boolean foreground = false;
            while (events.getNextEvent(event)) {
                if (event.getPackageName().equals(packageName) && (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND || event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND)) {
                    foreground = event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND;
                }
            }
            return foreground;
        }
        return false;
    }


}
