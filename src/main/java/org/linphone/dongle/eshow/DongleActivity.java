/*
 * Hosts the receiving side of screen push: it starts a ScreenPushManager, hands the native layer a
 * Handler and reacts to the native events posted to it. Video start and stop events add or remove
 * a VideoFragment in the container that matches the stream id. Create-player and destroy-player
 * events start or free an AudioPlayer and hide or reveal the top layout. With the renderer off,
 * dummy objects take their place. onDestroy releases audio, then stops all native media and
 * destroys the native host.
 */
package org.linphone.dongle.eshow;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.peldazo.wirelessdisplay.GeneralConst;
import com.peldazo.wirelessdisplay.ScreenPushNative;

import org.linphone.R;
import org.linphone.dongle.manager.ScreenPushManager;
import org.linphone.ui.ScreenUtil;

public class DongleActivity extends Activity {
    public static final String TAG = "DemoActivity";
    private AudioDummy mAudioDummy;
    private AudioPlayer mAudioPlayer;
    private VideoDummy[] mVideoDummy;
    private boolean mIsShowDebugTool = false;// 只有当前俺只有一路连接的时候才进行调试
    public Handler mHandler;
    private VideoFragment[] mVideoFragment;

    private static Context mContext;

    private ScreenPushManager mScreenPushManager = null;
    private static FrameLayout mTopView;
    /**
     * This flag chooses between fragments with an AudioPlayer and the dummy objects in each media
     * event below.
     */
    private boolean mIsRendererOn = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"onCreate in");

        ScreenUtil.changeToFullScreen(this);


        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON // 保持屏幕唤醒
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED// 锁屏上显示
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

        getWindow().addFlags(flag);

        // The single-channel layout is used when ScreenPushManager allows one channel. The
        // per-stream arrays below are sized from GeneralConst.MAX_MEDIA_CHANNEL_NUM instead.
        if( ScreenPushManager.MAX_MEDIA_CHANNEL_NUM == 1 ){
            setContentView(R.layout.activity_1_main);
        } else {
            setContentView(R.layout.activity_main);
        }


        mTopView = findViewById(R.id.top_layout);

        mContext = this;

        // The handler has to exist before startBj01mHost, which passes it to the native layer. It
        // is created on the main thread, so every native event is handled there and can change
        // views.
        mHandler = new MyHandler();

        // Both arrays are indexed by the video id in each event, so ids must stay below the array
        // length.
        mVideoFragment = new VideoFragment[GeneralConst.MAX_MEDIA_CHANNEL_NUM];
        mVideoDummy = new VideoDummy[GeneralConst.MAX_MEDIA_CHANNEL_NUM];


        startBj01mHost();

        Log.i(TAG,"onCreate out");
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG,"onDestroy");
        // Audio is freed first, so its thread has stopped reading native frames before
        // stopBj01mHost stops all media and destroys the native side.
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        stopBj01mHost();
        super.onDestroy();
    }


    private void startBj01mHost() {
        Log.i(TAG,"startBj01mHost");
        // An existing manager is reused, so a repeat call only hands over the handler again.
        if (mScreenPushManager == null) {
            mScreenPushManager = new ScreenPushManager(getApplicationContext());
        }
        if (mHandler != null) {
            ScreenPushNative.SetHandler(mHandler);
        } else {
            Log.e(TAG, "mHandler is null");
        }

    }

    private void stopBj01mHost() {
        Log.i(TAG,"stopBj01mHost");
        // A non-null manager marks a started host, and clearing it makes a second call do nothing.
        if (mScreenPushManager != null) {
            ScreenPushNative.nativeMAINStopAllMedia();
            ScreenPushNative.nativeMAINDestroy();
            mScreenPushManager = null;
        }
    }

    protected void showFragment(Fragment fragment, int containerViewId) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.add(containerViewId, fragment);
        // commitAllowingStateLoss lets these run from handler messages that arrive after the
        // activity's state has been saved, where commit() would throw IllegalStateException.
        transaction.commitAllowingStateLoss();
    }

    protected void removeFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        transaction.commitAllowingStateLoss();
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GeneralConst.SV_HD_VIDEO_RESOLUTION_CHANGED:
                {
                    // For this event the video id arrives boxed in msg.obj and the resolution in
                    // arg1 and arg2. The start and stop events carry their ids in the args.
                    int video_id = (Integer) msg.obj;
                    Log.d(TAG, "RESOLUTION_CHANGED: video_id=" + video_id + ",res=" + msg.arg1 + "x" + msg.arg2);
                }
                break;
                case GeneralConst.SV_HD_CONN_VIDEO_START: {
                    int video_id = msg.arg1;
                    int conn_id = msg.arg2;
                    Log.d(TAG, "SV_HD_CONN_VIDEO_START: video_id=" + video_id + ",conn_id=" + conn_id);

                    // With the renderer off, one VideoDummy per stream is started, and a repeated
                    // start for the same id is ignored while its dummy exists.
                    if( !mIsRendererOn ){
                        if (mVideoDummy[video_id] == null) {
                            mVideoDummy[video_id] = new VideoDummy(video_id,conn_id);
                            mVideoDummy[video_id].start_video_dummy_thread();
                        }
                    }else{
                        // Ids 0 to 3 map to video_container0 through video_container3, and any
                        // other id gets no fragment.
                        switch (video_id) {
                            case 0:
                                mVideoFragment[video_id] = VideoFragment.newInstance(video_id);
                                showFragment(mVideoFragment[video_id], R.id.video_container0);
                                break;
                            case 1:
                                mVideoFragment[video_id] = VideoFragment.newInstance(video_id);
                                showFragment(mVideoFragment[video_id], R.id.video_container1);
                                break;
                            case 2:
                                mVideoFragment[video_id] = VideoFragment.newInstance(video_id);
                                showFragment(mVideoFragment[video_id], R.id.video_container2);
                                break;
                            case 3:
                                mVideoFragment[video_id] = VideoFragment.newInstance(video_id);
                                showFragment(mVideoFragment[video_id], R.id.video_container3);
                                break;
                        }
                    }
                    // The debug panel opens once, on the first video start, and only when the
                    // single-channel layout is in use.
                    if (mIsShowDebugTool == false && ScreenPushManager.MAX_MEDIA_CHANNEL_NUM == 1) {
                        mIsShowDebugTool = true;
                        new DebugTools(mContext,video_id,conn_id).show();
                    }
                }
                break;
                case GeneralConst.SV_HD_CONN_VIDEO_STOP:
                    int video_id = msg.arg1;
                    Log.d(TAG, "SV_HD_CONN_VIDEO_STOP: video_id=" + video_id + ",conn_id=" + msg.arg2);
                    // Each stop releases the same kind of object its start created, then clears
                    // the slot so the next start for that id builds a new one.
                    if( !mIsRendererOn ){
                        if (mVideoDummy[video_id] != null) {
                            mVideoDummy[video_id].stop_video_dummy_thread();
                            mVideoDummy[video_id] = null;
                        }
                    }else{
                        if (mVideoFragment[video_id] != null) {
                            removeFragment(mVideoFragment[video_id]);
                            mVideoFragment[video_id] = null;
                        }
                    }

                    break;
                case GeneralConst.SV_HD_CONN_AUDIO_START: {
                    // Here arg1 is the connection id and arg2 the audio id, the reverse of the
                    // order in the video start event.
                    int conn_id = msg.arg1;
                    int audio_id = msg.arg2;
                    Log.d(TAG, "SV_HD_CONN_AUDIO_START:video_id=" + audio_id + ",conn_id=" + conn_id);
                }
                break;
                case GeneralConst.SV_HD_CONN_AUDIO_STOP: {
                    int conn_id = msg.arg1;
                    int audio_id = msg.arg2;
                    Log.d(TAG, "SV_HD_CONN_AUDIO_STOP:video_id=" + audio_id + ",conn_id=" + conn_id);
                }
                break;
                case GeneralConst.SV_HD_VIDEO_SHARED_DEVICE_NAME: {
                    int stream_id = msg.arg1;
                    String hostName = (String) msg.obj;
                    Log.d(TAG, "SV_HD_CONN_AUDIO_STOP:video_id=" + stream_id + ",HostName=" + hostName);
                }
                break;
                case GeneralConst.SV_HD_CONN_ONLINE_STATE: {
                    int conn_id = msg.arg1;
                    int stat = msg.arg2;
                    String ipAddr = (String) msg.obj;
                    Log.d(TAG, "SV_HD_CONN_STATE:conn_id:" + conn_id + ",stat:" + stat + ",ipAddr:" + ipAddr);
                }
                break;
                case GeneralConst.SV_HD_CONN_RESET_ENCODER_RESULT: {
                    int conn_id = msg.arg1;
                    int result = msg.arg2;
                    Log.d(TAG, "RESET_ENCODER_RESULT: conn_id=" + conn_id + ",result=" + result);
                }
                break;
                case GeneralConst.SV_HD_CONN_DEVICE_NAME: {
                    int conn_id = msg.arg1;
                    String hostName = (String) msg.obj;
                    Log.d(TAG, "CONNECT_DEVICE_INFO: conn_id=" + conn_id +",HostName=" + hostName);
                }
                break;
                case GeneralConst.SV_HD_CREATE_PLAYER_NTFY: // SV_HD_CONN_AUDIO_PLAY

                    // The top layout stays hidden while a player exists and reappears on the
                    // destroy event. The AudioPlayer is created, prepared and played once, and
                    // later create events are ignored until the destroy event clears it.
                    mTopView.setVisibility(View.GONE);
                    if( !mIsRendererOn ){
                        if (mAudioDummy == null) {
                            mAudioDummy = new AudioDummy();
                            mAudioDummy.start_audio_dummy_thread();
                        }
                    }else{
                        if (mAudioPlayer == null) {
                            mAudioPlayer = new AudioPlayer();
                            mAudioPlayer.prepare();
                            mAudioPlayer.play();
                        }
                    }

                    break;
                case GeneralConst.SV_HD_DESTROY_PLAYER_NTFY: // SV_HD_CONN_AUDIO_PAUSE

                    mTopView.setVisibility(View.VISIBLE);

                    if( !mIsRendererOn ){
                        if (mAudioDummy != null) {
                            mAudioDummy.stop_audio_dummy_thread();
                            mAudioDummy = null;
                        }
                    } else{
                        if (mAudioPlayer != null) {
                            // release() stops and joins the playback thread before it frees the
                            // track, so once the field is cleared no thread is still writing to
                            // that track.
                            mAudioPlayer.release();
                            mAudioPlayer = null;
                        }
                    }

                    break;

                default:
                    break;
            }
        }
    }
}
