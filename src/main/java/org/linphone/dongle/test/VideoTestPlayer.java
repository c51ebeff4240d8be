/*
 * Decodes H.264 received by a ServerThread and renders it to a Surface, with MediaCodec in
 * asynchronous mode. start() launches a looper thread, creates the decoder and starts the server;
 * codec callbacks only post messages, and the looper thread does all buffer work under mLock,
 * filling each free input buffer with the latest received chunk and releasing each output buffer
 * to the Surface. Codec errors reinitialize the decoder after a delay, a 500 ms message drives
 * rate logging, and stop() tears down the thread, codec and Surface.
 */
package org.linphone.dongle.test;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import org.linphone.dongle.manager.ScreenPushController;

public class VideoTestPlayer {
    private static final String TAG = "VideoPlayer";

    /**
     * The same string picks the decoder and builds the input format.
     */
    private final String MIME_TYPE = "video/avc";
    private Surface mSurface;
    private MediaCodec mCodec = null;
    private boolean isStarted = false;
    private MediaCodecHandlerThread mediaCodecHandlerThread = null;
    /**
     * Monitor shared by initDecoder, uninitDecoder and the looper thread's handler, so codec
     * setup, teardown and buffer handling never overlap.
     */
    private byte[] mLock = new byte[0];
    public int isNeedKeyFrame = 1;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private float mAspectRatio = 0f;
    /**
     * Counters reset each logging period; the timestamp below is held in whole seconds.
     */
    private long StatisticsFramesInput = 0;
    private long StatisticsFramesRendered = 0;
    private long lastStatisticsTimestampUs = 0;

    private static final int VIDEO_BUFFER_SIZE = 6220800;
    /**
     * Staging copy of the latest chunk, the same size as the server's receive buffer, so
     * getVideoFrame can copy a full read.
     */
    private byte[] mVideoscr = new byte[VIDEO_BUFFER_SIZE];

    private ServerThread mServerThread;

    /**
     * Message codes for the looper thread's handler; they only need to be distinct.
     */
    private final class CodecMsg {
        static final int DEAL_ON_ERROR = 5;
        static final int DEAL_STATISTICS = 6;

        static final int DEAL_AVAILABLE_INPUT = 5003;
        static final int DEAL_AVAILABLE_OUTPUT = 5004;
    }

    public VideoTestPlayer() {
        mediaCodecHandlerThread = new MediaCodecHandlerThread();
    }

    /**
     * Must be called before start(); width and height are only reported back by the getters,
     * because the decoder format is fixed at 1920x1080.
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
     * A Thread cannot be started twice, so this runs once per instance.
     */
    public void start() {
        mediaCodecHandlerThread.setName("VRenderer_inno");
        mediaCodecHandlerThread.setPriority(Thread.NORM_PRIORITY + 2);
        mediaCodecHandlerThread.start();
        // The looper thread may not have built its handler yet, so errors raised here can only be
        // logged; the looper thread posts dealStatistics itself for the same reason.
        initDecoder();
        dealStatistics();
        mServerThread = new ServerThread();
        mServerThread.start();
        ScreenPushController.ins().show();
    }

    /**
     * Hides the push UI first, then releases the thread, codec and Surface; afterwards
     * mediaCodecHandlerThread and mVideoscr are null.
     */
    public void stop() {
        ScreenPushController.ins().hide();
        uninitDecoder();
    }

