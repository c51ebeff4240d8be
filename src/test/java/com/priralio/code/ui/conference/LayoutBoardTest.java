package com.priralio.code.ui.conference;

import android.app.Instrumentation;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.priralio.code.ui.layout.RemoteVideoView;
import com.selvirel.CastPeer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.R;
import org.linphone.conference.ConferenceManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import standin.server.ConferenceServerStandIn;

import static com.priralio.code.ui.conference.InMeetingTest.enterMeeting;
import static com.priralio.code.ui.conference.InMeetingTest.rest;
import static com.priralio.code.ui.conference.InMeetingTest.socket;
import static com.priralio.code.ui.conference.InMeetingTest.token;
import static com.priralio.code.ui.conference.InMeetingTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Inside a meeting with other members: the tiles' layout (J12), desktop shares and the whiteboard (J13). */
@RunWith(RobolectricTestRunner.class)
public class LayoutBoardTest {
    @Before
    public void startServer() throws Exception {
        new InMeetingTest().startServer();
    }

    @AfterClass
    public static void stopServer() {
        ConferenceServerStandIn.stop();
    }

    /** Another member's device joins and tells the server over its websocket that it is in, as its app does. */
    static String join(String id, String name, String cid) throws Exception {
        String token = token(ConferenceServerStandIn.pastLicenceToken(id, name));
        assertTrue(rest("POST", "/conferences/" + cid + "/participants", token, "{}").startsWith("201"));
        socket(token).send("DeviceJoinConference{\"conferenceId\":\"" + cid + "\",\"deviceId\":\"" + id + "\"}");
        return token;
    }

    private static RemoteVideoView tile(ConferenceActivity a, int stream) {
        ViewGroup all = a.findViewById(R.id.video_container_all);
        for (int i = 0; i < all.getChildCount(); i++) {
            View v = all.getChildAt(i);
            if (v instanceof RemoteVideoView && ((RemoteVideoView) v).getStreamId() == stream) {
                return (RemoteVideoView) v;
            }
        }
        throw new AssertionError("no tile " + stream);
    }

    static boolean shows(ConferenceActivity a, int stream, String name) {
        RemoteVideoView t = tile(a, stream);
        return t.getVisibility() == View.VISIBLE
                && name.equals(((TextView) t.findViewById(R.id.item_remote_name)).getText().toString());
    }

