package com.selvirel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Test peer playing a cast sender (or the USB dongle) against the native stand-ins over loopback. */
public class CastPeer implements AutoCloseable {
    /** The stand-ins' default ports: screen_push.port and usbdisplay.port. */
    public static final int SCREEN_PUSH = 9999, USB_DISPLAY = 9998;
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final Socket socket;
    private final DataOutputStream out;

    public CastPeer(int port) throws IOException, InterruptedException {
        socket = connect(port);
        out = new DataOutputStream(socket.getOutputStream());
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public static Socket connect(int port) throws IOException, InterruptedException {
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    public CastPeer send(char type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
        return this;
    }

    public CastPeer send(char type, String text) throws IOException {
        return send(type, text.getBytes(StandardCharsets.UTF_8));
    }

    /** An H.264 access unit: start code, a NAL header of the given type, then filler. */
    /** The engine and the app's cast receivers up, with an H.264 decoder that counts what it decodes. */
    public static void startReceivers(AtomicInteger decoded) {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            decoded.incrementAndGet();
            out.put(in);
        }));
        LinphonePreferences.instance().setContext(RuntimeEnvironment.getApplication());
        LinphoneManager.createAndStart(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(LinphoneActivity.class).setup();
    }

    public static byte[] nal(int type, int size) {
        byte[] b = new byte[size];
        b[3] = 1;
        b[4] = (byte) (0x60 | type);
        return b;
    }

    /** A USB dongle client's frame message: its ip, a NUL, then the bytes. */
    public static byte[] from(String ip, byte[] data) {
        byte[] b = new byte[ip.length() + 1 + data.length];
        System.arraycopy(ip.getBytes(StandardCharsets.US_ASCII), 0, b, 0, ip.length());
        System.arraycopy(data, 0, b, ip.length() + 1, data.length);
        return b;
    }

    /** Runs the main looper (100 ms of its clock per round) until ok holds, for at most about 10 s. */
    public static void waitUntil(BooleanSupplier ok) throws InterruptedException {
        boolean done = ok.getAsBoolean();
        for (int i = 0; i < 100 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            done = ok.getAsBoolean();
        }
        assertTrue(done);
    }

    /** Gives view a 1920x1080 surface as the system would; the surface adds itself to released when released. */
    public static SurfaceTexture showSurface(TextureView view, Set<SurfaceTexture> released) {
        view.setSurfaceTexture(new SurfaceTexture(0) {
            @Override
            public void release() {
                released.add(this);
                super.release();
            }
        });
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 1920, 1080);
        return view.getSurfaceTexture();
    }

    /** The next activity the app starts, waiting for it. */
    public static Intent started() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next request line starting with prefix, or null after the timeout. */
    public String await(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
            String l = lines.poll(left, TimeUnit.MILLISECONDS);
            if (l != null && l.startsWith(prefix)) return l;
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
