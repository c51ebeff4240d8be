package com.selvirel;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test peer playing a cast sender (or the USB dongle) against the native stand-ins over loopback. */
public class CastPeer implements AutoCloseable {
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final Socket socket;
    private final DataOutputStream out;

    public CastPeer(int port) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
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
    public static byte[] nal(int type, int size) {
        byte[] b = new byte[size];
        b[3] = 1;
        b[4] = (byte) (0x60 | type);
        return b;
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
