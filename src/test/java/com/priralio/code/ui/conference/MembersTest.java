/*
 * Drives a two-member meeting: the device's own ConferenceActivity, built through InMeetingTest's
 * helpers, and a second member whose every action is a REST call with its own token or a message
 * on its own websocket. The single test is one ordered story. The second member joins, is muted
 * from his list row and leaves. The device then hangs up, and as a non-creator in the second
 * member's meeting its mute actions are refused. The bob and bobSocket fields and the
 * ConferenceManager singleton carry state across both meetings and both activities.
 */
package com.priralio.code.ui.conference;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.priralio.code.base.net.TokenManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.R;
import org.linphone.conference.ConferenceManager;
import org.linphone.conference.VideoMeetRequester;
import org.linphone.conference.data.Participant;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import okhttp3.WebSocket;
import standin.server.ConferenceServerStandIn;

import static com.priralio.code.ui.conference.InMeetingTest.enterMeeting;
import static com.priralio.code.ui.conference.InMeetingTest.rest;
import static com.priralio.code.ui.conference.InMeetingTest.socket;
import static com.priralio.code.ui.conference.InMeetingTest.members;
import static com.priralio.code.ui.conference.InMeetingTest.token;
import static com.priralio.code.ui.conference.InMeetingTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Another member (Bob, through his own REST calls and websocket) in the device's meeting and in his own. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {
    /**
     * Token of the second member, set at the start of the test; the bob(...) helper sends every
     * REST call with it.
     */
    private String bob;
    /**
     * Opened lazily by bobOnline and reused for both meetings, then closed at the end of the test.
     */
    private WebSocket bobSocket;

    @Before
    public void startServer() throws Exception {
        // Reuses InMeetingTest's start so this class sees the server in the same state, before
        // each test, as that class does.
        new InMeetingTest().startServer();
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after the whole class, although the server is started again before each test.
        ConferenceServerStandIn.stop();
    }

    /**
     * Sends a REST call with the second member's token and returns the response body as text,
     * which is parsed for the new meeting's id further down.
     */
    private String bob(String method, String path, String json) throws IOException {
        return rest(method, path, bob, json);
    }

    /** Bob's device answers the meeting as the app's streamRunning does: DeviceJoinConference over its websocket. */
    private void bobOnline(String cid) {
        // Only the first call opens the socket; the later call for the second meeting reuses it,
        // so one device id joins both meetings in turn.
        if (bobSocket == null) {
            bobSocket = socket(bob);
        }
        // The message is its name followed directly by JSON, with no separator.
        bobSocket.send("DeviceJoinConference{\"conferenceId\":\"" + cid + "\",\"deviceId\":\"b0b001\"}");
    }

    /**
     * Reads row i of the member list; with clickMute it first builds a fresh row view for that
     * position and clicks its mute button, so the adapter's handler for that row runs. Row 0 is
     * the device itself, since it is the only row before anyone joins.
     */
    private static Participant row(ConferenceActivity a, int i, boolean clickMute) {
        ListAdapter list = ((ListView) a.findViewById(R.id.listview)).getAdapter();
        if (clickMute) list.getView(i, null, null).findViewById(R.id.mute).performClick();
        return (Participant) list.getItem(i);
    }

    @Test
    public void bobJoinsIsMutedByTheCreatorAndLeavesThenRefusalsInHisMeeting() throws Exception {
        // The licence token is issued for device id b0b001, the same id bobOnline announces on the
        // websocket.
        bob = token(ConferenceServerStandIn.pastLicenceToken("b0b001", "Bob"));
        ConferenceActivity a = enterMeeting("Members");
        ConferenceManager cm = ConferenceManager.ins();
        String cid = cm.getConferenceId();
        until("self listed", () -> members(a) == 1);

        // J9: Bob joins; the notice and the list follow the Conference messages.
        bob("POST", "/conferences/" + cid + "/participants", "{}");
        // The REST join alone leaves the member offline; the websocket announcement is what turns
        // his status to ONLINE.
        bobOnline(cid);
        until("Bob listed, announced", () -> members(a) == 2 && ShadowToast.showedToast("Bob 已进入会议")
                && row(a, 1, false).getStatus() == Participant.Status.ONLINE);
        Thread.sleep(2500); // compareMemberChange drops updates within 1 s: its 1.2 s task records Bob online
        // J10: the creator mutes Bob from his row; the server's message brings it back.
        row(a, 1, true);
        // The click only sends a request; the row changes when the server's message comes back,
        // hence the polling.
        until("Bob muted", () -> row(a, 1, false).isMute());
        // The participant's user id is needed for the DELETE path below.
        String bobId = row(a, 1, false).getUser().getId();
        // Reset so the assertFalse below proves that no new join notice came after the leave.
        ShadowToast.reset();
        bob("DELETE", "/conferences/" + cid + "/participants/" + bobId, null);
        until("Bob gone, announced", () -> members(a) == 1 && ShadowToast.showedToast("Bob 已离开会议"));
        assertFalse(ShadowToast.showedToast("Bob 已进入会议"));

        // Refusals to a member who did not create the meeting: the device ends its meeting and joins Bob's.
        a.findViewById(R.id.img_hang_up).performClick();
        // Hang-up opens a popup window; its text_hangup item confirms ending the meeting the
        // device created.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.text_hangup).performClick();
        until("ended", a::isFinishing);
        // Robolectric does not run the remaining lifecycle after finish(), so pause, stop and
        // destroy are called by hand to release the first activity before the next meeting.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(a);
        system.callActivityOnStop(a);
        system.callActivityOnDestroy(a);
        // Takes the text between the first "id":" and the next quote in the create response; the
        // split throws if the field is absent.
        String cid2 = bob("POST", "/conferences", "{\"subject\":\"Bob's\"}").split("\"id\":\"")[1].split("\"")[0];
        bobOnline(cid2);
        new VideoMeetRequester().JoinConference(cid2, TokenManager.getInstance().getToken());
        Application app = RuntimeEnvironment.getApplication();
        Intent[] invite = new Intent[1];
        until("invite answered", () -> {
            // Drains started activities until one targets ConferenceActivity; any others are
            // discarded, and the one-element array lets the lambda keep its result.
            for (Intent next; invite[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (ConferenceActivity.class.getName().equals(next.getComponent().getClassName())) invite[0] = next;
            }
            return invite[0] != null;
        });
        // Built from the intent the app itself started, so the activity gets that intent's extras.
        ConferenceActivity b = Robolectric.buildActivity(ConferenceActivity.class, invite[0]).setup().get();
        until("joined as a member", () -> cid2.equals(cm.getConferenceId()) && cm.getSelf() != null && members(b) == 2);
        assertFalse(cm.isCreator());
        // As a non-creator the device sees the mute button hidden.
        assertEquals(View.INVISIBLE, b.findViewById(R.id.mute).getVisibility());
        // Clicking another member's mute as a non-creator only produces the only_mute_self toast.
        row(b, 1, true);
        until("only self", () -> ShadowToast.showedToast(b.getString(R.string.only_mute_self)));
        // The second member, as creator, turns mute-all on through his profile; the device learns
        // it from the server and marks itself muted.
        bob("PUT", "/conferences/" + cid2 + "/profile", "{\"mute\":{\"active\":true}}");
        until("all muted", () -> cm.isAllMute() && cm.getSelf().isMute());
        // While mute-all is on, toggling the own microphone yields the mute_all toast.
        b.findViewById(R.id.img_toggle_microphone).performClick();
        until("muted by all", () -> ShadowToast.showedToast(b.getString(R.string.mute_all)));
        // F2 asks for mute-all from this activity, and the fail_mute toast shows the non-creator's
        // request is refused.
        b.onKeyDown(KeyEvent.KEYCODE_F2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        until("server refuses mute all", () -> ShadowToast.showedToast(b.getString(R.string.fail_mute)));
        // After the refusal the other member's row must still be unmuted.
        assertFalse(row(b, 1, false).isMute());
        // 1000 is the normal websocket close code.
        bobSocket.close(1000, null);
    }
}
