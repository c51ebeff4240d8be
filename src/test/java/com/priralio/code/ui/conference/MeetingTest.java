/*
 * Drives the app's real screens inside Robolectric against a local conference server and checks
 * the server's view of each meeting through its REST API. The `until` loop stands in for the
 * Android system: it advances the main looper, creates the first started `LinphoneService`, opens
 * started `HomeActivity`, `JoinMeetingActivity` and `ConferenceActivity` instances, and destroys
 * finishing ones. Opened activities land in the `home`, `join` and `meeting` fields, which the
 * steps read and reset between phases. The long test must boot first because the engine and
 * managers are process-wide. `strayIn` gives the server a meeting the device is in without the
 * app.
 */
package com.priralio.code.ui.conference;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priralio.code.base.net.TokenManager;
import com.priralio.code.base.net.detectnetwork.ServerConfig;
import com.priralio.code.ui.start.HomeActivity;
import com.priralio.code.util.SPUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.R;
import org.linphone.conference.ConferenceManager;
import org.linphone.conference.ConferencePreference;
import org.linphone.conference.remote.MessengerService;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.innotrik.JoinMeetingActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import standin.server.ConferenceServerStandIn;

import static com.priralio.code.base.net.detectnetwork.MediaServerDetectionTest.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Creating, joining, leaving and ending meetings from the device's screens, against the server and engine stand-ins. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the app session booted first; JoinMeetingActivity alone after it
public class MeetingTest {
    /**
     * Device id used in four places: the licence file's name, the device's past licence token, the
     * SIP user of the extra engine in `strayIn`, and the server console calls.
     */
    private static final String DEVICE = "5e7d01";
    /**
     * Indexed by digit, so `KEYS[c - '0']` turns '3' into `number_three`. Only the characters 0 to
     * 9 are valid input; any other character falls outside the array.
     */
    private static final int[] KEYS = {com.alronor.enginth.R.id.number_zero, com.alronor.enginth.R.id.number_one,
            com.alronor.enginth.R.id.number_two, com.alronor.enginth.R.id.number_three,
            com.alronor.enginth.R.id.number_four, com.alronor.enginth.R.id.number_five,
            com.alronor.enginth.R.id.number_six, com.alronor.enginth.R.id.number_seven,
            com.alronor.enginth.R.id.number_eight, com.alronor.enginth.R.id.number_nine};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * `home` and `join` are set by `until` when the app starts those screens. `join` is also
     * opened directly by the short tests.
     */
    private Activity home, join;
    /**
     * Counts the stray meetings made by other members, so each gets its own member id: `c0ffe0`,
     * `c0ffe1`, and so on.
     */
    private int strays;
    /**
     * Set by `until` when a `ConferenceActivity` starts, and cleared by the steps after it
     * finishes, so the next wait sees only a new one.
     */
    private ConferenceActivity meeting;
    /**
     * Holds at most one controller, because `until` creates the service only when this list is
     * empty.
     */
    private final List<ServiceController<LinphoneService>> services = new ArrayList<>();
    /**
     * Every activity controller in the order it was opened, for the finishing sweep in `until` and
     * for `tearDown`.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    @After
    public void tearDown() {
        // Tears down newest first, and skips activities that `until` already destroyed when they
        // finished.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isDestroyed()) {
                activities.get(i).pause().stop().destroy();
            }
        }
        // Services go after the activities, which may still be bound to or using the engine while
        // they stop.
        for (ServiceController<LinphoneService> s : services) {
            s.destroy();
        }
    }

    @AfterClass
    public static void stopServer() {
        ConferenceServerStandIn.stop();
    }

    @Before
    public void setUp() throws Exception {
        ConferenceServerStandIn.start(); // once; not in @BeforeClass: OkHttp would pick its platform before Conscrypt is in
        // The licence sits in external storage under `alronor`, named `license.` plus the device
        // id. The token is set from the server's licence token for that device and the name "Room
        // 5".
        File dir = new File(Environment.getExternalStorageDirectory(), "alronor");
        dir.mkdirs();
        Files.write(new File(dir, "license." + DEVICE).toPath(), "licence text".getBytes());
        TokenManager.getInstance().tokenResponse(ConferenceServerStandIn.pastLicenceToken(DEVICE, "Room 5"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Stored before any screen opens, so every screen reads this without-MCU alert setting.
        ServerConfig.setWithoutMcuAlretConfig(app, ServerConfig.ALERT_NOT_ANY_MORE);
    }

    /** Plays Android's part (creates started services, sets up started activities) until done or 25 s. */
    private boolean until(BooleanSupplier done) throws Exception {
        // Up to 250 rounds of 100 ms of looper time, about 25 s. The real 100 ms sleep at the end
        // of each round lets network threads and the server progress between rounds.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            // Drains every queued service start. Later starts are dropped because a started
            // service is created once.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (services.isEmpty()) { // Android creates a started service once
                    services.add(Robolectric.buildService(LinphoneService.class, next).create());
                }
            }
            // An intent with no component gives an empty name and is dropped, as is any class not
            // listed here.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                String cls = next.getComponent() == null ? "" : next.getComponent().getClassName();
                if (cls.equals(HomeActivity.class.getName())) {
                    home = open(HomeActivity.class, next);
                } else if (cls.equals(JoinMeetingActivity.class.getName())) {
                    join = open(JoinMeetingActivity.class, next);
                } else if (cls.equals(ConferenceActivity.class.getName())) {
                    meeting = open(ConferenceActivity.class, next);
                }
            }
            // Mirrors Android destroying a finished activity, so its `onPause`, `onStop` and
            // `onDestroy` run before the next wait checks the engine or the server.
            for (ActivityController<? extends Activity> c : activities) {
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                }
            }
            Thread.sleep(100);
        }
        // Evaluates `done` once more, so a condition met during the last round still counts.
        return done.getAsBoolean();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // `setup()` takes the activity through create, start, post-create, resume and visible. The
        // controller is kept so `tearDown` and `until` can end it.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        activities.add(c);
        return c.get();
    }

    private void boot() throws Exception {
        // The app binds to `MessengerService` by component name. The shadow hands back this
        // created instance's binder instead of starting it.
        MessengerService messenger = Robolectric.buildService(MessengerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class),
                messenger.onBind(null));
        Robolectric.buildActivity(LinphoneLauncherActivity.class).setup();
        // Boot counts as done only when all of these hold: home is open, the conference manager is
        // connected with a non-empty profile, the engine exists, and its default proxy is
        // registered.
        assertTrue(until(() -> home != null && ConferenceManager.ins().isConnect()
                && !ConferenceManager.ins().isEmptyProfile() && lc() != null && lc().getDefaultProxyConfig() != null
                && lc().getDefaultProxyConfig().isRegistered()));
    }

    private static LinphoneCore lc() {
        return LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }

    /** Another member's own REST call (its own token), as the stand-in serves it; a 404 throws FileNotFoundException. */
    private JsonNode rest(String method, String path, String token, String body) throws IOException {
        // Same host as the app's proxy domain. `token` decides which member the server believes is
        // calling.
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + ConferencePreference.ins().getProxyDomain() + path)
                .openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("DeviceToken", token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The `\A` delimiter reads the whole body as one token. `getInputStream` throws
        // `FileNotFoundException` when the server answers 404.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return mapper.readTree(s.useDelimiter("\\A").next());
        }
    }

    private String member(String id, String name) throws IOException {
        // Reads the `token` field from a licence token issued for `id` and `name`, giving a
        // separate member's credential.
        return mapper.readTree(ConferenceServerStandIn.pastLicenceToken(id, name)).get("token").asText();
    }

    /** The SIP password the server gives this device: in the profile its websocket gets first. */
    private String sipPassword() throws Exception {
        // Connects as this device with its current token. The first message on the socket
        // completes the future, and waiting longer than 10 s throws.
        CompletableFuture<String> profile = new CompletableFuture<>();
        WebSocket s = new OkHttpClient().newWebSocket(new Request.Builder().url("wss://"
                + ConferencePreference.ins().getProxyDomain() + "/websocket")
                .header("DeviceToken", TokenManager.getInstance().getToken()).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                profile.complete(text);
            }
        });
        String text = profile.get(10, TimeUnit.SECONDS);
        // Code 1000 is the WebSocket normal closure.
        s.close(1000, null);
        // The message is the word `profile` followed by JSON. If `password` is missing, `path`
        // yields an empty string rather than throwing.
        return mapper.readTree(text.substring("profile".length())).path("password").asText();
    }

    private void typeAndJoin(String code) {
        // An empty `code` clicks no digit, only the confirm button.
        for (char c : code.toCharArray()) {
            join.findViewById(KEYS[c - '0']).performClick();
        }
        join.findViewById(com.alronor.enginth.R.id.join_confirm).performClick();
    }

    private void hangUpFromThePopUp(String label) throws Exception {
        meeting.findViewById(R.id.img_hang_up).performClick();
        // The pop-up's label differs by role: the creator's label ends the meeting for all, and a
        // member's label only leaves.
        TextView hangUp = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.text_hangup);
        assertEquals(label, hangUp.getText().toString());
        hangUp.performClick();
        assertTrue(until(() -> meeting.isFinishing()));
        // Leaving must also drop the engine's call, not only close the screen.
        assertEquals(0, lc().getCallsNb());
        // Cleared so later waits on `meeting != null` see only a new meeting screen.
        meeting = null;
    }

    /** The id of the meeting the server has this device in now (GET /conferences/in), or null. */
    private String in() {
        try {
            // A missing `conference` or `id` makes `asText` return an empty string, not null.
            return rest("GET", "/conferences/in", TokenManager.getInstance().getToken(), null).path("conference").path("id").asText();
        } catch (IOException e) {
            // A 404, which arrives as `FileNotFoundException` (a subclass of `IOException`), means
            // the device is in no meeting. That is what `until(() -> in() == null)` waits for.
            return null;
        }
    }

    /** A meeting (of this device or of another member) that the server has this device in while the app is not: a
     * past session of the device (its process before a restart, not the app's engine) answered the invite. */
    private String strayIn(boolean own) throws Exception {
        // A second engine registers as this device with its SIP password, so it can answer the
        // meeting's invite while the app's engine is absent or unregistered. The idle lets the
        // registration go out.
        LinphoneCore past = LinphoneCoreFactory.instance().createLinphoneCore();
        past.addProxyConfig(new LinphoneProxyConfig(DEVICE, "127.0.0.1", sipPassword()));
        shadowOf(Looper.getMainLooper()).idle();
        String me = TokenManager.getInstance().getToken();
        // With `own`, the device itself creates the meeting. Otherwise a new member, Carol,
        // creates it and the device is added as a participant.
        String cid = rest("POST", "/conferences", own ? me : member("c0ffe" + strays++, "Carol"), "{}")
                .path("conference").path("id").asText();
        if (!own) {
            rest("POST", "/conferences/" + cid + "/participants", me, "{}");
        }
        assertTrue(until(() -> cid.equals(in())));
        // The extra engine drops its registration. The app's engine, if one exists (before `boot`
        // there is none), registers again.
        past.clearProxyConfigs();
        if (lc() != null) {
            lc().refreshRegisters();
        }
        return cid;
    }

    /** Answers the "already in a meeting" dialog with {@code message}. */
    private void choose(String message, int button) throws Exception {
        // Waits for a shown dialog whose message equals `message` exactly, then clicks the chosen
        // button. A dialog with another message keeps the loop waiting.
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    private JsonNode joinByCode(String alice) throws Exception {
        // Alice creates a meeting with subject "Weekly". Needs `home` open.
        JsonNode created = rest("POST", "/conferences", alice, "{\"subject\":\"Weekly\"}");
        // Reset so `until` waits for a newly started join screen.
        join = null;
        home.findViewById(R.id.join_meet).performClick();
        assertTrue(until(() -> join != null));
        // Access code 12345 becomes "000012345", nine key clicks.
        typeAndJoin(String.format("%09d", created.path("conference").path("accessCode").asInt())); // as meetings show it
        assertTrue(until(() -> meeting != null && ConferenceManager.ins().getSelf() != null));
        assertEquals(1, lc().getCallsNb());
        return created;
    }

    /** One app session (the engine and managers are process-wide): a meeting left over from before is left at start;
     * create, end; join, leave; join, ended remotely; then the choices of the "already in a meeting" dialogs; then the
     * server console's commands. */
    @Test
    public void aMeetingsLife_createEndJoinLeaveJoinEndedByItsCreator() throws Exception {
        // The stray is made before `boot`, so the check after `boot` shows the app leaving it at
        // start.
        strayIn(false);
        boot();
        assertTrue(until(() -> in() == null));
        home.findViewById(R.id.create_meet).performClick();
        assertTrue(until(() -> meeting != null && ConferenceManager.ins().isCreator()));
        String bob = member("b0b001", "Bob");
        String cid = ConferenceManager.ins().getConferenceId();
        // Bob joins over REST, and the server then reports the same meeting to Bob.
        rest("POST", "/conferences/" + cid + "/participants", bob, "{}");
        assertEquals(cid, rest("GET", "/conferences", bob, null).path("conference").path("id").asText());
        hangUpFromThePopUp("结束会议");
        try {
            rest("GET", "/conferences", bob, null);
            fail("the ended meeting is still there for another member");
        } catch (FileNotFoundException expected) {
        }
        // Seven more seconds of looper time, so a late create-failed toast would have appeared by
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNotEquals(app.getString(R.string.create_meeting_fail), ShadowToast.getTextOfLatestToast());

        String alice = member("a11ce1", "Alice");
        // This time the device joins another member's meeting as a participant, not as creator.
        joinByCode(alice);
        assertFalse(ConferenceManager.ins().isCreator());
        hangUpFromThePopUp("退出会议");
        try {
            rest("GET", "/conferences/in", TokenManager.getInstance().getToken(), null);
            fail("the device is still in the meeting it left");
        } catch (FileNotFoundException expected) {
        }

        // Alice ends her own meeting over REST, and the app must close its screen and call on its
        // own.
        JsonNode created = joinByCode(alice);
        rest("DELETE", "/conferences/" + created.path("conference").path("id").asText(), alice, null);
        assertTrue(until(() -> meeting.isFinishing()));
        assertEquals(0, lc().getCallsNb());
        meeting = null;

        // Create while the server has the device in a meeting: end that one, or enter it.
        String inCreate = app.getString(R.string.confirm_in_conference);
        strayIn(true);
        home.findViewById(R.id.create_meet).performClick();
        // The negative button ends the stray meeting, after which the server reports the device in
        // none.
        choose(inCreate, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(until(() -> in() == null));
        String cid2 = strayIn(false);
        home.findViewById(R.id.create_meet).performClick();
        // The positive button enters the stray meeting instead of creating a new one.
        choose(inCreate, AlertDialog.BUTTON_POSITIVE);
        assertTrue(until(() -> meeting != null && cid2.equals(ConferenceManager.ins().getConferenceId())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the menus hide themselves
        meeting.onBackPressed();
        meeting.onBackPressed(); // the second press within 1.5 s acts: nothing is open, the hang-up pop-up opens
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        meeting.onBackPressed(); // closes it, and only that
        assertFalse(pop.isShowing());
        hangUpFromThePopUp("退出会议");

        // Join by code while the server has the device in another meeting: leave that one, or go back into it.
        String inJoin = "您有正在进行的会议，是否继续会议";
        // This code is typed as the server returns it, with no padding, unlike in `joinByCode`.
        String code = rest("POST", "/conferences", member("b0b002", "Bob"), "{}").path("conference").path("accessCode").asText();
        // The stray is created after the code is fetched, so the join below meets the dialog.
        strayIn(false);
        join = null;
        home.findViewById(R.id.join_meet).performClick();
        assertTrue(until(() -> join != null));
        typeAndJoin(code);
        // The negative button leaves the stray meeting but does not join the typed one.
        choose(inJoin, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(until(() -> in() == null));
        String cid3 = strayIn(false);
        // The join screen is still open with the same code entered, so only the confirm button is
        // pressed again.
        join.findViewById(com.alronor.enginth.R.id.join_confirm).performClick();
        choose(inJoin, AlertDialog.BUTTON_POSITIVE);
        assertTrue(until(() -> meeting != null && cid3.equals(ConferenceManager.ins().getConferenceId())));
        hangUpFromThePopUp("退出会议");

        // The server's console: create, end (the creator's), join by code, end (a member's), as the buttons do.
        ConferenceServerStandIn.callCreate(DEVICE, "Console");
        assertTrue(until(() -> meeting != null && ConferenceManager.ins().isCreator()));
        assertEquals("Console", rest("GET", "/conferences/in", TokenManager.getInstance().getToken(), null)
                .path("conference").path("subject").asText());
        ConferenceServerStandIn.callEnd(DEVICE);
        assertTrue(until(() -> meeting.isFinishing() && lc().getCallsNb() == 0 && in() == null));
        meeting = null;
        String cid4 = rest("POST", "/conferences", member("c0ffee", "Carol"), "{}").path("conference").path("id").asText();
        // Carol owns the meeting, so the console joins the device as a member, and ending it only
        // removes the device.
        ConferenceServerStandIn.callJoin(DEVICE, cid4);
        assertTrue(until(() -> meeting != null && cid4.equals(ConferenceManager.ins().getConferenceId())));
        ConferenceServerStandIn.callEnd(DEVICE);
        assertTrue(until(() -> meeting.isFinishing() && lc().getCallsNb() == 0 && in() == null));
        meeting = null;
        // A create while the network is gone: no invite rings and the create fails, yet the server has the device
        // in that meeting (OFFLINE); back online, the "already in a meeting" dialog takes it back in.
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network(null);
        home.findViewById(R.id.create_meet).performClick();
        assertTrue(until(() -> app.getString(R.string.create_meeting_fail).equals(ShadowToast.getTextOfLatestToast())));
        // Read while offline: the failed create still left the device in this meeting on the
        // server.
        String cid5 = in();
        network(online);
        home.findViewById(R.id.create_meet).performClick();
        choose(inCreate, AlertDialog.BUTTON_POSITIVE);
        assertTrue(until(() -> meeting != null && cid5.equals(ConferenceManager.ins().getConferenceId())));
        // The network goes in the meeting: its call fails, the meeting closes with the server-timeout result.
        ConferenceActivity lost = meeting;
        network(null);
        // Eleven seconds of looper time let the call fail with the network gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(until(lost::isFinishing));
        // The closed screen reports result code 1, with the timeout message's resource id in the
        // `resId` extra.
        assertEquals(1, shadowOf(lost).getResultCode());
        assertEquals(R.string.server_timeout, shadowOf(lost).getResultIntent().getIntExtra("resId", 0));
    }

    /** A code joined before is offered again; a lookup the server refuses (a token it no longer knows) ends the loading with a tip. */
    @Test
    public void aSavedCodeIsOfferedAgainAndARefusedLookupSaysSo() throws Exception {
        // A saved `CONFERENCE_ID` makes the join screen show its history row. The token is then
        // replaced with one the server does not know.
        SPUtils.putString(app, "CONFERENCE_ID", "1");
        join = open(JoinMeetingActivity.class, null);
        assertEquals(View.VISIBLE, join.findViewById(R.id.history_layout).getVisibility());
        TokenManager.getInstance().setToken("expired");
        join.findViewById(com.alronor.enginth.R.id.text_join_again).performClick();
        assertTrue(until(() -> "加入会议失败".equals(ShadowToast.getTextOfLatestToast())));
        // The loading indicator must be hidden again after the refusal.
        assertEquals(View.GONE, join.findViewById(R.id.in_progress).getVisibility());
    }

    @Test
    public void anEmptyOrUnknownCodeJoinsNothing() throws Exception {
        // Opened directly with no intent, so this test does not depend on the app session booted
        // by the first test.
        join = open(JoinMeetingActivity.class, null);
        // Confirming with nothing typed shows the enter-an-id tip. The single digit "1" is a code
        // the server does not know.
        typeAndJoin("");
        assertTrue(until(() -> "请输入会议id".equals(ShadowToast.getTextOfLatestToast())));
        typeAndJoin("1");
        assertTrue(until(() -> "会议室不存在".equals(ShadowToast.getTextOfLatestToast())));
        // Neither attempt started a meeting screen.
        assertEquals(null, meeting);
    }
}
