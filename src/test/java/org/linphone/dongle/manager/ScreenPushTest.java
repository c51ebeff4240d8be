package org.linphone.dongle.manager;

import static com.selvirel.CastPeer.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.selvirel.CastPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.dongle.eshow.AlronorScreenPushActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.concurrent.atomic.AtomicInteger;

/** J30: a wireless screen push opens its full-screen view, plays it, and closes it when the sender stops. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenPushTest {
    private final AtomicInteger decoded = new AtomicInteger();

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            decoded.incrementAndGet();
            out.put(in);
        }));
        LinphonePreferences.instance().setContext(app);
        LinphoneManager.createAndStart(app);
        Robolectric.buildActivity(LinphoneActivity.class).setup();
    }

    @After
    public void stop() {
        LinphoneManager.destroy();
    }

    @Test
    public void pushOpensAndClosesItsScreen() throws Exception {
        try (CastPeer laptop = new CastPeer(CastPeer.SCREEN_PUSH)) {
            laptop.send('C', "laptop").send('V', "1920 1080");
            Intent intent = CastPeer.started();
            assertEquals(AlronorScreenPushActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("OPT 6", laptop.await("OPT", 5000));
            assertEquals("ENC 5 30 30 55 26", laptop.await("ENC", 5000));
            AlronorScreenPushActivity push = Robolectric.buildActivity(AlronorScreenPushActivity.class, intent).setup().get();
            TextureView view = push.findViewById(R.id.fragment_videoview_surface);
            view.setSurfaceTexture(new SurfaceTexture(0));
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 1920, 1080);
            laptop.send('F', CastPeer.nal(7, 4000)).send('F', CastPeer.nal(5, 4000));
            waitUntil(() -> decoded.get() >= 2);

            laptop.send('S', "");
            waitUntil(push::isFinishing);
        }
    }
}