    private void initDecoder() {
        Log.d(TAG, "initDecoder: video_id=");

        // Releases any codec left from an earlier init, which is the case when DEAL_ON_ERROR calls
        // this method.
        if (mCodec != null) {
            mCodec.release();
            mCodec = null;
        }

        synchronized (mLock) {
            Log.d(TAG, "initDecoder entry: video_id=");

            try {
                mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            } catch (IOException e) {
                Log.e(TAG, "createDecoderByType: video_id= failed:"
                        + e.toString());
                dealCodecInitError();
                return;
            }

            // The callback has to be set before configure() for MediaCodec to run asynchronously;
            // from then on buffers arrive only through MediaCodecCallback.
            mCodec.setCallback(new MediaCodecCallback());

            try {
                MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, 1920, 1080);
                mCodec.configure(format, mSurface, null, 0);
                mCodec.start();
                // Opens the gate checked by DEAL_AVAILABLE_INPUT; until then, input messages
                // return without queueing.
                isStarted = true;
                // 这里要检查下configure start的时候是否抛出异常，如果抛出了，要删掉
            } catch (Exception e) {
                isStarted = false;
                Log.e(TAG, "configure: video_id= failed: "
                        + e.toString());

                // A codec that failed configure or start is released, so the retry starts from
                // scratch; dealCodecInitError then schedules that retry.
                if (mCodec != null) {
                    mCodec.release();
                    mCodec = null;
                }
                dealCodecInitError();
            }

        }
    }

    /**
     * Clears isStarted first so queued input messages return early, then ends the looper thread
     * (which also stops the server), waits for it and releases the codec and the Surface.
     */
    private void uninitDecoder() {
        synchronized (mLock) {
            isStarted = false;
            if (null != mediaCodecHandlerThread) {
                mediaCodecHandlerThread.stopLoop();
            }
            if (null != mediaCodecHandlerThread) {
                mediaCodecHandlerThread.interrupt();
            }
            if (null != mediaCodecHandlerThread) {
                try {
                    // The wait is capped at 15 ms, so the looper thread may still be running when
                    // this returns.
                    mediaCodecHandlerThread.join(15);
                } catch (InterruptedException e) {
                    Log.e(TAG, "stopLoop: video_id= fail:"
                            + e.toString());
                }
            }
            mediaCodecHandlerThread = null;

            if (null != mCodec) {
                mCodec.release();
            }
            mCodec = null;
            if (null != mSurface) {
                mSurface.release();
            }
            mVideoscr = null;
        }
    }

    /**
     * Schedules one reinit 500 ms later on the looper thread; nothing more is queued if a reinit
     * is already pending or the handler does not exist yet.
     */
    private void dealCodecInitError() {
        if (mediaCodecHandlerThread == null) {
            return;
        }

        if (mediaCodecHandlerThread.mHandler != null) {
            if (mediaCodecHandlerThread.mHandler.hasMessages(CodecMsg.DEAL_ON_ERROR)) {
                return;
            }
            Message msg = new Message();
            msg.what = CodecMsg.DEAL_ON_ERROR;
            mediaCodecHandlerThread.mHandler.sendMessageDelayed(msg, 500);
        } else {
            Log.e(TAG, "mediaCodecHandlerThread.mHandler is null,");
        }
    }

    /**
     * Keeps one DEAL_STATISTICS pending, 500 ms ahead; the handler calls this again after each
     * tick, which makes the tick periodic.
     */
    private void dealStatistics() {
        if (mediaCodecHandlerThread == null) {
            return;
        }
        if (mediaCodecHandlerThread.mHandler != null) {
            if (mediaCodecHandlerThread.mHandler.hasMessages(CodecMsg.DEAL_STATISTICS)) {
                return;
            }
            Message msg = new Message();
            msg.what = CodecMsg.DEAL_STATISTICS;
            mediaCodecHandlerThread.mHandler.sendMessageDelayed(msg, 500);
        }
    }

    /**
     * Re-posts the same input buffer index after delay ms; the codec keeps that buffer with the
     * app until it is queued.
     */
    private void dealRetryInput(MediaCodec codec, int index, long delay) {
        if (mediaCodecHandlerThread == null) {
            return;
        }
        if (mediaCodecHandlerThread.mHandler != null) {
            Message msg = new Message();
            msg.what = CodecMsg.DEAL_AVAILABLE_INPUT;
            msg.arg1 = index;
            msg.obj = codec;
            mediaCodecHandlerThread.mHandler.sendMessageDelayed(msg, delay);
        }
    }

    private void dealRetryInput(MediaCodec codec, int index) {
        dealRetryInput(codec, index, 5);
    }

    class MediaCodecHandlerThread extends Thread {
        public Handler mHandler = null;

        private Looper mLooper = null;

        /**
         * Also stops mServerThread, so start() must have created it first.
         */
        public void stopLoop() {
            mLooper.quit();
            mServerThread.stopLoop();
        }

        @Override
        public void run() {
            Looper.prepare();
            mLooper = Looper.myLooper();
            mHandler = new Handler(mLooper) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Same monitor as initDecoder and uninitDecoder, so no codec call here
                    // overlaps setup or teardown.
                    synchronized (mLock) {
                        switch (msg.what) {
                            case CodecMsg.DEAL_AVAILABLE_INPUT:
                                // After stop or a failed init the message is dropped, and its
                                // input buffer index is not retried.
                                if (!isStarted) {
                                    return;
                                }
                                MediaCodec codec = (MediaCodec) msg.obj;
                                int index = msg.arg1;
                                // Takes the latest chunk once; if nothing new has arrived since
                                // the last call, size is 0 and the buffer is retried 5 ms later.
                                int size = mServerThread.getVideoFrame(mVideoscr);

                                if (size > 0) {
                                    try {
                                        ByteBuffer inputBuffer = codec.getInputBuffer(index);
                                        if (null != inputBuffer) {
                                            // put throws BufferOverflowException without copying
                                            // when size exceeds the buffer's remaining space.
                                            inputBuffer.put(mVideoscr, 0, size);
                                            // Queues position() bytes, which equals size after the
                                            // put, with presentation time 0 and no flags.
                                            codec.queueInputBuffer(index, 0, inputBuffer.position(), 0, 0);
                                            StatisticsFramesInput++;
                                        }
                                    } catch (BufferOverflowException e) {
                                        // the frame is dropped; the buffer waits for the next one
                                        dealRetryInput(codec, index);
                                    } catch (Exception e) {
                                        // the frame is dropped
                                    }
                                } else {
                                    // no data yet, try again shortly
                                    dealRetryInput(codec, index);
                                }
                                break;
                            case CodecMsg.DEAL_AVAILABLE_OUTPUT:
                                codec = (MediaCodec) msg.obj;
                                index = msg.arg1;
                                size = msg.arg2;

                                try {
                                    // arg2 carries info.size; a non-empty buffer is rendered to
                                    // the Surface, and an empty one is released without rendering.
                                    if (size > 0) {
                                        codec.releaseOutputBuffer(index, true);
                                        StatisticsFramesRendered++;
                                    } else {
                                        codec.releaseOutputBuffer(index, false);
                                    }
                                } catch (Exception e) {
                                    // the buffer is left as it is
                                }
                                break;
                            // Rebuilds the decoder on the same Surface; mLock is reentrant, so
                            // initDecoder's own synchronized block does not block here.
                            case CodecMsg.DEAL_ON_ERROR: {
                                initDecoder();
                                break;
                            }
                            case CodecMsg.DEAL_STATISTICS:
                                if (lastStatisticsTimestampUs == 0) {
                                    lastStatisticsTimestampUs = System.currentTimeMillis() / 1000;
                                } else {
                                    // Difference in whole seconds: for example, 180 frames queued
                                    // over 6 s logs inputRate 30.0; the counters reset only once 5
                                    // s have passed.
                                    float between = System.currentTimeMillis() / 1000 - lastStatisticsTimestampUs;
                                    if (between >= 5) {
                                        Log.d(TAG, ", inputRate:" + StatisticsFramesInput / between +
                                                " renderRate:" + StatisticsFramesRendered / between);
                                        lastStatisticsTimestampUs = System.currentTimeMillis() / 1000;
                                        StatisticsFramesInput = 0;
                                        StatisticsFramesRendered = 0;
                                    }
                                }
                                // Posts the next tick; dealStatistics skips it if one is already
                                // pending.
                                dealStatistics();
                                break;
                        }
                    }
                }
            };
            // start() may run before mHandler exists; post the statistics message here too
            dealStatistics();
            Looper.loop();
        }
    }

    /**
     * Forwards codec events to the looper thread as messages, so buffers are touched only there
     * and under mLock.
     */
    private class MediaCodecCallback extends MediaCodec.Callback {

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // Events that arrive after uninitDecoder, or before the looper's handler exists, are
            // dropped.
            if (mediaCodecHandlerThread == null) {
                return;
            }
            if (mediaCodecHandlerThread.mHandler != null) {
                Message msg = new Message();
                msg.what = CodecMsg.DEAL_AVAILABLE_INPUT;
                msg.arg1 = index;
                msg.obj = codec;
                mediaCodecHandlerThread.mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            if (mediaCodecHandlerThread == null) {
                return;
            }

            Message msg = new Message();
            msg.what = CodecMsg.DEAL_AVAILABLE_OUTPUT;
            msg.arg1 = index;
            msg.arg2 = info.size;
            msg.obj = codec;
            if (mediaCodecHandlerThread.mHandler != null) {
                mediaCodecHandlerThread.mHandler.sendMessage(msg);
            }

            // Only logged, and only when end-of-stream is the sole flag; the message above still
            // releases the buffer.
            if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                Log.e(TAG, " info=" + info.flags);
            }
        }

        /**
         * Any codec error leads to a delayed reinit of the decoder rather than a stop.
         */
        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            dealCodecInitError();
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.d(TAG, "onOutputFormatChanged: " + format);
        }

    }

}
