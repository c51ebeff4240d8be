/*
 * Runs a background thread that takes video frames from the native layer for one channel without
 * showing them, and sends each frame to UDP port 39876 on 127.0.0.1. Each frame goes out as
 * packets of at most 50000 bytes. The thread calls ConferenceManager.startSelfVideoDummy first and
 * stopSelfVideoDummy when its loop ends. While setShow(true) is in effect, the loop does not read
 * frames and only sleeps 5 ms per pass. start_video_dummy_thread stops and joins any running
 * thread before it creates a new one, and stop_video_dummy_thread blocks until the worker has left
 * its loop.
 */
package org.linphone.dongle.eshow;

import android.util.Log;

import com.peldazo.wirelessdisplay.ScreenPushNative;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.linphone.conference.ConferenceManager;

/*
    这个类只用于开启视频，但是不显示视频画面。
*/

public class VideoDummy {
    private String TAG = "VideoDummy";
    private VideoDummyThread mThread = null;
    /**
     * Written by the caller's thread and read by the worker on each pass. Being volatile, the
     * worker sees the change without other locking.
     */
    private volatile boolean ThreadExist = false;
    /**
     * Never reset, so the first-frame log appears only once for each instance, even across
     * restarts.
     */
    private boolean printFlag = false;
    final int ENCODER_RC_CRF = 55;
    final int ENCODER_RC_ABR = 56;
    final int ENCODER_1080 = 5;
    final int ENCODER_720 = 6;
    /**
     * When true, the worker skips GetVideoFrame and only sleeps.
     */
    private boolean isShow = false;

    private int mVideoId;
    private final int mConnId;

    /**
     * 1920 * 1080 * 3 = 6,220,800 bytes. This is the capacity handed to GetVideoFrame, and the
     * buffer is reused for every frame and every restart.
     */
    private static final int VIDEO_BUFFER_SIZE = 1920 * 1080 * 3;
    private byte[] mData;

    public VideoDummy(int videoId, int connId) {
        this.mVideoId = videoId;
        this.mConnId = connId;
        mData = new byte[VIDEO_BUFFER_SIZE];
    }

    public void start_video_dummy_thread() {
        if (mThread != null) {
            stop_video_dummy_thread();
        }
        // stop_video_dummy_thread leaves the flag true. Without this reset the new thread would
        // break out of its loop on its first pass.
        ThreadExist = false;
        mThread = new VideoDummyThread();
        mThread.setName("VideoDummy" + mVideoId);
        mThread.start();
    }

    public int getConnId() {
        return mConnId;
    }

    /*
        设置是否显示video
        @isShow:true 显示，false 不显示
     */
    public void setShow(boolean isShow){
        this.isShow = isShow;
    }

    /**
     * An InterruptedException during join is swallowed and mThread is cleared anyway, so the
     * worker may still be finishing when this returns in that case.
     */
    public void stop_video_dummy_thread() {
        // The loop checks this flag on each pass and exits; the join waits until it has closed its
        // socket.
        ThreadExist = true;
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException ex) {
            }
            mThread = null;
        }
    }

    public void stopSocket() {
    }


    class VideoDummyThread extends Thread {
        DatagramSocket ds = null;

        public VideoDummyThread() {
        }

        @Override
        public void run() {
            int length = 50000;  //每个UDP包的最大长度
            byte[] bytes = new byte[length];

            // Called before the socket exists, so the native side is started even if the socket
            // then fails.
            ConferenceManager.ins().startSelfVideoDummy(mVideoId);

            try {
                // Binds any free local port, so the dummies of several video channels can send at
                // once. If no socket can be made, the loop never runs and the thread goes straight
                // to stopSelfVideoDummy.
                ds = new DatagramSocket();
                // A literal IPv4 address needs no name lookup, so this does not touch DNS.
                InetAddress serverAddress = InetAddress.getByName("127.0.0.1");
                while (true) {
                    if (ThreadExist) {
                        break;
                    }
                    if(!isShow) {
                        // 从jni获取视频数据放在buffer中
                        int nRetLength = 0;
                        // Returns the frame length in bytes; zero or less means no frame is ready
                        // and the else branch sleeps 5 ms.
                        nRetLength = ScreenPushNative.GetVideoFrame(mData, mVideoId);
                        if (nRetLength > 0) {
                            if (!printFlag) {
                                printFlag = true;
                                Log.d(TAG, "got first video frame, size=" + nRetLength);
                            }
                            int pos = 0;
                            if (ds != null) {
                                // Example: a 120000-byte frame is sent as packets of 50000, 50000
                                // and 20000 bytes, with pos going 0, 50000, 100000, 120000.
                                while(pos < nRetLength){
                                    int count = (nRetLength - pos) > length?length: (nRetLength - pos);
                                    System.arraycopy(mData, pos, bytes, 0, count);
                                    pos += count;
                                    // The same bytes array backs every packet, so each chunk is
                                    // copied in just before its own send.
                                    DatagramPacket packet = new DatagramPacket(bytes, count, serverAddress, 39876);
                                    ds.send(packet);
                                }
                            }
                        } else {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // UnsupportedEncodingException is a subclass of IOException, so it must be caught
                // before the general IOException handler below.
                ds.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                try {
                    if (ds != null)
                        ds.close();
                } catch (Exception e2) {
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after the loop ends or after a caught I/O exception.
            ConferenceManager.ins().stopSelfVideoDummy(mVideoId);
        }
    }
}
