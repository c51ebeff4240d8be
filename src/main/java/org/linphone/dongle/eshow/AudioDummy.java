/*
 * Drains audio frames from the native screen-push layer on a worker thread without playing them.
 * AudioDummyThread polls ScreenPushNative.GetAudioFrame into the shared mData buffer and sleeps 3
 * ms whenever no frame is ready. It keeps going until stop_audio_dummy_thread raises ThreadExist.
 */
package org.linphone.dongle.eshow;

import com.peldazo.wirelessdisplay.ScreenPushNative;

import java.io.OutputStream;
import java.net.Socket;

/**
 * 目前应该没启用
 */
public class AudioDummy {
    private String TAG = "AudioDummy";

    private AudioDummyThread mThread = null;
    private boolean ThreadExist = false;
    private boolean printFlag = false;
    private byte mData[] = new byte[640 * 15];

    public void start_audio_dummy_thread()
    {

    }

    public void stop_audio_dummy_thread()
    {
        // ThreadExist is the loop's exit condition. The join waits at most 15 ms, and then the
        // reference is dropped even if the thread is still running.
        ThreadExist = true;
        if(mThread != null){
            try{
                mThread.join(15);
            } catch (InterruptedException e){}
            mThread = null;
        }
    }

    class AudioDummyThread extends Thread {
        private Socket socket;
        OutputStream os = null;
        private byte byteBuffer[] = new byte[640 * 15];

        public AudioDummyThread() {

        }

        @Override
        public void run() {
            while(!ThreadExist) {
                int data_size = ScreenPushNative.GetAudioFrame(mData);
                if(data_size > 0){
                    if(printFlag != true){
                        printFlag = true;
                    }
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
