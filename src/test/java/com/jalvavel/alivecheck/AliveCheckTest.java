/*
 * Robolectric tests for MainActivity and JalvavelCheckerService that fake the running-process list
 * and usage-stats events, start the service the way the launcher would, and move the main looper's
 * fake clock forward to fire its checks. When neither app is in the foreground, the tests expect
 * restart commands to land in SU_LOG. If su cannot start, they expect the app's launch activity to
 * be started instead. SU_LOG and the fake clock are shared by all tests, so the log is deleted
 * before each one.
 */
package com.jalvavel.alivecheck;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.usage.UsageEvents.Event.MOVE_TO_BACKGROUND;
import static android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND;
import static android.os.Looper.getMainLooper;
import static com.jalvavel.alivecheck.helper.ApplicationStateHelper.isAppRunning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.jalvavel.alivecheck.service.JalvavelCheckerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The looper clock only moves when a test calls idleFor, so scheduled checks fire at chosen times.
 */
@RunWith(RobolectricTestRunner.class)
public class AliveCheckTest {
    private static final String APP = "com.jalvavel.app";
    private static final String PLAYER_INFO = "com.jalvavel.playerinfo";
    private static final Duration FIVE_MINUTES = Duration.ofMinutes(5);
    /**
     * The path is relative to the working directory, and the test reads the same path back with
     * Files.readAllLines.
     */
    private static final File SU_LOG = new File("target/su.log");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(getMainLooper());

    @Before
    public void clearSuLog() {
        // A log left over from an earlier test would break both the exact-content check and the
        // must-not-exist check.
        SU_LOG.delete();
    }

    /**
     * This replaces the whole process list, and calling it with no arguments leaves no process in
     * the foreground.
     */
    private void processes(RunningAppProcessInfo... infos) {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(infos));
    }

    private static RunningAppProcessInfo process(String name, int importance) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, null);
        info.importance = importance;
        return info;
    }

    /** Launches MainActivity as the launcher does and returns the service intent that it sent. */
    private Intent launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The shadow application records the service intent instead of running the service, and
        // this takes it off that record.
        return shadowOf(app).getNextStartedService();
    }

    private JalvavelCheckerService startService() {
        // The service is driven with the intent that MainActivity actually sent, through create
        // and then a first start command with startId 1.
        return Robolectric.buildService(JalvavelCheckerService.class, launch()).create().startCommand(0, 1).get();
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("TAG_DEBUG_RUNNING").stream().anyMatch(log -> log.msg.equals(message));
    }

    private Duration fiveMinutesOn() {
        // Uptime follows the fake looper clock, so at 100000 ms this returns 400000 ms, the due
        // time of a task posted now with a five-minute delay.
        return Duration.ofMillis(SystemClock.uptimeMillis()).plus(FIVE_MINUTES);
    }

    @Test
    public void launchStartsServiceLogsAndFinishes() {
        processes(process(APP, IMPORTANCE_FOREGROUND), process(PLAYER_INFO, IMPORTANCE_BACKGROUND));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(new ComponentName(app, JalvavelCheckerService.class), shadowOf(app).getNextStartedService().getComponent());
        assertTrue(activity.isFinishing());
        // Only PLAYER_INFO is in the background, so only its not-running line is expected.
        assertTrue(logged("PLAYER INFO IS NOT RUNNING"));
        assertFalse(logged("JALVAVEL IS NOT RUNNING"));
    }

    @Test
    public void serviceStartKeepsOneCheckFiveMinutesAhead() {
        JalvavelCheckerService service = startService();
        assertEquals("ON BINDING", ShadowToast.getTextOfLatestToast());
        assertEquals(fiveMinutesOn(), looper.getNextScheduledTaskTime());

        // If the start-time task were still queued, the next task would be due at minute 5 while
        // the last is due at minute 6. Equal next and last times show that the second start
        // replaced the first task and did not add to it.
        looper.idleFor(Duration.ofMinutes(1));
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        assertEquals(fiveMinutesOn(), looper.getNextScheduledTaskTime());
        assertEquals(looper.getNextScheduledTaskTime(), looper.getLastScheduledTaskTime());
    }

    @Test
    public void isAppRunningOnlyForExactForegroundName() {
        // The exact name is only in the background, and the foreground process differs by a
        // suffix, so APP must read as not running.
        processes(process(APP, IMPORTANCE_BACKGROUND), process(APP + ":remote", IMPORTANCE_FOREGROUND),
                process(PLAYER_INFO, IMPORTANCE_FOREGROUND));

        assertFalse(isAppRunning(app, APP));
        assertTrue(isAppRunning(app, PLAYER_INFO));

        // With no processes listed, the answers come only from each package's latest usage event:
        // foreground for APP, background for PLAYER_INFO.
        processes();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent(APP, System.currentTimeMillis() - 2, MOVE_TO_FOREGROUND);
        usage.addEvent(PLAYER_INFO, System.currentTimeMillis() - 1, MOVE_TO_BACKGROUND);
        assertTrue(isAppRunning(app, APP));
        assertFalse(isAppRunning(app, PLAYER_INFO));
    }

    @Test
    public void neitherAppInForegroundRestartsThroughSu() throws Exception {
        processes();
        startService();
        looper.idleFor(FIVE_MINUTES);

        List<String> sent = Arrays.asList("adb shell", "am force-stop " + APP,
                "am start -n " + APP + "/com.jalvavel.activity.SplashScreenActivity");
        // The check starts a real child process, so this polls up to 100 times at 100 ms before
        // the log is read.
        for (int i = 0; i < 100 && ProcessHandle.current().children().count() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, ProcessHandle.current().children().count());
        assertEquals(sent, Files.readAllLines(SU_LOG.toPath()));
        // After firing, the check has queued the next one five minutes on.
        assertEquals(fiveMinutesOn(), looper.getNextScheduledTaskTime());
    }

    @Test
    public void eitherAppInForegroundRestartsNothing() throws Exception {
        // Each pass starts a fresh service with only one of the two apps in the foreground.
        for (String running : new String[] {APP, PLAYER_INFO}) {
            processes(process(running, IMPORTANCE_FOREGROUND));
            startService();
            looper.idleFor(FIVE_MINUTES);
        }
        // This gives any wrongly started child process time to create the log before its absence
        // is asserted.
        Thread.sleep(500);
        assertFalse(SU_LOG.exists());
    }

    @Test
    public void launchIntentStartedWhenSuCannotStart() {
        ComponentName splash = new ComponentName(APP, "com.jalvavel.activity.SplashScreenActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // This registers a MAIN/LAUNCHER activity for APP, so the package manager can resolve a
        // launch intent for it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(splash);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(splash, launcher);
        processes();
        startService();

        File su = new File("stubs/su");
        // Clearing the execute bit for everyone makes su fail to start. The finally block restores
        // it even if idleFor throws, so later tests can still run su.
        su.setExecutable(false, false);
        try {
            looper.idleFor(FIVE_MINUTES);
        } finally {
            su.setExecutable(true, false);
        }
        assertEquals(splash, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
