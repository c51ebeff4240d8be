/*
 * Decodes H.264 ("video/avc") frames for one video channel into a Surface, using MediaCodec in
 * asynchronous mode. The codec callbacks only post messages to a private Looper thread. There,
 * under mLock, the handler fills input buffers from ScreenPushNative.GetVideoFrame, releases
 * output buffers to the Surface, and rebuilds the decoder after errors. The expected order is the
 * constructor, then configure, then start, then stop. start launches the looper thread before
 * creating the decoder and shows the screen-push output. stop releases the codec and Surface,
 * drops the thread, and hides the output.
 */
package org.linphone.dongle.eshow;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.peldazo.wirelessdisplay.ScreenPushNative;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import org.linphone.dongle.manager.ScreenPushController;

public class VideoPlayer {
    private static final String TAG = "VideoPlayer";
    private static final int VIDEO_BUFFER_SIZE = 1920 * 1080 * 3;
    private Surface mSurface;

    private final String MIME_TYPE = "video/avc";
    private MediaCodec mCodec = null;
    /**
     * Gate for input work: DEAL_AVAILABLE_INPUT messages do nothing while false.
     */
    private boolean isStarted = false;

    private MediaCodecHandlerThread mediaCodecHandlerThread = null;
    /**
     * Lock object shared by initDecoder, uninitDecoder and the handler, so the codec and buffers
     * are not swapped or released while a message is using them.
     */
    private byte[] mLock = new byte[0];

    public int isNeedKeyFrame = 1;

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private float mAspectRatio = 0f;
    private int mVideoId;

    /**
     * Counted per queued input and per rendered output; the DEAL_STATISTICS case currently does
     * nothing with them.
     */
    private long StatisticsFramesInput;
    private long StatisticsFramesRendered;
    private long lastStatisticsTimestampUs;

    /**
     * 6,220,800-byte frame buffer filled by GetVideoFrame. It is set to null in uninitDecoder.
     */
    private byte[] mVideoscr;

    public VideoPlayer(int videoid) {
        mVideoId = videoid;
        StatisticsFramesInput = 0;
        StatisticsFramesRendered = 0;
        lastStatisticsTimestampUs = 0;

        mVideoscr = new byte[VIDEO_BUFFER_SIZE];
        mediaCodecHandlerThread = new MediaCodecHandlerThread();
    }

    /**
     * Must be called before start. The given Surface is released by this player in uninitDecoder.
     */
    public void configure(Surface surface, int width, int height) {
        mSurface = surface;
        mVideoWidth = width;
        mVideoHeight = height;
    }


