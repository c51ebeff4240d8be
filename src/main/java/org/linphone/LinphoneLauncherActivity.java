/*
 * Starts LinphoneService if it is not ready, then polls its readiness on the main-thread handler
 * until it is. Only then does it open the first screen and finish.
 */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.priralio.code.base.AppConfig;
import com.priralio.code.ui.start.HomeActivity;
import com.priralio.code.ui.start.LoginActivity;

/**
 * The launcher: starts LinphoneService, waits until it is ready, then opens the first screen (LoginActivity
 * on the phone build, HomeActivity otherwise).
 */
public class LinphoneLauncherActivity extends Activity {
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LinphoneService.isReady()) {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
        }
        // Posted rather than called directly, so onCreate returns before the first readiness check
        // runs.
        mHandler.post(this::onServiceReady);
    }

    private void onServiceReady() {
        if (!LinphoneService.isReady()) {
            // Retries every 30 ms, with no limit, until the service reports ready.
            mHandler.postDelayed(this::onServiceReady, 30);
            return;
        }
        startActivity(new Intent(this, AppConfig.isMobilePhone ? LoginActivity.class : HomeActivity.class));
        finish();
    }
}
