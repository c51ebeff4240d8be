/*
 * Pulls H.264 frames from the Selvirel singleton and decodes them onto a Surface with an
 * asynchronous MediaCodec. It can also forward each raw frame over UDP to a loopback port. Codec
 * callbacks only post messages to a dedicated Looper thread. That thread, under m_lock, reads a
 * frame into the shared m_videoBuf, copies it into a codec input buffer and releases output
 * buffers for rendering. StartDecoder and StopDecoder take the same lock, so buffer handling never
 * overlaps creating or releasing the decoder. When forwarding is on and no decoder is running, a
 * separate polling thread reads and sends the frames instead.
 */
package com.selvirel;

import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Decodes H.264 frames pulled from Selvirel onto a Surface and can also forward the raw frames as
 * UDP datagrams to a port on the loopback address.
 */
public class VideoPlay {

    private static final String TAG = "VideoPlay::@@@@@";

    private final String  MIME_TYPE      = "video/avc";
    /**
     * Size of the shared frame buffer handed to GetVideoFrame; a frame must fit in it.
     */
    private final int     VIDEO_BUF_SIZE = 5921280;
    private final int     AUDIO_BUF_SIZE = 1920;
    private Selvirel m_selvirel = null;
    private MediaCodec m_decoder = null;
    private boolean    m_decoderStarted = false;
    private boolean    m_decoderIniting = false;
    private Surface    m_surface = null;
    private int        m_screenWidth = 0;
    private int        m_screenHeight = 0;
    /**
     * Zero-length array used only as a monitor. It guards the decoder reference and its started
     * flag between the caller thread and the decoder handler thread.
     */
    private  byte[]    m_lock = new byte[0];
    private  MediaCodecCallback m_decoderCbs = null;
    private  int       m_crrntInputBufIndex = -1;
    private  MediaCodecHandlerThread m_decoderThread = null;
    private  boolean   m_isVideoPlay = false;
    /**
     * Read by both the decoder handler and the forwarding thread without the lock; it only
     * switches forwarding on and off.
     */
    private  boolean   m_shoudTf  = false;
    private  boolean   m_tfThreadStart = false;
    private  int       m_remotePort = 39876;
    private DatagramSocket m_tfSocket = null;
    private InetAddress    m_remoteIp = null;
    private  tfThread      m_tfThread  = null;
    /**
     * Single frame buffer shared by the decoder handler and the forwarding thread; needTf keeps
     * the forwarding thread off it while the decoder is started.
     */
    private  byte[]    m_videoBuf = new byte[VIDEO_BUF_SIZE];

