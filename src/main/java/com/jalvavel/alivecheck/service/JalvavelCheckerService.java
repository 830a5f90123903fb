/*
 * Runs a check every five minutes on a Handler. onStartCommand calls checkJalvavelApp, which
 * cancels any pending check and posts the runnable with a 300000 ms delay. The runnable logs the
 * state of both watched packages. When neither is judged running, it writes force-stop and start
 * commands to a su process, and it falls back to the package's launch intent if that throws
 * IOException. The runnable then reschedules itself, so checks repeat until onDestroy removes the
 * pending callback.
 */
package com.jalvavel.alivecheck.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.jalvavel.alivecheck.helper.ApplicationStateHelper;

import java.io.DataOutputStream;
import java.io.IOException;

public class JalvavelCheckerService extends Service {

    private static final String TAG_DEBUG_RUNNING = "TAG_DEBUG_RUNNING";
    private static final String PLAYER_INFO_PACKAGE_NAME = "com.jalvavel.playerinfo";
    private static final String JALVAVEL_PACKAGE_NAME = "com.jalvavel.app";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG_DEBUG_RUNNING, "onBind");

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Toast.makeText(getApplicationContext(), "ON BINDING", Toast.LENGTH_LONG).show();
        Log.i(TAG_DEBUG_RUNNING, "onStartCommand");
        checkJalvavelApp();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and restarts the check chain.
        return START_STICKY;
    }

    private void checkJalvavelApp() {
        // Removing the pending callback before posting keeps a single check scheduled when
        // onStartCommand runs several times; without it, each start would add another repeating
        // chain.
        if (handler == null) {
            handler = new Handler();
        } else {
            handler.removeCallbacks(runnableCheckJalvavelApp);
        }

        Log.i(TAG_DEBUG_RUNNING, "CHECK JALVAVEL APP METHOD");

        // next check in 5 minutes
        handler.postDelayed(runnableCheckJalvavelApp, 300000L);
    }

    /**
     * Created lazily on the first checkJalvavelApp call, so onDestroy has to null-check it.
     */
    private Handler handler;

    private Runnable runnableCheckJalvavelApp = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG_DEBUG_RUNNING, "runnableCheckJalvavelApp");

            if (!ApplicationStateHelper.isAppRunning(getBaseContext(), PLAYER_INFO_PACKAGE_NAME)) {
                Log.i(TAG_DEBUG_RUNNING, "PLAYER INFO IS NOT RUNNING");

            } else {
                Log.i(TAG_DEBUG_RUNNING, "PLAYER INFO IS RUNNING");
            }

            if (!ApplicationStateHelper.isAppRunning(getApplicationContext(), JALVAVEL_PACKAGE_NAME)) {
                Log.i(TAG_DEBUG_RUNNING, "JALVAVEL IS NOT RUNNING");

            } else {
                Log.i(TAG_DEBUG_RUNNING, "JALVAVEL IS RUNNING");

            }

            // A restart happens only when both packages are judged not running. Each call here
            // queries the state again, so the result can differ from the logged results above.
            if (!ApplicationStateHelper.isAppRunning(getApplicationContext(), PLAYER_INFO_PACKAGE_NAME) && !ApplicationStateHelper.isAppRunning(getApplicationContext(), JALVAVEL_PACKAGE_NAME)) {
                try {
                    // JALVAVEL 재시작
                    Process su = Runtime.getRuntime().exec("su");
                    // Each command goes to su's standard input as its own newline-terminated line
                    // and is flushed, so force-stop is sent before the package's
                    // SplashScreenActivity is started.
                    DataOutputStream outs = new DataOutputStream(su.getOutputStream());
                    outs.writeBytes("adb shell\n");
                    outs.flush();
                    outs.writeBytes("am force-stop "+ JALVAVEL_PACKAGE_NAME + "\n");
                    outs.flush();

                    outs.writeBytes("am start -n " + JALVAVEL_PACKAGE_NAME + "/com.jalvavel.activity.SplashScreenActivity\n");
                    outs.flush();
                    // closing su's input ends the root shell once it has run the commands
                    outs.close();

                } catch (IOException e) {
                    e.printStackTrace();

                    // Runs only when exec or a write throws IOException; if the package has no
                    // launch intent, getLaunchIntentForPackage yields null and nothing is started.
                    try {
                        PackageManager manager = getPackageManager();
                        Intent launchIntent = manager.getLaunchIntentForPackage(JALVAVEL_PACKAGE_NAME);
                        if (launchIntent != null){
                            startActivity(launchIntent);
                        }

                    } catch (RuntimeException r) {
                        r.printStackTrace();
                    }
                }
            }

            // Rescheduling after the work means the next check runs five minutes after this one
            // ends, not on a fixed clock.
            checkJalvavelApp();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler is still null if no start command ever ran.
        if (handler != null) {
            handler.removeCallbacks(runnableCheckJalvavelApp);
        }
        Log.i(TAG_DEBUG_RUNNING, "DESTROY");
    }
}
