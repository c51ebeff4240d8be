/*
 * Drives USB dongle pairing against the PeldazoDongle shadow and checks both what the dongle
 * received and what the app reported. pair() writes the hotspot's SSID and password files, starts
 * LinphoneActivity, registers the shadowed device, sets the shadow's answer and broadcasts the
 * attach intent, then returns the first toast's text. The shadow's static fields hold what the app
 * wrote over the bulk endpoint, so the assertions read them once the toast appears. The last test
 * calls DonglePairingManager directly with channel 0 and expects the failure callback.
 */
package com.peldazo.DonglePairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.priralio.code.base.AppConfig;
import com.selvirel.CastPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** J29: the dongle plugged into USB gets the soft AP's settings over the raw bulk exchange. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PeldazoDongle.class)
public class DonglePairingTest {

    /** The home screen is up; the dongle is plugged in, and the app shows the result. */
    private String pair(boolean dongleAccepts) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File ap = new File(AppConfig.EXTERNAL_BASE_PATH + ".ap");
        ap.mkdirs();
        // The SSID and password written here are the exact strings the success test expects in the
        // shadow's parsed fields.
        Files.write(new File(ap, "ap_ssid").toPath(), "room-ap".getBytes());
        Files.write(new File(ap, "ap_passwd").toPath(), "secret12".getBytes());
        Robolectric.buildActivity(LinphoneActivity.class).setup();
        UsbDevice dongle = PeldazoDongle.device();
        // The shadow UsbManager must know the device, with permission granted by the true flag,
        // before the attach broadcast names it.
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dongle, true);
        // device() does not reset accept, and it is static, so each pair() call sets it; false
        // makes the shadow answer the settings with its refusal code 0x14.
        PeldazoDongle.accept = dongleAccepts;
        ctx.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dongle));
        // Waits until any toast exists, so the text returned next is the pairing result and not
        // null.
        CastPeer.waitUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void dongleTakesTheHotspotSettings() throws Exception {
        assertEquals("配对成功！", pair(true));
        // The frequency comes from a four-byte text slot, so it is compared as the string 2412,
        // joined by spaces with the SSID and password.
        assertEquals("room-ap secret12 2412", PeldazoDongle.ssid + " " + PeldazoDongle.password + " " + PeldazoDongle.mhz);
        // Only the last octet of the sent address is checked.
        assertTrue(PeldazoDongle.ip.endsWith(".1"));
        // After success the app must close the connection; the shadow's close() is what sets this
        // flag.
        CastPeer.waitUntil(() -> PeldazoDongle.closed);
    }

    @Test
    public void dongleRefusalIsReported() throws Exception {
        assertEquals("配对失败！", pair(false));
    }

    @Test
    public void channelWithNoFrequencyFails() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        UsbDevice dongle = PeldazoDongle.device();
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dongle, true);
        // The callback may run on another thread, so an AtomicBoolean carries the failure to the
        // waiting test.
        AtomicBoolean failed = new AtomicBoolean();
        DonglePairingManager manager = new DonglePairingManager(ctx);
        manager.setPairingResultListener(new OnPairingResultListener() {
            public void OnPairingSuccess() {}
            public void OnPairingFail() { failed.set(true); }
        });
        // The last argument, channel 0, is the case under test; no activity or settings files are
        // set up for this path.
        manager.bg_paring(dongle, new DonglePairingParm("192.168.43.1", "room-ap", "secret12", 0));
        CastPeer.waitUntil(failed::get);
    }
}
