/*
 * Robolectric tests of the SIP core manager. The first test saves an account, destroys the core
 * and starts it again, then checks that the account reloads, registers and can place an invite
 * until it is cleared. The second test checks that volume keys move the voice-call stream only
 * once the core is running. The third test checks that log lines reach the collection file only
 * while collection is on. setUp hands the preferences singleton the application context before
 * each test, and tearDown destroys the core after each test, so every test starts the core itself.
 */
package org.linphone;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.conference.AlronorLogHandler;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.SipNetwork;
import org.linphone.mediastream.Log;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinphoneManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The account builder and getAccountPassword go through this singleton, so it gets the
        // context before createAndStart or any account call.
        LinphonePreferences.instance().setContext(app);
    }

    @After
    public void tearDown() {
        // This runs even when an assertion fails, so the next test's createAndStart does not find
        // a core still running.
        LinphoneManager.destroy();
    }

    @Test
    public void savedAccountSurvivesRestartAndRegisters() throws Exception {
        LinphoneManager.createAndStart(app);
        new LinphonePreferences.AccountBuilder(LinphoneManager.getLc()).setUsername("1001")
                .setDomain("127.0.0.1:5060").setPassword("pw").saveNewAccount();
        // Destroying and recreating the core makes the rest of the test read the account back from
        // what was saved, not from the running core.
        LinphoneManager.destroy();

        LinphoneManager.createAndStart(app);
        // Runs the pending main-looper tasks before the registration state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LinphoneManager.getLc().getDefaultProxyConfig().isRegistered());
        assertEquals("pw", LinphonePreferences.instance().getAccountPassword(0));
        // The invite from 1001 to 9001 succeeds while the account exists, and the same call must
        // fail once clearAccount has run.
        assertTrue(SipNetwork.invite("1001", "9001"));

        LinphonePreferences.instance().clearAccount();
        assertEquals(0, LinphonePreferences.instance().getAccountCount());
        // Clearing the account must empty both the saved accounts and the core's proxy list.
        assertEquals(0, LinphoneManager.getLc().getProxyConfigList().length);
        assertFalse(SipNetwork.invite("1001", "9001"));
    }

    @Test
    public void volumeKeysStepTheCallVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        // Before the core starts, the key is not consumed. Afterwards each press is consumed and
        // moves the stream one step: 2 up to 3, then down twice to 1.
        assertFalse(LinphoneUtils.onKeyVolumeAdjust(KeyEvent.KEYCODE_VOLUME_UP));

        LinphoneManager.createAndStart(app);
        assertTrue(LinphoneUtils.onKeyVolumeAdjust(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertTrue(LinphoneUtils.onKeyVolumeAdjust(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(LinphoneUtils.onKeyVolumeAdjust(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // A key that is not a volume key is left unhandled.
        assertFalse(LinphoneUtils.onKeyVolumeAdjust(KeyEvent.KEYCODE_DPAD_CENTER));
    }

    @Test
    public void collectedLogLinesGoWhereTheUploadZips() throws Exception {
        // The handler's path is relative to the app's files directory, which is where the file is
        // read from below.
        LinphoneCoreFactory.instance().setLogHandler(AlronorLogHandler.ins(app, "/ludiqiaolog/alronor.log"));
        LinphoneCoreFactory.instance().enableLogCollection(true);
        Log.i("hute ", "kept line");
        // Lines logged after collection is switched off must stay out of the file.
        LinphoneCoreFactory.instance().enableLogCollection(false);
        Log.i("hute ", "dropped line");

        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "ludiqiaolog/alronor.log").toPath()));
        assertTrue(log.contains("hute kept line"));
        assertFalse(log.contains("dropped line"));
    }
}
