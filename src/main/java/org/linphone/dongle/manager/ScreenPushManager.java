/*
 * Owns the native screen-push host lifecycle and routes its events. The constructor sets native
 * logging, initializes the host for one media channel and up to 16 connections, and registers a
 * Handler. Messages reaching that handler are dispatched by their GeneralConst code. Video start
 * and stop go to ScreenPushController, player create and destroy drive a single AudioDummy, and
 * the other codes are only logged. stopBj01mHost stops all media before destroying the host.
 */
package org.linphone.dongle.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.peldazo.wirelessdisplay.GeneralConst;
import com.peldazo.wirelessdisplay.ScreenPushNative;

import org.linphone.dongle.eshow.AudioDummy;

public class ScreenPushManager {

    public static final String TAG = "ScreenPush";
    public static final int MAX_CONNECTION_NUM = 16;
    public static int MAX_MEDIA_CHANNEL_NUM = 1;
    public static int JNI_DEBUG_MOD_ON = 1;
    private AudioDummy mAudioDummy;
    /**
     * Public so other code can post messages; it is created in the constructor and never
     * reassigned.
     */
    public Handler mHandler;

    public ScreenPushManager(Context context) {
        ScreenPushNative.nativeMAINSetPrintLog(JNI_DEBUG_MOD_ON);
        ScreenPushNative.MAINInitialize(MAX_MEDIA_CHANNEL_NUM, MAX_CONNECTION_NUM);

        // A no-argument Handler binds to the looper of the constructing thread, so the manager
        // must be built on a thread with a looper, and all dispatch runs there.
        mHandler = new MyHandler();
        Log.i(TAG, "MAINGetVersion: " + ScreenPushNative.nativeMAINGetVersion());
        if (mHandler != null) {
            ScreenPushNative.SetHandler(mHandler);
        } else {
            Log.e(TAG, "mHandler is null");
        }
    }

    /**
     * Media is stopped before destroy so no stream is still running when the native host is torn
     * down.
     */
    public void stopBj01mHost() {
        Log.i(TAG, "stopBj01mHost");
        ScreenPushNative.nativeMAINStopAllMedia();
        ScreenPushNative.nativeMAINDestroy();
    }

    /**
     * Posts a stop message instead of calling the controller directly, so locally requested stops
     * run on the handler thread, in order with the other messages.
     */
    public void stopVideo(int video_id, int conn_id) {
        Message msg = new Message();
        msg.what = GeneralConst.SV_HD_CONN_VIDEO_STOP;
        msg.arg1 = video_id;
        msg.arg2 = conn_id;
        mHandler.sendMessage(msg);
    }

    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int conn_id;
            switch (msg.what) {
                case GeneralConst.SV_HD_CONN_ONLINE_STATE:
                    conn_id = msg.arg1;
                    int stat = msg.arg2;
                    String ipAddr = (String) msg.obj;
                    Log.d(TAG, "SV_HD_CONN_STATE:" + "conn_id:" + conn_id + ",stat:" + stat + ",ipAddr:" + ipAddr);
                    break;
                case GeneralConst.SV_HD_CONN_DEVICE_NAME:
                    conn_id = msg.arg1;
                    String host_name = (String) msg.obj;
                    Log.d(TAG, "CONNECT_DEVICE_INFO: conn_id=" + conn_id + ",HostName=" + host_name);
                    break;
                case GeneralConst.SV_HD_VIDEO_SHARED_DEVICE_NAME:
                    Log.d(TAG, "SV_HD_CONN_AUDIO_STOP:" + "video_id=" + msg.arg1 + ",HostName=" + msg.obj);
                    break;
                case GeneralConst.SV_HD_CONN_AUDIO_START:
                    conn_id = msg.arg1;
                    int audio_id = msg.arg2;
                    Log.d(TAG, "SV_HD_CONN_AUDIO_START:" + "video_id=" + audio_id + ",conn_id=" + conn_id);
                    break;
                case GeneralConst.SV_HD_CONN_AUDIO_STOP:
                    conn_id = msg.arg1;
                    int audio_id2 = msg.arg2;
                    Log.d(TAG, "SV_HD_CONN_AUDIO_STOP:" + "video_id=" + audio_id2 + ",conn_id=" + conn_id);
                    break;
                case GeneralConst.SV_HD_CONN_VIDEO_START:
                    // arg1 is the video_id and arg2 the conn_id, the same layout stopVideo builds.
                    ScreenPushController.ins().startVideoPush(msg.arg1, msg.arg2);
                    break;
                case GeneralConst.SV_HD_CONN_VIDEO_STOP:
                    int video_id = msg.arg1;
                    conn_id = msg.arg2;
                    ScreenPushController.ins().stopVideoPush(video_id, conn_id);
                    break;
                case GeneralConst.SV_HD_VIDEO_RESOLUTION_CHANGED:
                    // This message carries the video_id in obj as an Integer and uses the args for
                    // width and height.
                    video_id = (Integer) msg.obj;
                    int width = msg.arg1;
                    int height = msg.arg2;
                    Log.d(TAG, "RESOLUTION_CHANGED:" + " video_id=" + video_id + ",res=" + width + "x" + height);
                    break;
                case GeneralConst.SV_HD_CONN_RESET_ENCODER_RESULT:
                    conn_id = msg.arg1;
                    int success = msg.arg2;
                    Log.d(TAG, "RESET_ENCODER_RESULT:" + " conn_id=" + conn_id + ",result=" + success);
                    break;
                /*dummy audio*/
                case GeneralConst.SV_HD_CREATE_PLAYER_NTFY:
                    // Only one AudioDummy exists at a time; a repeated create notice while one
                    // runs is ignored.
                    if (mAudioDummy == null) {
                        mAudioDummy = new AudioDummy();
                        mAudioDummy.start_audio_dummy_thread();
                    }
                    break;
                case GeneralConst.SV_HD_DESTROY_PLAYER_NTFY:
                    // A destroy notice with no running dummy does nothing; clearing the field lets
                    // the next create start a fresh one.
                    if (mAudioDummy != null) {
                        mAudioDummy.stop_audio_dummy_thread();
                        mAudioDummy = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
