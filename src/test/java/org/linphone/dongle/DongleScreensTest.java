/*
 * Robolectric tests that open the dongle receiver and the video push screen by class name, then
 * drive them over sockets with CastPeer. A decoder registered for video/avc before each test
 * counts the buffers it receives, so tests can wait on decoding and check how many times it
 * happened. The receiver tests send CastPeer messages, wait for channel 0 to gain or lose its
 * view, use the debug panel and check cleanup after destroy. The push test connects to port 9999
 * twice across two screen instances and checks the bytes it sent are decoded once and written to
 * in.264.
 */
package org.linphone.dongle;

import static com.selvirel.CastPeer.nal;
import static com.selvirel.CastPeer.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvirel.CastPeer;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.linphone.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** J31: the debug screens started by explicit intent: the multi-channel receiver with its debug panel, and the test video push. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the receiver frees port 9999 on destroy; the test push screen left open does not
public class DongleScreensTest {
    private final AtomicInteger decoded = new AtomicInteger();

    @Before
    public void decoder() {
        // Both buffer sizes are 1 << 20, which is 1 MiB. Each input is copied to the output
        // unchanged and counted.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            decoded.incrementAndGet();
            out.put(in);
        }));
    }

    /** As `am start -n` would: the manifest's entry for that name, created and resumed. */
    private static ActivityController<? extends Activity> start(String name) throws Exception {
        // Resolving through the package manager takes the manifest's entry for the name, and an
        // undeclared name leaves resolveActivity null and fails the test here.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        String declared = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(declared).asSubclass(Activity.class), intent).setup();
    }

    /**
     * CastPeer.showSurface is given this concurrent set, and the first test expects its texture to
     * be in it once the share ends.
     */
    private final Set<SurfaceTexture> released = ConcurrentHashMap.newKeySet();

    private SurfaceTexture showSurface(TextureView view) {
        return CastPeer.showSurface(view, released);
    }

    @Test
    public void dongleShowsASendersVideoWithItsDebugPanel() throws Exception {
        ActivityController<? extends Activity> screen = start("org.linphone.dongle.eshow.DongleActivity");
        Activity dongle = screen.get();
        ViewGroup channel = dongle.findViewById(R.id.video_container0);
        try (CastPeer laptop = new CastPeer(CastPeer.SCREEN_PUSH)) {
            laptop.send('C', "laptop").send('V', "1920 1080");
            // waitUntil polls until the receiver has put one view into channel 0.
            waitUntil(() -> channel.getChildCount() == 1);
            SurfaceTexture texture = showSurface(channel.findViewById(R.id.fragment_videoview_surface));
            // Two frames are sent, and the decode count reaching 2 shows both got through to the
            // decoder.
            laptop.send('F', nal(7, 4000)).send('F', nal(5, 4000));
            waitUntil(() -> decoded.get() >= 2);

            ViewGroup panel = (ViewGroup) dongle.getFragmentManager().findFragmentByTag("DevToolFragment").getView();
            // The panel's last child holds the result text. Every child is read as a TextView, and
            // the one whose text is PFU is clicked.
            TextView result = (TextView) panel.getChildAt(panel.getChildCount() - 1);
            for (int i = 0; i < panel.getChildCount(); i++)
                if (((TextView) panel.getChildAt(i)).getText().equals("PFU")) panel.getChildAt(i).performClick();
            // The click must make PFU reach the sender within 5000, after which the result text
            // reads video_id=0.
            assertEquals("PFU", laptop.await("PFU", 5000));
            assertEquals("video_id=0", result.getText().toString());

            laptop.send('S', "");
            waitUntil(() -> channel.getChildCount() == 0);
            // After the 'S' message the channel empties, and the texture shown for it must have
            // been added to released.
            assertTrue(released.contains(texture));
        }
        screen.pause().stop().destroy();
    }

    @Test
    public void dongleInTheBackgroundTakesAShareAndFreesItsAudio() throws Exception {
        // The screen is paused, stopped and its state saved before any share arrives, so the share
        // lands while it is in the background.
        ActivityController<? extends Activity> screen = start("org.linphone.dongle.eshow.DongleActivity").pause().stop().saveInstanceState(new Bundle());
        ViewGroup channel = screen.get().findViewById(R.id.video_container0);
        View top = screen.get().findViewById(R.id.top_layout);
        try (CastPeer laptop = new CastPeer(CastPeer.SCREEN_PUSH)) {
            laptop.send('C', "laptop").send('V', "1920 1080").send('P', "");
            // A background share still fills channel 0 and hides top_layout.
            waitUntil(() -> channel.getChildCount() == 1 && top.getVisibility() == View.GONE);
            screen.destroy();
        }
        // Once destroy has run, no thread named AudioPlayer may be left.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AudioPlayer")));
    }

    @Test
    public void videoPushPlaysAndRecordsWhatItsServerReceives() throws Exception {
        // External storage is marked mounted so the recording can be written to in.264 there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A first push screen is shown, connected to once on 9999 and fully destroyed, so the
        // second instance binds the port after it.
        ActivityController<? extends Activity> closed = start("org.linphone.dongle.test.VideoPushActivity");
        showSurface(closed.get().findViewById(R.id.fragment_videoview_surface));
        CastPeer.connect(9999).close();
        closed.pause().stop().destroy(); // its server frees the port for the next screen's
        Activity push = start("org.linphone.dongle.test.VideoPushActivity").get();
        showSurface(push.findViewById(R.id.fragment_videoview_surface));
        byte[] frame = nal(5, 4000);
        try (Socket phone = CastPeer.connect(9999)) {
            OutputStream out = phone.getOutputStream();
            out.write(frame);
            out.flush();
            waitUntil(() -> decoded.get() >= 1);
        }
        File recorded = new File(Environment.getExternalStorageDirectory(), "in.264");
        // Waits until the recording holds exactly the frame's length, then compares it byte for
        // byte.
        waitUntil(() -> recorded.length() == frame.length);
        assertArrayEquals(frame, Files.readAllBytes(recorded.toPath()));
        // Five rounds each advance the main looper 100 ms and sleep 20 ms of real time, giving any
        // repeated decode time to happen before the count of 1 is checked.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(1, decoded.get()); // decoded once, not again and again
    }
}
