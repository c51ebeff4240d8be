/*
 * Robolectric tests drive the screen-push receiver from a CastPeer sender, which sends one-letter
 * messages with a text payload and collects the receiver's reply lines for await and lines. A 'C'
 * and a 'V' message come first in each push test, then 'F' messages built by nal, and an 'S' after
 * which the test waits for the activity to finish or the meeting cast to end. Before each test the
 * receivers start with the shared decoded counter, and after each one LinphoneManager is
 * destroyed.
 */
package org.linphone.dongle.manager;

import static com.selvirel.CastPeer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.TextureView;

import com.peldazo.wirelessdisplay.ScreenPushNative;
import com.selvirel.CastPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.conference.ConferenceManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.SipNetwork;
import org.linphone.dongle.eshow.AlronorScreenPushActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** J30: a wireless screen push opens its full-screen view and closes it when the sender stops; in a meeting it feeds the self video. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPushTest {
    /**
     * Handed to the receivers once per test and polled by waitUntil, so each wait passes as soon
     * as at least the expected count is reached.
     */
    private final AtomicInteger decoded = new AtomicInteger();

    @Before
    public void start() {
        CastPeer.startReceivers(decoded);
    }

    @After
    public void stop() {
        LinphoneManager.destroy();
    }

    @Test
    public void pushOpensAndClosesItsScreen() throws Exception {
        try (CastPeer laptop = new CastPeer(CastPeer.SCREEN_PUSH)) {
            laptop.send('C', "laptop").send('V', "1920 1080");
            // The Intent comes from what the receiver started; the test builds the activity from
            // it itself, since Robolectric only records started activities.
            Intent intent = CastPeer.started();
            assertEquals(AlronorScreenPushActivity.class.getName(), intent.getComponent().getClassName());
            // Each reply is awaited for up to 5000 ms and compared as one exact string, so any
            // change in its fields fails here.
            assertEquals("OPT 6", laptop.await("OPT", 5000));
            assertEquals("ENC 5 30 30 55 26", laptop.await("ENC", 5000));
            AlronorScreenPushActivity push = Robolectric.buildActivity(AlronorScreenPushActivity.class, intent).setup().get();
            TextureView view = push.findViewById(R.id.fragment_videoview_surface);
            // The second argument collects released textures; this test does not check release, so
            // a throwaway set is passed.
            CastPeer.showSurface(view, ConcurrentHashMap.newKeySet());
            // Two frames are sent, and the wait below needs both counted.
            laptop.send('F', CastPeer.nal(7, 4000)).send('F', CastPeer.nal(5, 4000));
            waitUntil(() -> decoded.get() >= 2);

            laptop.send('S', "");
            waitUntil(push::isFinishing);
        }
    }

    @Test
    public void pushSkipsFramesTooLargeForTheDecoderAndFreesItsSurface() throws Exception {
        try (CastPeer laptop = new CastPeer(CastPeer.SCREEN_PUSH)) {
            laptop.send('C', "laptop").send('V', "1920 1080");
            ActivityController<AlronorScreenPushActivity> screen = Robolectric.buildActivity(AlronorScreenPushActivity.class, CastPeer.started()).setup();
            TextureView view = screen.get().findViewById(R.id.fragment_videoview_surface);
            Set<SurfaceTexture> released = ConcurrentHashMap.newKeySet();
            SurfaceTexture texture = CastPeer.showSurface(view, released);
            for (int i = 0; i < 12; i++) laptop.send('F', CastPeer.nal(5, 1100 * 1024)); // more than the decoder's 1 MiB buffers
            // After twelve oversized frames, 12 × 1100 KiB in all, one small frame must still be
            // decoded, which shows the receiver went on past them.
            laptop.send('F', CastPeer.nal(5, 4000));
            waitUntil(() -> decoded.get() >= 1);
            laptop.send('S', "");
            waitUntil(screen.get()::isFinishing);
            // The activity is taken through pause, stop and destroy before the check, so the
            // texture is looked for only after teardown.
            screen.pause().stop().destroy();
            assertTrue(released.contains(texture));
        }
    }

    @Test
    public void initialisationsAtOnceDoNotOverlap() throws Exception {
        // DrvHelper's executor and ScreenPushManager initialise at once when the home screen opens; an overlap crashed the VM.
        Runnable init = () -> { for (int i = 0; i < 200; i++) ScreenPushNative.MAINInitialize(1, 16); };
        // The same 200-call loop runs on this thread and the test thread at once; the test passes
        // if neither throws before join returns.
        Thread drvHelper = new Thread(init);
        drvHelper.start();
        init.run();
        drvHelper.join();
    }

    @Test
    public void resolutionBeforeAnyHandlerIsSkipped() {
        // The handler is saved and put back so later tests see it unchanged; the test passes if
        // OnSetResolution returns without throwing while no handler is set.
        Handler handler = ScreenPushNative.mHandler;
        ScreenPushNative.SetHandler(null);
        ScreenPushNative.OnSetResolution(0, 1920, 1080); // as the native side calls it
        ScreenPushNative.SetHandler(handler);
    }

    @Test
    public void pushInMeetingFeedsSelfVideo() throws Exception {
        LinphoneCore lc = LinphoneManager.getLc();
        lc.addProxyConfig(new LinphoneProxyConfig("room", "127.0.0.1"));
        // invite returns false until the proxy's registration has been posted and gone through, so
        // it is retried until the call rings.
        waitUntil(() -> SipNetwork.invite("room", "meeting"));
        LinphoneCall call = lc.getCalls()[0];
        lc.acceptCallWithParams(call, lc.createCallParams(call));
        try (DatagramSocket selfVideo = new DatagramSocket(39876, InetAddress.getLoopbackAddress());
             CastPeer laptop = new CastPeer(CastPeer.SCREEN_PUSH)) {
            selfVideo.setSoTimeout(5000);
            laptop.send('C', "laptop").send('V', "1920 1080");
            // lines.remove both checks for the reply and consumes it, so the wait after the second
            // 'V' needs a new ENC line.
            waitUntil(() -> laptop.lines.remove("ENC 5 15 30 55 26"));
            laptop.send('V', "1920 1080"); // shared anew: the same hidden dummy restarts
            waitUntil(() -> laptop.lines.remove("ENC 5 15 30 55 26"));
            waitUntil(() -> ConferenceManager.ins().isMiracasting());
            // The frame is 1500 × 1024 = 1,536,000 bytes, yet the datagram read on 39876 must be
            // exactly 50000 bytes long.
            laptop.send('F', CastPeer.nal(5, 1500 * 1024));
            DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
            selfVideo.receive(p);
            assertEquals(50000, p.getLength());
            // No activity may be started during the meeting, unlike the pushes outside a call.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            laptop.send('S', "");
            waitUntil(() -> !ConferenceManager.ins().isMiracasting());
        }
    }
}
