/*
 * Drives the dongle pairing flow under Robolectric. Setup writes the hotspot name and password
 * files and starts the main activity. Each test then uses pair, which connects a CastPeer to the
 * USB display port, sends a pairing request and checks that the app opens BozeePairingActivity.
 * pair then waits for the CONFIG request and replies with one answer byte. It returns the text of
 * the latest toast once the pairing screen is finishing, so the two tests differ only in the byte
 * ('k' or 'e') and the expected message.
 */
package com.selvirel;

import static com.selvirel.CastPeer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.priralio.code.base.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** J28: a USB dongle that plugs in is paired with the hotspot; it answers with success or failure. */
@RunWith(RobolectricTestRunner.class)
public class BozeePairingTest {

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The hotspot settings are read from files in the .ap folder under the external base path;
        // mkdirs creates it if it is absent, and pair expects the CONFIG line to carry exactly
        // these two values.
        File ap = new File(AppConfig.EXTERNAL_BASE_PATH + ".ap");
        ap.mkdirs();
        Files.write(new File(ap, "ap_ssid").toPath(), "room-ap".getBytes());
        Files.write(new File(ap, "ap_passwd").toPath(), "secret12".getBytes());
        Robolectric.buildActivity(LinphoneActivity.class).setup();
    }

    private String pair(char answer) throws Exception {
        try (CastPeer dongle = new CastPeer(CastPeer.USB_DISPLAY)) {
            // An 'r' message with an empty payload starts pairing; started() then idles the main
            // looper until the app has launched an activity.
            dongle.send('r', "");
            Intent intent = CastPeer.started();
            assertEquals(BozeePairingActivity.class.getName(), intent.getComponent().getClassName());
            // Robolectric does not run a started activity by itself, so the returned intent is
            // built into one here.
            BozeePairingActivity pairing = Robolectric.buildActivity(BozeePairingActivity.class, intent).setup().get();
            // await returns null after 5 s without a CONFIG line, and startsWith on null then
            // throws instead of failing the assertion.
            assertTrue(dongle.await("CONFIG", 5000).startsWith("CONFIG room-ap secret12 "));
            // Both tests send the same payload "7"; only the type byte changes the outcome.
            dongle.send(answer, "7");
            waitUntil(() -> ShadowToast.getLatestToast() != null);
            // Waiting for isFinishing as well means either answer must also close the pairing
            // screen; waitUntil asserts after about 10 s.
            waitUntil(pairing::isFinishing);
            // The message is read from the toastMessage TextView inside the toast's view.
            return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessage)).getText().toString();
        }
    }

    @Test
    public void dongleTakesTheHotspot() throws Exception {
        assertEquals("配对成功！", pair('k'));
    }

    @Test
    public void dongleRefusalIsShown() throws Exception {
        assertEquals("配对失败！", pair('e'));
    }
}
