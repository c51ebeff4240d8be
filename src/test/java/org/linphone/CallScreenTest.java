package org.linphone;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.conference.ConferenceManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.SipNetwork;
import org.linphone.db.DBManager;
import org.linphone.db.History;
import org.linphone.innotrik.PstnService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;

import stub.pstn.PstnLine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.linphone.PstnDialPadTest.idle;

/** The direct call screen: a call and its members, the line keypad inside it, an incoming line call accepted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PstnIncomingTest.RealSleep.class)
public class CallScreenTest {
    private ServiceController<LinphoneService> linphone;
    private ActivityController<CallActivity> screen;
    private CallActivity call;
    private PstnLine line;

    @Before
    public void setUp() throws Exception {
        linphone = Robolectric.buildService(LinphoneService.class).create();
        new LinphonePreferences.AccountBuilder(LinphoneManager.getLc()).setUsername("1001")
                .setDomain("127.0.0.1:5060").setPassword("pw").saveNewAccount();
        // Idling before and after the invite lets the engine process the new account and the
        // accepted call before the screen is built.
        idle();
        SipNetwork.invite("1001", "9001");
        LinphoneCall incoming = LinphoneManager.getLc().getCurrentCall();
        LinphoneManager.getInstance().acceptCallWithParams(incoming, LinphoneManager.getLc().createCallParams(incoming));
        idle();
        screen = Robolectric.buildActivity(CallActivity.class).setup();
        call = screen.get();
        line = PstnLine.attach(call);
        // The line service is a shared instance, so its call flag is cleared for each test.
        PstnService.Companion.getInstance().setCall(false);
        DBManager.Companion.getInstance().clear(call, "History");
        // Clearing the cached history query makes the next queryHistory read the emptied table.
        DBManager.Companion.getInstance().setQueryHistory(null);
    }

    @After
    public void tearDown() {
        // Reverse of setUp: the line is detached from the screen before the screen is destroyed,
        // and the account is cleared before the service.
        line.detach();
        screen.destroy();
        LinphonePreferences.instance().clearAccount();
        linphone.destroy();
    }

    private View dialog(String tag) {
        idle();
        // Idling first lets a just-requested dialog commit; otherwise findFragmentByTag returns
        // null and getView throws.
        return ((DialogFragment) call.getFragmentManager().findFragmentByTag(tag)).getView();
    }

    @Test
    public void showsTheCallAndItsMembers() {
        // Three participants, one OFFLINE; the member list below is expected to have 2 rows,
        // without the offline one.
        ConferenceManager.ins().onConference("{\"participants\":["
                + "{\"user\":{\"id\":\"u1\",\"nickName\":\"Alice\"},\"device\":{\"id\":\"d1\"},\"status\":\"ONLINE\"},"
                + "{\"user\":{\"id\":\"u2\",\"nickName\":\"Bob\"},\"device\":{\"id\":\"d2\"},\"status\":\"ONLINE\"},"
                + "{\"user\":{\"id\":\"u3\",\"nickName\":\"Carol\"},\"device\":{\"id\":\"d3\"},\"status\":\"OFFLINE\"}]}");
        // The first media id goes to the big surface and the second to the first small window: u2
        // gives Bob and u1 gives Alice.
        ConferenceManager.ins().selectScreen("{\"mode\":\"FULLSCREEN\",\"media\":[\"u2\",\"u1\"],\"ssrc\":[2,1]}");
        idle();
        assertEquals("Bob", ((TextView) call.findViewById(R.id.nameSurface)).getText().toString());
        assertEquals("Alice", ((TextView) call.findViewById(R.id.name1)).getText().toString());
        ListView members = call.findViewById(R.id.listview);
        assertEquals(2, members.getAdapter().getCount());

        // A long press on the video surface shows the call status line with the call state and the
        // remote address.
        call.findViewById(R.id.videoSurface).performLongClick();
        TextView status = call.findViewById(R.id.call_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("StreamsRunning sip:9001@127.0.0.1:5060", status.getText().toString());
    }

    @Test
    public void keypadDialsAndHangsUp() throws Exception {
        call.findViewById(R.id.pstn_keypad).performClick();
        View keypad = dialog("pstn_dialer");
        // Keys 8, 0, 0 and then the call icon dial 800. The line goes off hook asynchronously, so
        // the loop polls up to 100 times with 20 ms sleeps.
        for (int key : new int[]{R.id.number_eight, R.id.number_zero, R.id.number_zero}) {
            keypad.findViewById(key).performClick();
        }
        keypad.findViewById(R.id.call_icon).performClick();
        for (int i = 0; i < 100 && line.state() != PstnLine.State.OFF_HOOK; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("800", line.number());
        // change_small shrinks the dialer into the floating window; clicking that window reopens
        // the dialer with the same number.
        keypad.findViewById(R.id.change_small).performClick();
        idle();
        assertEquals(View.VISIBLE, call.findViewById(R.id.float_window).getVisibility());

        call.findViewById(R.id.float_window).performClick();
        keypad = dialog("pstn_dialer");
        assertEquals("800", ((TextView) keypad.findViewById(R.id.dialer_number)).getText().toString());
        keypad.findViewById(R.id.call_end).performClick();
        idle();
        // Ending the call returns the line to IDLE and writes a history row; the first row must
        // show 800 with status "3".
        assertEquals(PstnLine.State.IDLE, line.state());
        List<History> rows = DBManager.Companion.getInstance().queryHistory(call);
        assertEquals("800", rows.get(0).getPhoneNumber());
        assertEquals("3", rows.get(0).getCallStatus());
    }

    @Test
    public void incomingLineCallIsAccepted() {
        // Ringing the line opens the pstn_incoming dialog. Accepting it takes the line off hook
        // and switches to the dialer with its end button shown and the call's number.
        line.ring("");
        dialog("pstn_incoming").findViewById(R.id.accept_pstn).performClick();
        View keypad = dialog("pstn_dialer");
        assertEquals(PstnLine.State.OFF_HOOK, line.state());
        assertEquals(View.VISIBLE, keypad.findViewById(R.id.call_end).getVisibility());
        assertEquals(call.number, ((TextView) keypad.findViewById(R.id.dialer_number)).getText().toString());
    }

    @Test
    public void selfInTheBigWindowLeavesTheRemoteWindowsLayout() {
        // With the account name set to 1001, the participant with device id 1001 is this user;
        // putting u1 first in media places the user in the big window.
        ConferenceManager.ins().setSelfAccountUserName("1001");
        ConferenceManager.ins().onConference("{\"participants\":["
                + "{\"user\":{\"id\":\"u1\",\"nickName\":\"Me\"},\"device\":{\"id\":\"1001\"},\"status\":\"ONLINE\"},"
                + "{\"user\":{\"id\":\"u2\",\"nickName\":\"Bob\"},\"device\":{\"id\":\"d2\"},\"status\":\"ONLINE\"}]}");
        ConferenceManager.ins().selectScreen("{\"mode\":\"FULLSCREEN\",\"media\":[\"u1\",\"u2\"],\"ssrc\":[1,2]}");
        idle();
        assertEquals(View.VISIBLE, call.findViewById(R.id.videoSelf).getVisibility());
        // The self view is shown, and the big surface keeps MATCH_PARENT width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, call.findViewById(R.id.videoSurface).getLayoutParams().width);
    }

    @Test
    public void lineHangUpWhileCallScreenIsStopped() {
        line.ring("");
        idle();
        // Once state is saved, a plain fragment commit throws. The far end hangs up while the
        // screen is stopped, and the incoming dialog must still end up removed.
        screen.pause().saveInstanceState(new Bundle()).stop();
        line.farEndHangUp();
        idle();
        assertNull(call.getFragmentManager().findFragmentByTag("pstn_incoming"));
    }
}
