/*
 * Exercises a cast from the USB dongle's client in two settings. Before each test, startReceivers
 * installs a counting H.264 decoder and starts the engine and main activity; LinphoneManager is
 * destroyed after each test. Outside a meeting, the 'c' and 'z' messages must open
 * CastDisplayActivity, which decodes frames, sets its view transform, goes full screen and
 * finishes on 'h'. The registered callbacks must see start, resolution change and end, in that
 * order. Inside an accepted meeting call, the same messages must instead switch the conference to
 * miracasting, request a rate and forward frame bytes to the self video UDP port, without opening
 * any screen.
 */
package com.selvirel;

import static com.selvirel.CastPeer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.TextureView;
import android.view.View;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** J27: a cast from the USB dongle's client, shown full screen or fed into the meeting as the self video. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * The client address carried by every message; from() puts it, then a NUL, in front of each
     * frame.
     */
    private static final String IP = "192.168.43.20";
    /**
     * Shared with the codec config built in startReceivers; it counts each input the shadow
     * decoder processes.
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
    public void castShowsFullScreenThenCloses() throws Exception {
        List<String> told = new CopyOnWriteArrayList<>();
        // A dynamic proxy records every callback's method name in call order and returns null. The
        // list is copy-on-write, so additions from other threads are safe while the test polls it.
        Selvirel.GetInstance().SetCallBack((SelvirelCbs) Proxy.newProxyInstance(SelvirelCbs.class.getClassLoader(),
                new Class<?>[] {SelvirelCbs.class}, (proxy, m, args) -> {
                    told.add(m.getName());
                    return null;
                }));
        try (CastPeer dongle = new CastPeer(CastPeer.USB_DISPLAY)) {
            // 'c' announces the client and 'z' gives its resolution as "ip width height"; send
            // returns the peer, so the calls chain.
            dongle.send('c', IP).send('z', IP + " 1280 720");
            Intent intent = CastPeer.started();
            assertEquals(CastDisplayActivity.class.getName(), intent.getComponent().getClassName());
            CastDisplayActivity cast = Robolectric.buildActivity(CastDisplayActivity.class, intent).setup().get();
            TextureView view = cast.findViewById(R.id.fragment_videoview_surface);
            // The activity only gets a surface when the system supplies one, so showSurface
            // provides a 1920x1080 texture and calls the view's listener.
            CastPeer.showSurface(view, ConcurrentHashMap.newKeySet());
            // Frames too big for the decoder's ten input buffers are dropped; each buffer takes the next frame.
            for (int i = 0; i < 10; i++) dongle.send('F', CastPeer.from(IP, CastPeer.nal(5, 1100 * 1024)));
            // Next come three 4000-byte frames that fit a buffer: the first has NAL type 7
            // (sequence parameter set) and the rest type 5 (IDR slice). The wait below needs all
            // three decoded.
            for (int i = 0; i < 3; i++) dongle.send('F', CastPeer.from(IP, CastPeer.nal(i == 0 ? 7 : 5, 4000)));

            waitUntil(() -> decoded.get() >= 3);
            // A non-identity transform shows that the activity has set the view's transform for
            // the 1280x720 stream.
            waitUntil(() -> !view.getTransform(null).isIdentity());
            assertNotEquals(0, cast.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
            dongle.send('h', IP);
            waitUntil(cast::isFinishing);
            // Exact list equality checks the order and also that no other callback fired.
            waitUntil(() -> told.equals(List.of("onCastStart", "onVideoResolutionChanged", "onCastEnd")));
        }
    }

    @Test
    public void castInMeetingFeedsSelfVideo() throws Exception {
        LinphoneCore lc = LinphoneManager.getLc();
        lc.addProxyConfig(new LinphoneProxyConfig("room", "127.0.0.1"));
        waitUntil(() -> SipNetwork.invite("room", "meeting"));
        LinphoneCall call = lc.getCalls()[0];
        lc.acceptCallWithParams(call, lc.createCallParams(call));
        // The test listens for self video on loopback port 39876; each receive throws if nothing
        // arrives within 5 s.
        try (DatagramSocket selfVideo = new DatagramSocket(39876, InetAddress.getLoopbackAddress());
             CastPeer dongle = new CastPeer(CastPeer.USB_DISPLAY)) {
            selfVideo.setSoTimeout(5000);
            dongle.send('c', IP).send('z', IP + " 1920 1080");
            waitUntil(() -> ConferenceManager.ins().isMiracasting());
            // The app must answer the cast with a RATE request for this client; the whole line,
            // values included, is compared.
            assertEquals("RATE " + IP + " 10 0", dongle.await("RATE", 5000));
            dongle.send('F', CastPeer.from(IP, CastPeer.nal(5, 60000)));
            DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
            selfVideo.receive(p);
            // The 60000-byte frame arrives split into datagrams of 50000 and then 10000 bytes.
            assertEquals(50000, p.getLength());
            selfVideo.receive(p);
            assertEquals(10000, p.getLength());

            // A KEY request for the client must reach the dongle connection before the cast is
            // ended.
            waitUntil(() -> dongle.lines.contains("KEY " + IP));
            dongle.send('h', IP);
            waitUntil(() -> !ConferenceManager.ins().isMiracasting());
            // No started activity confirms that the meeting cast never opened the full-screen
            // display.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }
}
