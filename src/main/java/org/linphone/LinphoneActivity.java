package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selvirel.BozeePairingActivity;
import com.selvirel.CastDisplayActivity;
import com.selvirel.SelvirelManager;

import org.linphone.dongle.eshow.AlronorScreenPushActivity;
import org.linphone.dongle.manager.ScreenPushManager;

/** Opens the screens that the server, casting and screen push ask for while it runs. */
public class LinphoneActivity extends Activity {
    private static LinphoneActivity instance;

    public static LinphoneActivity instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The cast receivers call back into this activity. Started once per process: the USB dongle and
        // its casts go to SelvirelManager; ScreenPushManager, made last, keeps the wireless senders' handler.
        if (SelvirelManager.m_instance == null) {
            SelvirelManager.GetInstance().Init(getApplicationContext());
            new ScreenPushManager(getApplicationContext());
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** The camera preview, on the server's "preview" message. */
    public void displayPreview() {
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PreviewFragment())
                .commitAllowingStateLoss();
    }

    public void startVideoPushActivity(int videoId) {
        startActivity(new Intent(this, AlronorScreenPushActivity.class).putExtra("video_id", videoId));
    }

    public void startCastDisplayActivity() {
        startActivity(new Intent(this, CastDisplayActivity.class));
    }

    public void startBozeePairingActivity() {
        startActivity(new Intent(this, BozeePairingActivity.class));
    }
}