    /**
     * Starts the decoder handler thread at once, so its Handler exists before any decoder is
     * created. It then resolves the loopback address and binds the forwarding socket.
     */
    public VideoPlay(){
        m_selvirel = Selvirel.GetInstance();
        m_decoderCbs = new MediaCodecCallback();

        m_decoderThread = new MediaCodecHandlerThread();
        m_decoderThread.setName("videoPlayDecoder");
        m_decoderThread.setPriority(Thread.NORM_PRIORITY + 2);
        m_decoderThread.start();

        try {
            m_remoteIp = InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {
            Log.e(TAG, "VideoPlay: get addr failed: " + e.toString() );
        }

        createLocalSocket();
    }

    /**
     * Must be called with a non-null surface before StartDecoder, which returns early without one.
     */
    public void Config(Surface surface, int width, int height){
        m_surface = surface;
        m_screenWidth = width;
        m_screenHeight = height;
    }

    public void SetVideoToPaly(boolean toPlay) {
        m_isVideoPlay = toPlay;
    }

    /**
     * Returns without action when there is no surface, playback is off, a decoder already exists
     * or another init is running.
     */
    public void StartDecoder(){
        if (m_surface == null) return;
        if (! m_isVideoPlay) return;
        if (m_decoder != null) {
            return;
        }

        if (m_decoderIniting) return;

        synchronized(m_lock) {
            MediaFormat videoFormat = null;
            m_decoderIniting = true;
            Log.i(TAG, "start decoder init!");

            try {
                m_decoder = MediaCodec.createDecoderByType(MIME_TYPE);
            }
            catch (IOException e) {
                Log.e(TAG, "createDecoderByType: failed: " + e.toString() );
                m_decoderIniting = false;
                return;
            }
            // Setting the callback before configure puts the codec into asynchronous mode, so
            // input and output buffers arrive through MediaCodecCallback instead of being polled.
            m_decoder.setCallback(m_decoderCbs);

            try {
                // The format always declares 1920x1080, whatever width and height Config received;
                // decoded output goes to m_surface.
                videoFormat = MediaFormat.createVideoFormat(MIME_TYPE, 1920, 1080);
                m_decoder.configure(videoFormat, m_surface, null, 0);

                m_decoder.start();

                m_decoderStarted = true;
                Log.i(TAG, "start decoder finish!");
            }
            catch(Exception e){
                Log.e(TAG, "createVideoFormat: failed: " + e.toString() );
            }
            // Cleared on both the success and failure paths, so a later call is not blocked.
            m_decoderIniting = false;
        }
    }

    public void StopDecoder(){
        synchronized(m_lock) {

            // Cleared first, under the lock, so any input or output message already queued on the
            // handler returns early instead of touching a released codec.
            m_decoderStarted = false;

            if (m_decoder != null) {
                m_decoder.release();
                m_decoder = null;
            }
        }
    }

    public void SetTfToSdk(boolean shouldTf){
        m_shoudTf = shouldTf;

        if (m_shoudTf && !m_tfThreadStart){
            m_tfThread = new tfThread();
            m_tfThread.setName("videoTfThread");
            m_tfThreadStart = true;
            m_tfThread.start();
        }
    }

    public void SetTfPort(int port){
        m_remotePort = port;
    }

    /**
     * Looper thread that serialises all codec buffer work; the callbacks only post messages here.
     */
    private class MediaCodecHandlerThread extends Thread {

        public Handler mm_handler = null;
        private Looper mm_looper = null;

        /**
         * Ends the loop; mm_looper is set only once run has started, so the thread must be running
         * before this is called.
         */
        public void stopLoop(){
            mm_looper.quit();
        }
        @Override public void run() {
            Looper.prepare();

            mm_looper = Looper.myLooper();

            // The Handler is created inside run, so mm_handler is null until this line and
            // callbacks that arrive earlier are dropped.
            mm_handler = new Handler(mm_looper) {
                @Override public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    synchronized (m_lock) {
                        MediaCodec codec = null;
                        int size = 0;
                        boolean write = false;

                        switch (msg.what) {
                            case CodecMsg.DEAL_AVAILABLE_INPUT:
                                // Returning here drops this input buffer index, so a stopped or
                                // released decoder gets no more frames from it.
                                if (! m_decoderStarted || m_decoder == null) return;

                                codec = (MediaCodec) msg.obj;

                                // arg1 carries the codec's input buffer index, which is either
                                // queued now or re-posted for a later try.
                                int crrntInputBufIndex = msg.arg1;

                                // Returns the frame length written into m_videoBuf, or 0 or less
                                // when no frame is ready.
                                size = m_selvirel.GetVideoFrame(m_videoBuf);
                                if (size > 0) {
                                    if (m_shoudTf)  // forward the raw frame to the remote side as well
                                        sendVideoFrameToRemote(m_tfSocket, m_videoBuf, size,
                                                               m_remoteIp, m_remotePort);

                                    try {
                                        ByteBuffer tmpBuf = codec.getInputBuffer(crrntInputBufIndex);
                                        if (tmpBuf != null) {
                                            tmpBuf.put(m_videoBuf, 0, size);
                                            // Queues the bytes just written, with presentation
                                            // time 0 and no flags. getInputBuffer returns a
                                            // cleared buffer, so the position after put equals
                                            // size.
                                            codec.queueInputBuffer(crrntInputBufIndex, 0, tmpBuf.position(), 0, 0);
                                        }
                                    }
                                    catch (Exception e) {
                                        // A frame too big for the buffer, or a failed queue, is
                                        // dropped and the buffer takes the next frame.
                                        if (codec == m_decoder) dealRetryInput(codec, crrntInputBufIndex, 5);
                                    }
                                }
                                else {
                                    // no frame yet, retry this input buffer a bit later
                                    dealRetryInput(codec, crrntInputBufIndex, 5);
                                }
                                break;
                            case CodecMsg.DEAL_AVAILABLE_OUTPUT:
                                if (! m_decoderStarted || m_decoder == null) return;

                                write = false;

                                codec = (MediaCodec) msg.obj;

                                int index = msg.arg1;
                                int size2 = msg.arg2;
                                // Output buffers of size 0 are released without rendering; those
                                // with data are rendered to the surface.
                                if (size2 > 0) write = true;

                                try {
                                    // Releasing hands the buffer back to the codec; any exception
                                    // here is swallowed.
                                    codec.releaseOutputBuffer(index, write);
                                }
                                catch (Exception e) {}

                                break;
                            default:
                                break;
                        }
                    }
                }
            };

            Looper.loop();
        }
    }

