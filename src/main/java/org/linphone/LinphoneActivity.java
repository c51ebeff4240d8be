package org.linphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.Toast;

import com.peldazo.DonglePairing.DonglePairingManager;
import com.peldazo.DonglePairing.OnPairingResultListener;
import com.selvirel.BozeePairingActivity;
import com.selvirel.CastDisplayActivity;
import com.selvirel.SelvirelManager;

import org.linphone.dongle.eshow.AlronorScreenPushActivity;
import org.linphone.dongle.manager.ScreenPushManager;
import org.linphone.dongle.softap.SoftApManager;

/** Opens the screens that the server, casting and screen push ask for while it runs. */
public class LinphoneActivity extends Activity {
    private static LinphoneActivity instance;

    /** The raw-USB pairing dongle, when plugged in, gets the soft AP's settings; the result shows as a toast. */
    private final BroadcastReceiver mDongleAttached = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || device.getVendorId() != DonglePairingManager.PELDAZO_DONGLE_VID
                    || device.getProductId() != DonglePairingManager.PELDAZO_DONGLE_PID) {
                return;
            }
            DonglePairingManager manager = new DonglePairingManager(getApplicationContext());
            manager.setPairingResultListener(new OnPairingResultListener() {
                @Override
                public void OnPairingSuccess() {
                    pairingDone(manager, "配对成功！");
                }

                @Override
                public void OnPairingFail() {
                    pairingDone(manager, "配对失败！");
                }
            });
            manager.bg_paring(device, SoftApManager.getInstance(getApplicationContext()).getDonglePairingParm());
        }
    };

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
        registerReceiver(mDongleAttached, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    /** The result comes on the pairing thread; the manager is ended and the result shown on the UI thread. */
    private void pairingDone(DonglePairingManager manager, String message) {
        runOnUiThread(() -> {
            manager.Destroy();
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mDongleAttached);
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
