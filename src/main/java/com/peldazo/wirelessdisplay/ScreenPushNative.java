/*
 * Static bridge to the screen_push native library. MAINInitialize registers one direct ByteBuffer
 * per media channel plus one for audio, then initialises the native side. GetVideoFrame and
 * GetAudioFrame then ask native code for a frame length and copy that many bytes from the matching
 * buffer into the caller's array. The status methods turn reports into Message objects posted to
 * the shared mHandler, with GeneralConst codes as what. Reports that arrive while no handler is
 * set are only logged.
 */
package com.peldazo.wirelessdisplay;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;

public class ScreenPushNative {
    public final static String TAG = "ScreenPushNative";    

    static {
        // This runs on first use of the class, and a missing library throws UnsatisfiedLinkError
        // there.
        System.loadLibrary("screen_push");
    }

    // the buffer size of video frame.
    private final static int VIDEO_BUFFER_SIZE = 0x2FD000;
    public static Handler mHandler;
    /**
     * Indexed by video_id; it stays null until MAINInitialize runs, so frame reads before that
     * throw.
     */
    private static ByteBuffer[] mVideoDirectBuffer;
    public final static int AUDIO_BUFFER_SIZE = 2048;
    private static ByteBuffer mAudioDirectBuffer;
    /**
     * One host name per video_id, filled when a video share starts.
     */
    public static String[] mHostName = new String[GeneralConst.MAX_MEDIA_CHANNEL_NUM];

    /**
     * Always allocates MAX_MEDIA_CHANNEL_NUM buffers, whatever media_channel_num is passed to
     * MAINInitialize. Each call replaces and re-registers the earlier buffers.
     */
    public static void ScreenPushNativeSetBuff(){
        mVideoDirectBuffer = new ByteBuffer[GeneralConst.MAX_MEDIA_CHANNEL_NUM];
        for (int i = 0; i < GeneralConst.MAX_MEDIA_CHANNEL_NUM; i++) {
            mVideoDirectBuffer[i] = ByteBuffer.allocateDirect(VIDEO_BUFFER_SIZE);
            nativeSetVideoDirectBuffer(i, mVideoDirectBuffer[i], VIDEO_BUFFER_SIZE);
        }
        mAudioDirectBuffer = ByteBuffer.allocateDirect(AUDIO_BUFFER_SIZE);
        nativeSetAudioDirectBuffer(mAudioDirectBuffer, AUDIO_BUFFER_SIZE);        
    }

    /**
     * Buffers are registered before native init, so they exist before any frame is reported. Calls
     * run one at a time, as DrvHelper's executor and ScreenPushManager may both initialise at once.
     */
    public static synchronized int MAINInitialize(int media_channel_num, int max_connection_num){
        ScreenPushNativeSetBuff();
        return nativeMAINInitialize(media_channel_num, max_connection_num);
    }

    public static void SetHandler(Handler h){
        mHandler = h;
    }


    /**
     * Returns 0 for a null or empty buf or when no frame is ready. video_id must be 0–3, and buf
     * must hold the whole frame, or get throws.
     */
    public static int GetVideoFrame(byte[] buf, int video_id){
        int data_read = 0;
        if (buf == null) {
            Log.e(TAG, "video_id=" + video_id + " GetVideoFrame error: buf is null");
            return 0;
        }
        if (buf.length == 0)
            return 0;
        data_read = nativeGetVideoFrame(video_id);
        if (data_read <= 0)
            return 0;

        // Rewinding makes every copy start at offset 0, whatever an earlier get left as the
        // position.
        mVideoDirectBuffer[video_id].rewind();
        mVideoDirectBuffer[video_id].get(buf, 0, data_read);
        return data_read;
    }

    public static int GetAudioFrame(byte[] buf){
        int data_read = 0;
        if (buf == null) {
            Log.e(TAG, "GetAudioFrame error: buf is null");
            return 0;
        }
        if (buf.length == 0)
            return 0;
        data_read = nativeGetAudioFrame();

        // The cap is 1920, below the 2048-byte buffer. For example, a reported length of 2000
        // returns 0 and copies nothing.
        if (data_read <= 0 || data_read > 1920)
            return 0;
        
        mAudioDirectBuffer.rewind();
        mAudioDirectBuffer.get(buf, 0, data_read);
        return data_read;
    }
    
    public static void onCreatePlayer(int video_id, int connect_id){
        Log.i(TAG, "onCreatePlayer: video_id=" + video_id + " connect_id=" + connect_id);
        if(mHandler != null){
            // The message carries no arguments; the ids appear only in the log.
            mHandler.sendEmptyMessage(GeneralConst.SV_HD_CREATE_PLAYER_NTFY);
        }
    }
    
    public static void onDestroyPlayer(){
        Log.i(TAG, "onDestroyPlayer");
        if(mHandler != null){
            mHandler.sendEmptyMessage(GeneralConst.SV_HD_DESTROY_PLAYER_NTFY);
        }
    }

    public static void OnSetResolution(int videoId, int width, int height){
        Log.i(TAG, "OnSetResolution video_id=" + videoId + " width:" + width + " height:" + height);          
        if(mHandler != null){
            // arg1 is width, arg2 is height and obj is the boxed video id, delivered after 500 ms.
            Message msg = mHandler.obtainMessage(GeneralConst.SV_HD_VIDEO_RESOLUTION_CHANGED, width, height, videoId);
            mHandler.sendMessageDelayed(msg,500);
        }
    }

