package com.peldazo.DonglePairing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** J29: the raw-USB pairing exchange with the dongle, over Robolectric's USB manager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PeldazoDongle.class)
public class DonglePairingTest {

    private String pair(boolean dongleAccepts) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(PeldazoDongle.device(), true);
        PeldazoDongle.accept = dongleAccepts;
        CompletableFuture<String> result = new CompletableFuture<>();
        DonglePairingManager manager = new DonglePairingManager(ctx);
        manager.setPairingResultListener(new OnPairingResultListener() {
            @Override public void OnPairingSuccess() { result.complete("success"); }
            @Override public void OnPairingFail() { result.complete("fail"); }
        });
        manager.bg_paring(null, new DonglePairingParm("192.168.43.1", "room-ap", "secret12", 149));
        try {
            return result.get(10, TimeUnit.SECONDS);
        } finally {
            manager.Destroy();
        }
    }

    @Test
    public void dongleTakesTheHotspotSettings() throws Exception {
        assertEquals("success", pair(true));
        assertEquals("192.168.43.1 room-ap secret12 5745",
                PeldazoDongle.ip + " " + PeldazoDongle.ssid + " " + PeldazoDongle.password + " " + PeldazoDongle.mhz);
    }

    @Test
    public void dongleRefusalIsReported() throws Exception {
        assertEquals("fail", pair(false));
    }
}
