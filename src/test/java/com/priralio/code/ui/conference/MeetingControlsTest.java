package com.priralio.code.ui.conference;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priralio.code.ui.pop.HangUpPopWindow;
import com.priralio.code.ui.setting.SettingsActivity;
import com.priralio.code.ui.start.HomeActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.conference.ConferenceManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

import standin.server.ConferenceServerStandIn;

import static com.priralio.code.ui.conference.InMeetingTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The meeting screen's camera, sound, QR, media-info and countdown controls and the remote-control keys. */
@RunWith(RobolectricTestRunner.class)
public class MeetingControlsTest {
    private final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    private ConferenceActivity a;

    @Before
    public void startServer() throws Exception {
        new InMeetingTest().startServer();
    }

    @AfterClass
    public static void stopServer() {
        ConferenceServerStandIn.stop();
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private boolean key(int code) {
        return key(a, code);
    }

    private static boolean key(Activity on, int code) { // through the window, as a remote sends it
        View decor = on.getWindow().getDecorView();
        boolean done = decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return done;
    }

    private int icon(int id) {
        return shadowOf(((ImageView) a.findViewById(id).findViewById(R.id.item_img)).getDrawable()).getCreatedFromResId();
    }

    private boolean lit(int id) {
        return a.findViewById(id).findViewById(R.id.item_cover).getVisibility() == View.VISIBLE;
    }

    @Test
    public void controlsQrMediaInfoKeysAndCountdown() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo(), back = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO); // on an earlier start
        a = InMeetingTest.enterMeeting("Keys");
        InMeetingTest.home.pause().stop(); // covered by the meeting screen
        ConferenceManager cm = ConferenceManager.ins();
        SeekBar indicator = a.findViewById(R.id.voiceSeekbar);

        // J11: switch camera, volume buttons and keys with the voice indicator, speaker off and back on.
        int camera = LinphoneManager.getLc().getVideoDevice();
        click(R.id.img_switch_camera);
        assertEquals(1 - camera, LinphoneManager.getLc().getVideoDevice());
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
        click(R.id.img_volume_add);
        assertEquals(6, volume());
        assertEquals(6, indicator.getProgress());
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        click(R.id.img_volume_sub);
        assertEquals(3, volume());
        assertEquals(3, indicator.getProgress());
        click(R.id.img_toggle_speaker); // a call's least volume is 1
        assertEquals(1, volume());
        assertEquals(R.drawable.ic_svg_speacker_off, icon(R.id.img_toggle_speaker));
        click(R.id.img_toggle_speaker);
        assertEquals(3, volume());
        assertEquals(R.drawable.ic_svg_speacker_on, icon(R.id.img_toggle_speaker));

        // J14: the assist QR image fetched from the server 1 s after start; the media-info panel shows the call's stats.
        ImageView qr = a.findViewById(R.id.qr_code_img);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until("QR image", () -> qr.getDrawable() instanceof BitmapDrawable);
        assertEquals(300, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        click(R.id.img_qr_code);
        assertEquals(View.VISIBLE, qr.getVisibility());
        click(R.id.img_qr_code);
        click(R.id.img_media_info);
        TextView info = a.findViewById(R.id.media_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("上行丢包率: 0.0%"));

        // J16: BACK (a second press within 1.5 s acts) closes an open panel; MENU shows the menus.
        a.onBackPressed();
        a.onBackPressed();
        assertEquals(View.INVISIBLE, info.getVisibility());
        assertTrue(key(KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, a.findViewById(R.id.right_menu_container).getVisibility());
        // ... RIGHT/LEFT swap between the menus, DOWN walks the left one down to the speaker, then the camera; CENTER clicks.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(lit(R.id.img_toggle_microphone));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(lit(R.id.img_hang_up));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        for (int i = 0; i < 6; i++) assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(lit(R.id.img_toggle_speaker));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(R.drawable.ic_svg_speacker_off, icon(R.id.img_toggle_speaker));
        key(KeyEvent.KEYCODE_MENU);
        while (!lit(R.id.img_toggle_microphone)) assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        for (int i = 0; i < 7; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(lit(R.id.img_toggle_camera));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until("camera off", () -> !cm.getSelf().isBeSeen());
        // ... the hang-up pop-up (first on the right menu) takes the keys while shown: its first button cancels.
        key(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop instanceof HangUpPopWindow && pop.isShowing());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(pop.isShowing());
        // ... BACK pressed twice closes it and does not open it again.
        key(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(pop.isShowing());
        Thread.sleep(1600);
        a.onBackPressed();
        a.onBackPressed();
        assertFalse(pop.isShowing());
        assertFalse(a.isFinishing());
        // ... with the menus hidden (10 s after last shown), RIGHT highlights another member's small picture, OK swaps it in.
        LayoutBoardTest.join("b0b001", "Bob", cm.getConferenceId());
        until("Bob small", () -> LayoutBoardTest.shows(a, 1, "Bob"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, a.findViewById(R.id.right_menu_container).getVisibility());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
        until("Bob big", () -> LayoutBoardTest.shows(a, 0, "Bob"));

        // J14: at the countdown's end the meeting ends (the creator ends it for all).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        until("meeting ended", a::isFinishing);

        // J16: back on the home screen, MENU opens the settings.
        InMeetingTest.home.restart().resume();
        HomeActivity home = InMeetingTest.home.get();
        assertTrue(key(home, KeyEvent.KEYCODE_MENU));
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }
}