    public static void onVideoStatus(int connect_id, int video_id, int Vstate){
        if(mHandler == null){
            return;
        }
        // This keeps video_id within mHostName, which is used as an index below.
        if(video_id >= GeneralConst.MAX_MEDIA_CHANNEL_NUM){
            return;
        }

        Message msg = null;
        switch(Vstate){
            case GeneralConst.JNI_STATUS_SHARE_V:
                Log.i(TAG, "onVideoStatus: video_id=" +video_id+" ,connect_id=" + connect_id +" Vstate=JNI_STATUS_SHARE_V");
                mHandler.sendMessage(mHandler.obtainMessage(GeneralConst.SV_HD_CONN_VIDEO_START, video_id, connect_id));
                // The start message goes out first. The host name is fetched afterwards and
                // follows 400 ms later in obj.
                mHostName[video_id] = nativeGetHostName(video_id);
                Log.i(TAG, "host name is: " + mHostName[video_id]);
                msg = mHandler.obtainMessage(GeneralConst.SV_HD_VIDEO_SHARED_DEVICE_NAME, video_id, 0, mHostName[video_id]);
                mHandler.sendMessageDelayed(msg, 400);
                break;
            case GeneralConst.JNI_STATUS_CLOSE_V:
                Log.i(TAG, "onVideoStatus: video_id=" +video_id+" ,connect_id=" + connect_id +" Vstate=JNI_STATUS_CLOSE_V");  
                mHandler.sendMessage(mHandler.obtainMessage(GeneralConst.SV_HD_CONN_VIDEO_STOP, video_id, connect_id));
                break;
            case GeneralConst.JNI_STATUS_SHARE_A:
                Log.i(TAG, "onVideoStatus: video_id=" +video_id+" ,connect_id=" + connect_id +" Vstate=JNI_STATUS_SHARE_A");  
                // Audio messages swap the argument order: arg1 is connect_id and arg2 is video_id.
                mHandler.sendMessage(mHandler.obtainMessage(GeneralConst.SV_HD_CONN_AUDIO_START, connect_id, video_id));
                break;
            case GeneralConst.JNI_STATUS_CLOSE_A:
                Log.i(TAG, "onVideoStatus: video_id=" +video_id+" ,connect_id=" + connect_id +" Vstate=JNI_STATUS_CLOSE_A");
                mHandler.sendMessage(mHandler.obtainMessage(GeneralConst.SV_HD_CONN_AUDIO_STOP, connect_id, video_id));
                break;
            // State 0 and any unlisted state post nothing.
            case 0:
            default:
                break;

        }
    }

    public static void OnNtfyConnOnlineState(String conn_name,int conn_id, int stat , int conn_num) {
      // Only stat 1 is logged as online, but the message carries the raw stat.
      Log.i(TAG, "OnNtfyConnOnlineState conn_id:"+ conn_id+ " stat:" + ((1==stat) ? "online" : "offline") + " conn_num:" + conn_num + " " + conn_name);
      if(mHandler != null){
        mHandler.sendMessage(mHandler.obtainMessage(GeneralConst.SV_HD_CONN_ONLINE_STATE, conn_id, stat, conn_name));
      }
    }

    public static void OnNtfyConnDeviceName(String dev_name, int conn_id, int source_type) {
      Log.i(TAG, "OnNtfyConnDeviceName conn_id:"+ conn_id+ " type:"+ source_type + " devName:" + dev_name);
        if(mHandler != null){
        	mHandler.sendMessage(mHandler.obtainMessage(GeneralConst.SV_HD_CONN_DEVICE_NAME, conn_id, source_type, dev_name));
        }
    }

    public static void OnNtfyResetEncoderResult(int conn_id, int result) {
      Log.i(TAG, "OnNtfyResetEncoderResult conn_id:"+ conn_id + " result:" + result);
      if(mHandler != null){
        mHandler.sendMessage(mHandler.obtainMessage(GeneralConst.SV_HD_CONN_RESET_ENCODER_RESULT, conn_id, result));
      }
    }


    public static native int nativeGetVideoFrame(int video_id);
    public static native int nativeGetAudioFrame();

    public static native int nativeMAINSetPrintLog(int level);
    public static native int nativeResetConnectEncoder(int connect_id, int width, int height, int kbps, int fps, int quality);    
    /**
     * This is private, so MAINInitialize is the only path in, and it registers the buffers first.
     */
    private static native int nativeMAINInitialize(int media_channel_num, int max_connection_num);
    public static native int nativeMAINReqPFU(int video_id);
    public static native int nativeMAINStopAllMedia();
    public static native int nativeMAINConnOpt(int connect_id , int OperationFlag);
    public static native int nativeMAINDestroy();
    public static native String nativeMAINGetVersion();
    public static native String nativeGetHostName(int video_id);
    private native static void nativeSetVideoDirectBuffer(int video_id, Object buf, int size);
    private native static void nativeSetAudioDirectBuffer(Object buf, int size);

    

}
