/*
 * Starts the app as Android would, with this test playing the system's part. until() repeatedly
 * creates the LinphoneService instances the app asks to start and builds HomeActivity when it is
 * started, and it records every started activity. setUp starts the conference server, registers
 * the log service binder and writes a licence file for DEVICE. Tests cover the launcher reaching a
 * connected home screen with a cached token, a SIP registration that fails, a refused licence
 * dialog, and an incoming invite opening ConferenceActivity. Services created along the way are
 * destroyed in tearDown.
 */
package com.priralio.code.ui.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priralio.code.base.AppConfig;
import com.priralio.code.base.net.TokenManager;
import com.priralio.code.ui.conference.ConferenceActivity;
import com.priralio.code.ui.setting.SettingsActivity;
import com.priralio.code.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.PreviewFragment;
import org.linphone.R;
import org.linphone.conference.ConferenceManager;
import org.linphone.conference.remote.MessengerService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.SipNetwork;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.ConferenceServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start as users start it: launcher, service, engine, token, socket, home screen; the licence check; invites. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Device id: the licence file is named after it and the server issues tokens for it.
     */
    private static final String DEVICE = "3f2a9c";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service created by a test or by until(), destroyed in tearDown.
     */
    private final List<ServiceController<LinphoneService>> services = new ArrayList<>();
    /**
     * Component string of each started activity, kept so a test can check afterwards what was
     * opened.
     */
    private final List<String> opened = new ArrayList<>();
    /**
     * Set by until() once HomeActivity is started.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // Selects the non-phone start, with the licence check and launcher rather than WeChat
        // login.
        AppConfig.isMobilePhone = false;
        ConferenceServerStandIn.start();
        MessengerService log = Robolectric.buildService(MessengerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class), log.onBind(null));
        // The licence file is license.<DEVICE> in the alronor directory of external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "alronor");
        dir.mkdirs();
        Files.write(new File(dir, "license." + DEVICE).toPath(), "licence text".getBytes());
    }

    @After
    public void tearDown() {
        for (ServiceController<LinphoneService> s : services) {
            s.destroy();
        }
        ConferenceServerStandIn.stop();
    }

    /** Plays Android's part (creates started services, opens HomeActivity) until done or 25 s. */
    private boolean until(BooleanSupplier done) throws Exception {
        // Each round idles 100 ms of looper time, serves the queued service and activity starts,
        // then sleeps 100 ms of real time; 250 rounds give the 25 s bound.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // A new LinphoneService is created only when none is ready yet; intents for other
                // services are dropped.
                if (LinphoneService.class.getName().equals(next.getComponent().getClassName()) && !LinphoneService.isReady()) {
                    services.add(Robolectric.buildService(LinphoneService.class, next).create());
                }
            }
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // Every started activity is recorded, even when the test does not build it.
                opened.add(String.valueOf(next.getComponent()));
                if (next.getComponent() != null && HomeActivity.class.getName().equals(next.getComponent().getClassName())) {
                    home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
                }
            }
            // The real sleep lets network threads such as the server and socket progress, which
            // idling the looper alone does not.
            Thread.sleep(100);
        }
        // Checked once more, so the result reflects the state after the last round.
        return done.getAsBoolean();
    }

    private String shown(int id) {
        View v = home == null ? null : home.findViewById(id);
        // Null when home is not yet open, the view is missing or it is not VISIBLE; otherwise its
        // text.
        return v == null || v.getVisibility() != View.VISIBLE ? null : ((TextView) v).getText().toString();
    }

    @Test
    public void aCachedValidTokenTakesTheLauncherToAConnectedHomeScreen() throws Exception {
        // What a licence check passed before left: sp_config LOGIN_TOKEN_JSON, which TokenManager loads when it is
        // made (this JVM's TokenManager may predate the test, so it is handed the token too).
        String json = ConferenceServerStandIn.pastLicenceToken(DEVICE, "Room 3");
        SPUtils.putString(app, "LOGIN_TOKEN_JSON", json);
        TokenManager.getInstance().tokenResponse(json);

        Robolectric.buildActivity(LinphoneLauncherActivity.class).setup();
        // Passes only when the socket is connected, home shows the room name and the SIP account
        // is registered.
        assertTrue(until(() -> ConferenceManager.ins().isConnect() && "Room 3".equals(shown(R.id.user_uuid))
                && LinphoneManager.getLc().getDefaultProxyConfig() != null
                && LinphoneManager.getLc().getDefaultProxyConfig().isRegistered()));
        assertTrue(LinphoneService.isReady());
        // A connected start shows no network hint.
        assertEquals(null, shown(R.id.network_hint));
        String password = LinphonePreferences.instance().getAccountPassword(0);
        // The account password must not appear in any log line.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(password)));
        // The server's console asks for the camera preview: it opens on the home screen.
        ConferenceServerStandIn.console(DEVICE, "preview");
        // The preview fragment takes the home screen's content area.
        assertTrue(until(() -> home.getFragmentManager().findFragmentById(android.R.id.content) instanceof PreviewFragment));
    }

    @Test
    public void anAccountTheServerDoesNotHoldFailsToRegister() throws Exception {
        // The service is created directly because no launcher runs here.
        services.add(Robolectric.buildService(LinphoneService.class).create());
        // An account the server does not hold, with a wrong password, on the local registrar.
        new LinphonePreferences.AccountBuilder(LinphoneManager.getLc()).setUsername(DEVICE).setDomain("127.0.0.1")
                .setPassword("not its password").saveNewAccount();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ((ListView) settings.findViewById(R.id.settings_list)).performItemClick(null, 3, 3); // the develop page
        // The develop page's status LED switches to the led_error drawable when registration
        // fails.
        assertTrue(until(() -> {
            ImageView led = settings.findViewById(R.id.my_status_led);
            return led != null && led.getDrawable() != null
                    && shadowOf(led.getDrawable()).getCreatedFromResId() == R.drawable.led_error;
        }));
    }

    @Test
    public void theRefusedLicenceShowsItsDialog() throws Exception {
        // With no cached token the launcher runs the licence check, which the server refuses.
        Robolectric.buildActivity(LinphoneLauncherActivity.class).setup();
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.license_invalid).equals(
                String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        // The dialog shows over the home screen, which is opened regardless.
        assertTrue(home != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void anInviteIsAnsweredAndOpensTheConference() throws Exception {
        ConferenceServerStandIn.stop(); // the test plays the server's SIP side itself: no registrar checks the account
        services.add(Robolectric.buildService(LinphoneService.class).create());
        new LinphonePreferences.AccountBuilder(LinphoneManager.getLc()).setUsername("1001").setDomain("127.0.0.1").saveNewAccount();
        // Built directly, since no launcher runs in this test.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertTrue(SipNetwork.invite("1001", "9001"));
        // The invite must be answered, bringing the call to StreamsRunning, and ConferenceActivity
        // must be started.
        assertTrue(until(() -> opened.contains(String.valueOf(new ComponentName(app, ConferenceActivity.class)))));
        assertEquals(LinphoneCall.State.StreamsRunning, LinphoneManager.getLc().getCurrentCall().getState());
    }
}