    private static void confirmAlert() {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.text_confirm).performClick();
    }

    @Test
    public void bigPictureSwapSmallWindowsGridAndWhiteboard() throws Exception {
        ConferenceActivity a = enterMeeting("Layout");
        ConferenceManager cm = ConferenceManager.ins();
        String cid = cm.getConferenceId();
        String bob = join("b0b001", "Bob", cid);
        View local = (View) a.findViewById(R.id.surface_local).getParent();
        int width = a.getResources().getDisplayMetrics().widthPixels;
        until("self big, Bob small", () -> shows(a, 1, "Bob") && local.getLayoutParams().width > width / 2);

        // J12: Bob's small picture swapped into the big one: PUT screen, the server's Screen re-lays the tiles.
        tile(a, 1).performClick();
        until("Bob big, self small", () -> shows(a, 0, "Bob") && tile(a, 1).getVisibility() == View.GONE
                && local.getLayoutParams().width < width / 4 && local.getVisibility() == View.VISIBLE);
        // Small windows off (a tap) and on (the server's ShowOrHideSmallWindows).
        a.findViewById(R.id.img_large_screen).performClick();
        assertEquals(View.INVISIBLE, local.getVisibility());
        ConferenceServerStandIn.console("a11ce", "ShowOrHideSmallWindows");
        until("small windows back", () -> local.getVisibility() == View.VISIBLE);
        // While Bob shares his desktop (the server's DesktopShare message), pictures are not swapped.
        String share = "/conferences/" + cid + "/participants/b0b001/status";
        assertTrue(rest("PUT", share, bob, "{\"desktopShare\":\"start\"}").startsWith("200"));
        until("Bob's share told", cm::isDesktopShare);
        a.findViewById(R.id.surface_local).performClick();
        until("refused", () -> ShadowToast.showedToast("当前正在投屏，不能切换画面")); // a member notice may follow it
        assertTrue(rest("PUT", share, bob, "{\"desktopShare\":\"end\"}").startsWith("200"));
        until("Bob's share end told", () -> !cm.isDesktopShare());
        Thread.sleep(600); // the click debounce counts wall-clock time
        a.findViewById(R.id.surface_local).performClick();
        until("self big again", () -> cm.isSelf(cm.getScreen().getMedia().get(0)) && shows(a, 1, "Bob")
                && local.getLayoutParams().width > width / 2);
        // A laptop's screen push fed into the meeting: the server has this device as the sharer until it stops.
        try (CastPeer laptop = new CastPeer(CastPeer.SCREEN_PUSH)) {
            laptop.send('C', "laptop").send('V', "1920 1080");
            until("own share told", cm::isDesktopShare);
            laptop.send('S', "");
            until("own share end told", () -> !cm.isMiracasting() && !cm.isDesktopShare());
        }
        // Six members in the grid: every tile has a surface to render its stream on.
        for (String n : Arrays.asList("Carol", "Dan", "Eve", "Fay")) {
            join("c0" + n, n, cid);
        }
        a.findViewById(R.id.img_switch_layout_mode).performClick();
        until("six tiles", () -> cm.getScreen().getSsrc().size() == 6 && shows(a, 5, "Fay"));
        a.findViewById(R.id.img_switch_layout_mode).performClick();

        // J13: after the first 5 s board messages count; a board closed before any was shown hides nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(rest("GET", "/whiteboards/" + cid + "?active=false", bob, null).startsWith("200"));
        // Start: the alert, GET ?active=true, the answer shows the master board with its finish button.
        a.findViewById(R.id.img_exchange).performClick();
        confirmAlert();
        until("board shown", () -> SingleWhiteBoard.getInstance().getBoardContainer() != null
                && SingleWhiteBoard.getInstance().getBoardContainer().getVisibility() == View.VISIBLE);
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("EventBus")) {
            assertNotEquals("a board message's subscriber threw: " + l.msg, Log.ERROR, l.type);
        }
        ViewGroup board = (ViewGroup) SingleWhiteBoard.getInstance().getBoardContainer();
        WebView page = (WebView) board.getChildAt(0);
        ViewGroup buttons = (ViewGroup) board.getChildAt(1);
        Button finish = (Button) buttons.getChildAt(1);
        assertEquals(View.VISIBLE, finish.getVisibility());
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/master/" + cid));
        // Finish: the alert, ?active=false, hidden.
        finish.performClick();
        confirmAlert();
        until("board hidden", () -> board.getVisibility() == View.INVISIBLE && !cm.isBoardActive);
        // Bob's board: the server's WhiteBoard message shows it without a finish button; back to the meeting.
        assertTrue(rest("GET", "/whiteboards/" + cid + "?active=true", bob, null).startsWith("200"));
        until("Bob's board shown", () -> board.getVisibility() == View.VISIBLE
                && shadowOf(page).getLastLoadedUrl().endsWith("/assist/" + cid));
        assertEquals(View.GONE, finish.getVisibility());
        ((Button) buttons.getChildAt(0)).performClick();
        assertEquals(View.INVISIBLE, board.getVisibility());
        // Starting one before Bob's board message arrived: the server answers 409, the app says a board is open.
        cm.isBoardActive = false;
        a.findViewById(R.id.img_exchange).performClick();
        confirmAlert();
        until("409 told", () -> "当前会议已有白板正在共享".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(View.VISIBLE, board.getVisibility());
        // The screen closed (call still up) with a layout refresh pending: the refresh does not run on the gone tiles.
        a.findViewById(R.id.img_switch_layout_mode).performClick();
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(a);
        system.callActivityOnStop(a);
        system.callActivityOnDestroy(a);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
