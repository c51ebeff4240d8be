/*
 * Plays the screen-push audio stream through an AudioTrack. prepare() must come first: it builds a
 * 44.1 kHz stereo 16-bit streaming track and marks the player ready. play() then starts
 * PlayAudioThread, which copies frames from ScreenPushNative.GetAudioFrame into the track until
 * the volatile exit flag is raised. release() stops and joins that thread before it stops and
 * frees the track, and it returns the player to the unprepared state.
 */
package org.linphone.dongle.eshow;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.peldazo.wirelessdisplay.ScreenPushNative;

public class AudioPlayer {
    private static final String TAG = "AudioPlayer";
    private boolean mBReady = false;
    private PlayAudioThread mPlayAudioThread;
    /**
     * The state is 0 after release, 1 once prepared or stopped, and 2 while playing.
     */
    private int mPlayState = 0;
    private int mPrimePlaySize = 0;

    private volatile boolean mThreadExitFlag = false;
    private AudioTrack mAudioTrack;

    /**
     * Each read takes at most 1920 bytes. At 44100 Hz with 2 channels of 2 bytes each (176400
     * bytes per second), that is about 10.9 ms of audio.
     */
    private byte mData[] = new byte[640 * 3];

    private void createAudioTrack() throws Exception {
        if (this.mAudioTrack == null) {
            int sampleRate = 44100;

            // A buffer eight times the minimum lets the track hold more queued audio before
            // write() blocks. For example, a minimum of 14144 bytes gives a 113152-byte buffer.
            int bufferSize = AudioTrack.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT
            )*8;
            mPrimePlaySize = bufferSize;

            this.mAudioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                    AudioTrack.MODE_STREAM);


        }
    }

    private void releaseAudioTrack() {
        if (this.mAudioTrack != null) {
            this.mAudioTrack.stop();

            this.mAudioTrack.release();
            this.mAudioTrack = null;
        }
    }

    private void setPlayState(int state) {
        this.mPlayState = state;
    }

    private void startThread() {
        // A second play() while the thread runs starts nothing new, so each player has at most one
        // PlayAudioThread.
        if (this.mPlayAudioThread == null) {
            this.mThreadExitFlag = false;
            this.mPlayAudioThread = new PlayAudioThread();
            this.mPlayAudioThread.setName("AudioPlayer");
            this.mPlayAudioThread.start();
        }
    }

    private void stopThread() {
        if (this.mPlayAudioThread != null) {
            // Raises the exit flag and waits for the loop to end, so the track is not released
            // under it and a following play() does not reset the flag before it is seen.
            this.mThreadExitFlag = true;
            try {
                this.mPlayAudioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.mPlayAudioThread = null;
        }
    }

    public boolean play() {
        // play() before a successful prepare() returns false. If createAudioTrack threw, mBReady
        // stays false and every later play() fails.
        if (!this.mBReady) {
            return false;
        }
        setPlayState(2);
        startThread();
        return true;
    }

    public boolean prepare() {
        if (this.mBReady) {
            return true;
        }

        try {
            createAudioTrack();
            this.mBReady = true;
            setPlayState(1);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean release() {

        stop();

        releaseAudioTrack();

        this.mBReady = false;
        setPlayState(0);

        return true;
    }

    private boolean stop() {
        if (!this.mBReady) {
            return false;
        }
        setPlayState(1);

        this.stopThread();

        return true;
    }

    class PlayAudioThread extends Thread {
        @Override
        public void run() {
            Log.w(TAG, " PlayAudioThread run...");

            // The track must be playing before written data is heard. In stream mode, write()
            // blocks when the buffer is full, which paces this loop to the playback rate, and the
            // 3 ms sleep avoids spinning when no frame is ready.
            AudioPlayer.this.mAudioTrack.play();

            while (!AudioPlayer.this.mThreadExitFlag) {
                int data_size = ScreenPushNative.GetAudioFrame( mData);
                if (data_size > 0){
                    AudioPlayer.this.mAudioTrack.write( mData, 0 , data_size);
                } else{

                    try {
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