    public float getVideoAspectRatio() {
        return mAspectRatio;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    /**
     * Thread.start may be called only once per thread, so start may run only once per instance; a
     * second call throws IllegalThreadStateException.
     */
    public void start() {
        //java 解码线程******************************************************
        mediaCodecHandlerThread.setName("VRenderer_" + mVideoId);
        // Priority 7, two steps above normal, so decoding is favoured over ordinary threads.
        mediaCodecHandlerThread.setPriority(Thread.NORM_PRIORITY + 2);
        mediaCodecHandlerThread.start();

        initDecoder();
        // Queues a DEAL_STATISTICS message 500 ms later, if the handler already exists.
        dealStatistics();
        ScreenPushController.ins().show();
    }

    public void stop() {
        uninitDecoder();
        ScreenPushController.ins().hide();
    }

    /**
     * Runs from start and again from the DEAL_ON_ERROR message on the handler thread. mLock is
     * reentrant, so the handler, which already holds it, can enter the synchronized block.
     */
    private void initDecoder() {
        Log.d(TAG, "initDecoder: video_id=" + mVideoId);


        if (mCodec != null) {
            //release codec
            mCodec.release();
            mCodec = null;
        }

        //create decoder
        synchronized (mLock) {
            Log.d(TAG, "initDecoder entry: video_id=" + mVideoId);
            try {
                mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            } catch (IOException e) {
                Log.e(TAG, "createDecoderByType: video_id=" + mVideoId + " failed:" + e.toString());
                dealCodecInitError();
                return;
            }

            // In asynchronous mode MediaCodec requires setCallback before configure.
            mCodec.setCallback(new MediaCodecCallback());

            try {
                //try set video param
                MediaFormat mMediaFormat = MediaFormat.createVideoFormat(MIME_TYPE,
                        1920, 1080);


                // Output goes straight to mSurface, with no crypto and flags 0, meaning a decoder.
                mCodec.configure(mMediaFormat, mSurface, null, 0);

                mCodec.start();
                isStarted = true;
            } catch (Exception e) {
                isStarted = false;
                Log.e(TAG, "configure: video_id=" + mVideoId + " failed: " + e.toString());
                if (mCodec != null) {
                    mCodec.release();
                    mCodec = null;
                }

                dealCodecInitError();
            }

        }
    }

    /**
     * isStarted is cleared first so that queued input messages become no-ops. The looper is then
     * quit and the thread waited on for up to 15 ms before the codec, Surface and frame buffer are
     * freed.
     */
    private void uninitDecoder() {
        synchronized (mLock) {
            isStarted = false;

            if (mediaCodecHandlerThread != null) {
                mediaCodecHandlerThread.stopLoop();
            }
            if (mediaCodecHandlerThread != null) {
                mediaCodecHandlerThread.interrupt();
            }
            if (mediaCodecHandlerThread != null) {
                try {
                    // A bounded wait, so stop does not hang if the thread is busy.
                    mediaCodecHandlerThread.join(15);
                } catch (InterruptedException ex) {
                    Log.e(TAG, "stopLoop: video_id=" + mVideoId + " fail:" + ex.toString());
                }
            }

            mediaCodecHandlerThread = null;
            if (mCodec != null)
                mCodec.release();
            mCodec = null;
            if (mSurface != null)
                mSurface.release();
            // Safe for queued input messages because they check isStarted before reading this
            // buffer.
            mVideoscr = null;
        }
    }

    /**
     * Message codes for the handler; DEAL_ON_ERROR and DEAL_STATISTICS are deduplicated with
     * hasMessages.
     */
    private final class CodecMsg {
        static final int DEAL_ON_ERROR = 5;
        static final int DEAL_AVAILABLE_INPUT = 5003;
        static final int DEAL_AVAILABLE_OUTPUT = 5004;
        static final int DEAL_STATISTICS = 6;
    }

    /**
     * At most one reinit is pending at a time, so a burst of codec errors leads to one initDecoder
     * call 500 ms later. If the handler does not exist yet, the error is only logged and no retry
     * is scheduled.
     */
    private void dealCodecInitError() {
        if (mediaCodecHandlerThread == null) {
            return;
        }
        if (mediaCodecHandlerThread.mHandler != null) {
            if (mediaCodecHandlerThread.mHandler.hasMessages(CodecMsg.DEAL_ON_ERROR)) {
                return;
            }
            Message m = new Message();
            m.what = CodecMsg.DEAL_ON_ERROR;
            mediaCodecHandlerThread.mHandler.sendMessageDelayed(m, 500);
        } else {
            Log.e(TAG, "mediaCodecHandlerThread.mHandler is null,video_id=" + mVideoId);
        }
    }

    private void dealStatistics() {
        if (mediaCodecHandlerThread == null) {
            return;
        }
        if (mediaCodecHandlerThread.mHandler != null) {
            if (!mediaCodecHandlerThread.mHandler.hasMessages(CodecMsg.DEAL_STATISTICS)) {
                Message m = new Message();
                m.what = CodecMsg.DEAL_STATISTICS;
                mediaCodecHandlerThread.mHandler.sendMessageDelayed(m, 500);
            }
        }
    }

    /**
     * Re-posts the same input buffer index after delay ms. The codec does not announce an input
     * index again until it has been queued, so without this the buffer would be lost to the
     * decoder.
     */
    private void dealRetryInput(MediaCodec mediacodec, int IndexBuffer, long delay) {

        if (mediaCodecHandlerThread == null) return;
        if (mediaCodecHandlerThread.mHandler != null) {
            Message m = new Message();
            m.what = CodecMsg.DEAL_AVAILABLE_INPUT;
            m.arg1 = IndexBuffer;
            m.obj = mediacodec;
            mediaCodecHandlerThread.mHandler.sendMessageDelayed(m, delay);
        }
    }

    /**
     * Default retry delay of 5 ms, used both when no frame is ready and when a frame overflows the
     * buffer.
     */
    private void dealRetryInput(MediaCodec mediacodec, int IndexBuffer) {
        dealRetryInput(mediacodec, IndexBuffer, 5);
    }

    private class MediaCodecCallback extends MediaCodec.Callback {

        /**
         * Only hands the index and codec to the handler thread; all buffer work happens there
         * under mLock.
         */
        @Override
        public void onInputBufferAvailable(MediaCodec mediacodec, int IndexBuffer) {
            //获取需要解码的数据
            if (mediaCodecHandlerThread == null) return;
            if (mediaCodecHandlerThread.mHandler != null) {
                Message m = new Message();
                m.what = CodecMsg.DEAL_AVAILABLE_INPUT;
                m.arg1 = IndexBuffer;
                m.obj = mediacodec;
                mediaCodecHandlerThread.mHandler.sendMessage(m);
            }
        }


        @Override
        public void onOutputBufferAvailable(MediaCodec mediacodec, int IndexBuffer, MediaCodec.BufferInfo info) {

            if (mediaCodecHandlerThread == null) return;

            Message m = new Message();
            m.what = CodecMsg.DEAL_AVAILABLE_OUTPUT;
            m.arg1 = IndexBuffer;
            // The size decides in the handler whether the buffer is rendered; zero-sized outputs
            // are released without rendering.
            m.arg2 = info.size;
            m.obj = mediacodec;
            if (mediaCodecHandlerThread.mHandler != null)
                mediaCodecHandlerThread.mHandler.sendMessage(m);

            // Compared with ==, so this logs only when end-of-stream is the sole flag set.
            if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                Log.e(TAG, " video_id=" + mVideoId + " info=" + info.flags);
            }


        }


        @Override
        public void onError(MediaCodec mediacodec, MediaCodec.CodecException e) {
            // Every codec error, recoverable or not, leads to a full decoder rebuild through
            // DEAL_ON_ERROR.
            dealCodecInitError();
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediacodec,
                                          MediaFormat format) {
            Log.d(TAG, "onOutputFormatChanged: video_id=" + mVideoId + " " + format);
        }

    }

