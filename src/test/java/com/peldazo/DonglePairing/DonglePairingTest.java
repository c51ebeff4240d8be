package com.peldazo.DonglePairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbManager;

import com.priralio.code.base.AppConfig;

import org.junit.Test;
import org.linphone.dongle.softap.SoftApManager;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** J29: the dongle on USB gets the soft AP's settings over the raw bulk exchange. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PeldazoDongle.class)
public class DonglePairingTest {

    private String pair(boolean dongleAccepts) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File ap = new File(AppConfig.EXTERNAL_BASE_PATH + ".ap");
        ap.mkdirs();
        Files.write(new File(ap, "ap_ssid").toPath(), "room-ap".getBytes());
        Files.write(new File(ap, "ap_passwd").toPath(), "secret12".getBytes());
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(PeldazoDongle.device(), true);
        PeldazoDongle.accept = dongleAccepts;
        CompletableFuture<String> result = new CompletableFuture<>();
        DonglePairingManager manager = new DonglePairingManager(ctx);
        manager.setPairingResultListener(new OnPairingResultListener() {
            @Override public void OnPairingSuccess() { result.complete("success"); }
            @Override public void OnPairingFail() { result.complete("fail"); }
        });
        manager.bg_paring(null, SoftApManager.getInstance(ctx).getDonglePairingParm());
        try {
            return result.get(10, TimeUnit.SECONDS);
        } finally {
            manager.Destroy();
        }
    }

    @Test
    public void dongleTakesTheHotspotSettings() throws Exception {
        assertEquals("success", pair(true));
        assertEquals("room-ap secret12 2412", PeldazoDongle.ssid + " " + PeldazoDongle.password + " " + PeldazoDongle.mhz);
        assertTrue(PeldazoDongle.ip.endsWith(".1"));
    }

    @Test
    public void dongleRefusalIsReported() throws Exception {
        assertEquals("fail", pair(false));
    }
}
