/*
 * Starts the checker service, logs whether each of the two watched packages is judged running by
 * ApplicationStateHelper, and then closes itself without setting any content view.
 */
package com.jalvavel.alivecheck;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvavel.alivecheck.helper.ApplicationStateHelper;
import com.jalvavel.alivecheck.service.JalvavelCheckerService;

public class MainActivity extends AppCompatActivity {

    private static final String TAG_DEBUG_RUNNING = "TAG_DEBUG_RUNNING";
    private static final String PLAYER_INFO_PACKAGE_NAME = "com.jalvavel.playerinfo";
    private static final String JALVAVEL_PACKAGE_NAME = "com.jalvavel.app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service is started before finish() so that the periodic checks are scheduled even
        // though this activity closes right away.
        Intent intent = new Intent(this, JalvavelCheckerService.class);
        startService(intent);
        if (!ApplicationStateHelper.isAppRunning(getBaseContext(), PLAYER_INFO_PACKAGE_NAME)) {
            Log.i(TAG_DEBUG_RUNNING, "PLAYER INFO IS NOT RUNNING");
        }

        if (!ApplicationStateHelper.isAppRunning(getBaseContext(), JALVAVEL_PACKAGE_NAME)) {
            Log.i(TAG_DEBUG_RUNNING, "JALVAVEL IS NOT RUNNING");
        }


        finish();
    }
}
