package com.priralio.code.ui.conference;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.priralio.code.base.net.TokenManager;
import com.priralio.code.ui.start.HomeActivity;
import com.priralio.code.util.SPUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.R;
import org.linphone.conference.ConferenceManager;
import org.linphone.conference.ConferencePreference;
import org.linphone.conference.VideoMeetRequester;
import org.linphone.conference.remote.MessengerService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import standin.server.ConferenceServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Inside a meeting the server stand-in created and invited this device to, as the app enters it; other meeting
 * test classes of this package reuse its helpers (each starts the stand-in in @Before and stops it in @AfterClass). */
@RunWith(RobolectricTestRunner.class)
public class InMeetingTest {
    private static final VideoMeetRequester requester = new VideoMeetRequester();
    private static ServiceController<LinphoneService> service;
    static ActivityController<HomeActivity> home;
    private static OkHttpClient http;

    /** Started in the first test's environment, where OkHttp finds the sandbox's Conscrypt provider; runs once. */
    @Before
    public void startServer() throws Exception {
        for (int i = 0; ; i++) {
            try {
                ConferenceServerStandIn.start();
                break;
            } catch (java.net.BindException e) {
                if (i > 120) throw e;
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        ConferenceServerStandIn.stop();
    }

    static void until(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, done.getAsBoolean());
    }

    /** Another member's own REST call with its own token: the answer's status code followed by its body. */
    static String rest(String method, String path, String token, String json) throws IOException {
        if (http == null) {
            http = new OkHttpClient(); // built in the test, once the stand-in runs
        }
        Request.Builder r = new Request.Builder().url("https://" + ConferencePreference.ins().getProxyDomain() + path)
                .header("DeviceToken", token);
        r.method(method, json == null ? null : RequestBody.create(MediaType.get("application/json"), json));
        try (Response response = http.newCall(r.build()).execute()) {
            return response.code() + response.body().string();
        }
    }

    /** Another member's websocket to the server, opened with its own token as its app opens it. */
    static WebSocket socket(String token) {
        return http.newWebSocket(new Request.Builder().url("wss://" + ConferencePreference.ins().getProxyDomain()
                + "/websocket").header("DeviceToken", token).header("VERSION", "1").build(), new WebSocketListener() {
        });
    }

    static String token(String json) throws Exception {
        return new ObjectMapper().readTree(json).path("token").asText();
    }

    /** A device whose licence check passed before (its cached token) starts, creates a meeting, answers the invite. */
    static ConferenceActivity enterMeeting(String subject) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), "alronor");
        dir.mkdirs();
        Files.write(new File(dir, "license.a11ce").toPath(), "licence text".getBytes());
        String json = ConferenceServerStandIn.pastLicenceToken("a11ce", "Alice");
        SPUtils.putString(app, "LOGIN_TOKEN_JSON", json);
        TokenManager.getInstance().tokenResponse(json);
        service = Robolectric.buildService(LinphoneService.class).create();
        until("connected and registered", () -> ConferenceManager.ins().isConnect()
                && LinphoneManager.getLc().getDefaultProxyConfig() != null
                && LinphoneManager.getLc().getDefaultProxyConfig().isRegistered());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class),
                Robolectric.buildService(MessengerService.class).create().get().onBind(null));
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        requester.createMeet(subject, token(json));
        Intent[] meeting = new Intent[1];
        until("invite answered", () -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && ConferenceActivity.class.getName().equals(next.getComponent().getClassName())) {
                    meeting[0] = next;
                }
            }
            return meeting[0] != null;
        });
        ActivityController<ConferenceActivity> c = Robolectric.buildActivity(ConferenceActivity.class, meeting[0]).setup();
        until("conference data", () -> ConferenceManager.ins().getSelf() != null && ConferenceManager.ins().getScreen() != null);
        return c.get();
    }

    static int members(ConferenceActivity a) {
        return ((ListView) a.findViewById(R.id.listview)).getAdapter().getCount();
    }

    @Test
    public void membersMuteCameraAndLayout() throws Exception {
        ConferenceActivity a = enterMeeting("Weekly");
        ConferenceManager cm = ConferenceManager.ins();
        // J9: the Conference message fills the member list.
        until("self listed", () -> members(a) == 1);
        // J10: mute self, then mute all (the creator).
        a.findViewById(R.id.img_toggle_microphone).performClick();
        until("self muted", () -> cm.getSelf().isMute());
        a.findViewById(R.id.mute).performClick();
        until("all muted", cm::isAllMute);
        // J11: camera off through PUT status, the server's message sends it back.
        a.findViewById(R.id.img_toggle_camera).performClick();
        until("camera off", () -> !cm.getSelf().isBeSeen());
        // J12: the Screen message names self; in full screen (a tap) layout mode switches and back: self stays shown.
        assertTrue(cm.isSelf(cm.getScreen().getMedia().get(0)));
        a.findViewById(R.id.img_large_screen).performClick();
        a.findViewById(R.id.img_switch_layout_mode).performClick();
        assertEquals(1, com.priralio.code.ui.layout.LayoutConfigLoader.layoutMode);
        a.findViewById(R.id.img_switch_layout_mode).performClick();
        assertEquals(0, com.priralio.code.ui.layout.LayoutConfigLoader.layoutMode);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ((View) a.findViewById(R.id.surface_local).getParent()).getVisibility());
        // A phone call dialled before the meeting's first Conference message (self not known yet): the device leaves.
        cm.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
        until("left", () -> a.isFinishing() && LinphoneManager.getLc().getCallsNb() == 0);
    }
}
