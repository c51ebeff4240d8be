/*
 * Checks settings pages by opening SettingsActivity, clicking a row of its main list and reading
 * the stored value back where the app uses it: the engine's video size, the release time on the
 * about page, the develop-mode tap counter, and the server environment across a simulated restart.
 * Each page opens through open(), which runs pending main-looper work before views are looked up.
 * tearDown resets the engine singleton and the static environment type, both of which outlive a
 * single test.
 */
package com.priralio.code.ui.setting;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priralio.code.base.AppConfig;
import com.priralio.code.ui.start.HomeActivity;
import com.priralio.code.util.SPUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.conference.ConferencePreference;
import org.linphone.conference.DevelopModeController;
import org.linphone.conference.remote.MessengerService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings pages: each change is stored and read back where the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The engine is a static singleton; destroying it keeps the next test from finding one
        // already started.
        LinphoneManager.destroy();
        // Static field that survives between tests; 0 is restored after each.
        AppConfig.currentEnviromentType = 0;
    }

    /** Opens the settings and clicks a row of the main list (video, preference, about, develop). */
    private SettingsActivity open(int row) {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        ((ListView) a.findViewById(R.id.settings_list)).performItemClick(null, row, row);
        // The item click posts its work; idling runs it so the page's views exist when the caller
        // looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Returns the position of the first row whose select icon was created from yinluo_select, or
     * -1 when none is. Each row is built afresh through getView, so it reflects what the adapter
     * renders now.
     */
    private static int marked(ListView sizes) {
        for (int i = 0; i < sizes.getAdapter().getCount(); i++) {
            ImageView select = sizes.getAdapter().getView(i, null, sizes).findViewById(R.id.video_setting_select);
            if (shadowOf(select.getDrawable()).getCreatedFromResId() == R.drawable.yinluo_select) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void videoQualityIsAnEngineSizeKeptByThePreferences() {
        // The engine must run before the page reads its supported sizes.
        LinphoneManager.createAndStart(app);
        String[] sizes = LinphoneManager.getLc().getSupportedVideoSizes();
        // The video page's list id is settins_list, distinct from the main settings_list.
        ListView list = open(0).findViewById(R.id.settins_list);
        // Before any choice the page marks row 1.
        assertEquals(1, marked(list));
        list.performItemClick(null, 0, 0);
        assertEquals(sizes[0], LinphonePreferences.instance().getPreferredVideoSize());
        // Checks both the stored preference and the engine's private field, read by reflection.
        assertEquals(sizes[0], ReflectionHelpers.getField(LinphoneManager.getLc(), "preferredVideoSize"));
        // Restarting the engine proves the size is reapplied from the preferences, and a reopened
        // page marks row 0.
        LinphoneManager.destroy();
        LinphoneManager.createAndStart(app);
        assertEquals(sizes[0], ReflectionHelpers.getField(LinphoneManager.getLc(), "preferredVideoSize"));
        assertEquals(0, marked((ListView) open(0).findViewById(R.id.settins_list)));
    }

    @Test
    public void aboutShowsTheReleaseTimeOfItsFile() throws Exception {
        // HomeActivity binds MessengerService; registering its binder lets bindService connect
        // under Robolectric.
        MessengerService log = Robolectric.buildService(MessengerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class), log.onBind(null));
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The menu key on the home screen starts SettingsActivity, whose intent is then used to
        // build it.
        home.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((ListView) a.findViewById(R.id.settings_list)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Read by a path relative to the working directory, so the test must run from the module
        // root to find the asset.
        String file = new String(Files.readAllBytes(Paths.get("src/main/assets/releaseInfo.json")), StandardCharsets.UTF_8);
        TextView time = a.findViewById(R.id.text_release_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The character after "release at" is a full-width space, not an ASCII one.
        assertEquals("release at　" + new JSONObject(file).getString("releaseTime"), time.getText().toString());
    }

    @Test
    public void sevenTapsWithinThreeSecondsOpenDevelopMode() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        View version = open(2).findViewById(R.id.about_android_version);
        // Six taps, a 4 s pause longer than the 3 s window, then six more keep the count below
        // seven; only the thirteenth tap, the seventh within the window, turns develop mode on.
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        assertFalse(DevelopModeController.isDevelopMode());
        version.performClick();
        assertTrue(DevelopModeController.isDevelopMode());
    }

    /**
     * Simulates a process restart: the Application is terminated and created again, with the
     * static type zeroed so only the stored value can set it.
     */
    private void restart() {
        app.onTerminate();
        AppConfig.currentEnviromentType = 0;
        app.onCreate();
    }

    @Test
    public void environmentSwitchSurvivesRestart() {
        // Stored value 2 must show as the test radio button on the develop page.
        SPUtils.putInt(app, "SERVER_ENVIROMENT", 2);
        restart();
        SettingsActivity a = open(3);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_server_enviroment).getVisibility());
        assertTrue(((RadioButton) a.findViewById(R.id.radio_test)).isChecked());
        // Choosing show must store a value that reads back as type 3 after a restart.
        a.findViewById(R.id.radio_show).performClick();
        restart();
        assertEquals(3, AppConfig.currentEnviromentType);
        assertEquals("show.conference.example", ConferencePreference.ins().getProxyDomain());
        // Choosing release changes the domain at once, without a restart.
        open(3).findViewById(R.id.radio_release).performClick();
        assertEquals("api.conference.example:8036", ConferencePreference.ins().getPriralioDomain());
    }
}