    /**
     * Runs on the codec's callback thread and forwards buffer events to the handler thread. Events
     * from any codec other than the current m_decoder are ignored.
     */
    private class MediaCodecCallback extends MediaCodec.Callback {
        @Override public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        }

        @Override public void onInputBufferAvailable(MediaCodec codec, int index) {
            if (m_decoderThread == null) return;
            if (codec != m_decoder) return;

            if(m_decoderThread.mm_handler != null) {
                Message msg = new Message();
                msg.what = CodecMsg.DEAL_AVAILABLE_INPUT;
                msg.arg1 = index;
                msg.obj = codec;
                m_decoderThread.mm_handler.sendMessage(msg);
            }
        }

        @Override public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            if (m_decoderThread == null) return;
            if (codec != m_decoder) return;

            Message msg = new Message();
            msg.what = CodecMsg.DEAL_AVAILABLE_OUTPUT;
            msg.arg1 = index;
            // arg2 carries the output size, which decides whether the buffer is rendered.
            msg.arg2 = info.size;
            msg.obj = codec;
            if(m_decoderThread.mm_handler != null)
                m_decoderThread.mm_handler.sendMessage(msg);

            // Only a flags value exactly equal to end-of-stream is logged; nothing else reacts to
            // it.
            if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                Log.e(TAG, " info=" + info.flags);
            }
        }

        @Override public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        }
    }

    /**
     * Message codes for the handler; only DEAL_AVAILABLE_INPUT and DEAL_AVAILABLE_OUTPUT are
     * handled.
     */
    private final class CodecMsg{
        static final int DEAL_AVAILABLE_INPUT  = 5003;
        static final int DEAL_AVAILABLE_OUTPUT = 5004;
        static final int DEAL_ON_ERROR         = 5;
        static final int DEAL_STATISTICS       = 6;
    }

    /**
     * Re-posts the same input buffer index after delay milliseconds, so the buffer keeps polling
     * until a frame arrives. With the 5 ms used above, that is about 200 tries per second while
     * the source is idle.
     */
    private void dealRetryInput(MediaCodec codec, int crrntInputBufIndex, long delay)
    {
        if (m_decoderThread == null) return;

        if(m_decoderThread.mm_handler != null) {
            Message msg = new Message();
            msg.what = CodecMsg.DEAL_AVAILABLE_INPUT;
            msg.arg1 = crrntInputBufIndex;
            msg.obj = codec;
            m_decoderThread.mm_handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Splits one frame into datagrams of at most 50000 bytes, sent in order with no header. A
     * 120000-byte frame goes out as 50000, 50000 and 20000 bytes. A failed send is logged and the
     * remaining pieces are still sent.
     */
    private void sendVideoFrameToRemote(DatagramSocket socket, byte[] buf, int bufLen, InetAddress remoteIp, int port)  {
        if (socket == null) return;

        int dataIndex = 0;
        // One scratch array is reused for every piece of the frame; each packet covers only its
        // first crrntSize bytes.
        byte[] tmpBuf = new byte[50000];
        int crrntSize = 0;

        while(dataIndex < bufLen) {
            crrntSize = bufLen - dataIndex;
            if (crrntSize > 50000) crrntSize = 50000;
            System.arraycopy(buf, dataIndex, tmpBuf, 0,     crrntSize);

            dataIndex += crrntSize;

            DatagramPacket pkt = new DatagramPacket(tmpBuf, crrntSize, remoteIp, port);

            try {
                socket.send(pkt);
            }
            catch (IOException e){
                Log.e(TAG, "sendVideoFrameToRemote: send failed!: " + e.toString() );
            }
        }
    }

    /**
     * The forwarding thread sends only while forwarding is on and no decoder is started. During
     * decoding, the input handler forwards instead, so each frame is read once.
     */
    private boolean needTf(){
        if (! m_shoudTf) return false;
        if (m_decoderStarted) return false;

        return true;
    }
    /**
     * Polls for frames while m_tfThreadStart is true. It sleeps 3 ms when no frame is ready and 20
     * ms while forwarding is not needed.
     */
    private class tfThread extends Thread{
        tfThread()      {  }

        @Override public void run() {
            while(m_tfThreadStart){
                if (needTf()){
                    int size = m_selvirel.GetVideoFrame(m_videoBuf);
                    if (size > 0) {
                        sendVideoFrameToRemote(m_tfSocket, m_videoBuf, size, m_remoteIp, m_remotePort);
                    }
                    else
                        tmpSleep(3);
                }
                else
                    tmpSleep(20);
            }
        }
    }

    private void tmpSleep(int ms){
        try{
            Thread.sleep(ms);
        }
        catch(InterruptedException e){
            e.printStackTrace();
        }
    }

    /**
     * Binds the first free local port from 19002 upward in steps of two, trying at most six ports
     * (19002 to 19012). If all fail, m_tfSocket stays null and sendVideoFrameToRemote returns
     * without sending.
     */
    private void createLocalSocket(){
        final int MAX_POST = 6;
        final int START_POST = 19002;

        for(int i = 0; i < MAX_POST; ++i) {
            try {
                int post = START_POST + (i * 2);
                m_tfSocket = new DatagramSocket(post);
                break;
            }
            catch (SocketException e) {
                Log.e(TAG, "createLocalSocket: create socket failed! port = " + (START_POST + (i * 2)) + ", e = " + e.toString() );
                m_tfSocket = null;
            }
        }
    }

    /**
     * Builds a scale matrix around the view centre that fits an orgProportionH:orgProportionL box
     * inside width by height. For 1080x1920 and 16:9, dh = (int)(1080 * 0.5625) = 607, which is
     * less than 1920, so dw = 1080 and the scale is 1 by 607/1920.
     */
    private Matrix calcTfMatrix(int width, int height, int orgProportionH, int orgProportionL)
    {
        Matrix retMatrix = null;
        int dw = 0;
        int dh = 0;
        int dx = 0;
        int dy = 0;

        double doProportion = (double)orgProportionL / orgProportionH;
        dh = (int)(width * doProportion);
        if (height > dh) {
            dw = width;
        }
        else {
            dw = (int)(height / doProportion);
            dh = height;
        }

        dx = (width) / 2;
        dy = (height) / 2;

        // When the box fills the view exactly, dh is reduced by one. For 1920x1080 and 16:9, dw
        // and dh come out as 1920 and 1080, so the y scale becomes 1079/1080.
        if ((width == dw) && (height == dh)) dh -= 1;

        retMatrix = new Matrix();
        retMatrix.preRotate(0, dx, dy);
        retMatrix.preScale((float)dw / width, (float)dh / height, dx, dy);

        return retMatrix;
    }
}