    class MediaCodecHandlerThread extends Thread {
        public Handler mHandler = null;
        private Looper mLooper = null;

        public void stopLoop() {
            mLooper.quit();
        }

        @Override
        public void run() {
            // mHandler stays null until this thread reaches this point, and callers check for
            // null, so messages posted before then are dropped.
            Looper.prepare();
            mLooper = Looper.myLooper();

            mHandler = new Handler(mLooper) {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Taken for every message, so input and output handling never overlap with
                    // initDecoder or uninitDecoder.
                    synchronized (mLock) {
                        switch (msg.what) {
                            case CodecMsg.DEAL_STATISTICS:
                                break;

                            case CodecMsg.DEAL_AVAILABLE_INPUT:
                                if (!isStarted) {
                                    break;
                                }
                                MediaCodec mediacodec = (MediaCodec) msg.obj;
                                int IndexInput = -1;
                                IndexInput = msg.arg1;

                                int nRetLength = 0;
                                nRetLength = ScreenPushNative.GetVideoFrame(mVideoscr, mVideoId);
                                if (nRetLength > 0) {
                                    try {
                                        ByteBuffer inputBuffer = mediacodec.getInputBuffer(IndexInput);
                                        if (inputBuffer == null) {
                                            break;
                                        }
                                        inputBuffer.put(mVideoscr, 0, nRetLength);
                                        // After the put, position() equals nRetLength, so the
                                        // queued size is the frame length; the presentation time
                                        // and flags are both 0.
                                        mediacodec.queueInputBuffer(IndexInput, 0, inputBuffer.position(), 0, 0);
                                        StatisticsFramesInput += 1;
                                    } catch (BufferOverflowException e) {
                                        // a frame larger than the buffer is dropped; the buffer
                                        // waits for the next frame
                                        dealRetryInput(mediacodec, IndexInput);
                                    } catch (Exception e) {
                                    }
                                } else {
                                    // no frame yet, retry this input buffer shortly
                                    dealRetryInput(mediacodec, IndexInput);
                                }


                                break;

                            case CodecMsg.DEAL_AVAILABLE_OUTPUT:
                                mediacodec = (MediaCodec) msg.obj;
                                int IndexOutputBuffer = msg.arg1;
                                int size = msg.arg2;
                                try {
                                    // Buffers with data are rendered to the Surface; empty ones
                                    // are only returned to the codec.
                                    if (size > 0) {
                                        mediacodec.releaseOutputBuffer(IndexOutputBuffer, true);
                                        StatisticsFramesRendered += 1;
                                    } else //not need rendering
                                    {
                                        mediacodec.releaseOutputBuffer(IndexOutputBuffer, false);
                                    }
                                } catch (Exception e) {
                                }

                                break;

                            case CodecMsg.DEAL_ON_ERROR:
                                // Rebuilds the decoder on this thread; the new codec's callbacks
                                // then post to this same handler.
                                initDecoder();
                                break;
                        }
                    }

                }
            };
            Looper.loop();
        }
    }
}
