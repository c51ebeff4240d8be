/*
 * Shows one incoming screen-push video stream full screen and closes itself when the stream ends
 * or the user leaves. onCreate reads the video id, gives the TextureView a TextureCallback and
 * registers a stop listener with ScreenPushController. When the texture becomes available, the
 * callback builds a VideoPlayer for that id and starts it on a Surface over the texture, and it
 * stops the player when the texture is destroyed. A stop notification becomes a DESTROY_SELF
 * message, so finish() runs on the handler's looper.
 */
package org.linphone.dongle.eshow;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import org.linphone.R;
import org.linphone.dongle.manager.ScreenPushController;
import org.linphone.dongle.manager.ScreenPushStoppedListener;
import org.linphone.ui.ScreenUtil;

public class AlronorScreenPushActivity extends Activity {
    public static final String TAG = "DemoActivity";

    private TextureView mVideoTextureView;
    private boolean mAlreadyStarted;
    private int mVideoId;
    public VideoPlayer mNativeVideoPlayer;

    private static final int DESTROY_SELF = 1;

    private ScreenPushStoppedListener screenPushStoppedListener;

    /**
     * The Handler is created while the activity is constructed, so it is bound to that thread's
     * looper. Routing the stop notification through it makes finish() run there, whatever thread
     * calls the listener.
     */
    private Handler handler = new Handler(msg -> {
        if (msg.what == DESTROY_SELF) {
            Log.i("hute ", "destroy self");
            finish();
        }
        return true;
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"onCreate in");


        // Besides keeping the display on, these flags wake it and dismiss the keyguard, so a push
        // that arrives on an idle device is visible at once.
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON // 保持屏幕唤醒
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED// 锁屏上显示
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

        getWindow().addFlags(flag);

        setContentView(R.layout.activity_1_main);


        Log.i(TAG,"onCreate out");

        // The id falls back to 0 when the intent carries no "video_id" extra.
        mVideoId = getIntent().getIntExtra("video_id", 0);

        mVideoTextureView = findViewById(R.id.fragment_videoview_surface);
        mVideoTextureView.setSurfaceTextureListener(new TextureCallback());

        screenPushStoppedListener = () -> {
            handler.sendEmptyMessage(DESTROY_SELF);
        };

        ScreenPushController.ins().registerScreenPushStoppedListener(screenPushStoppedListener);


    }


    private final class TextureCallback implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // A new player is built each time a surface appears, so after a destroy and available
            // cycle, playback restarts on the fresh texture.
            mNativeVideoPlayer = new VideoPlayer(mVideoId);
            mAlreadyStarted = true;
            Log.d(TAG, "onSurfaceTextureAvailable(), width = " + width + ", height = " + height + " video_id=" + mVideoId);
            if (mAlreadyStarted) {
                mNativeVideoPlayer.configure(new Surface(mVideoTextureView.getSurfaceTexture()), width, height);
                mNativeVideoPlayer.start();
                mAlreadyStarted = false;
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Log.d(TAG, "onSurfaceTextureSizeChanged(), width = " + width + ", height = " + height + " video_id=" + mVideoId);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Log.d(TAG, "onSurfaceTextureDestroyed(), video_id=" + mVideoId);
            mNativeVideoPlayer.stop();
            mAlreadyStarted = true;
            // Returning true lets TextureView release the SurfaceTexture; the player released its
            // Surface in stop().
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        ScreenUtil.landscape(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, including a switch to another app, ends this screen. The isFinishing check
        // avoids a second finish() when the pause itself comes from finishing.
        if( !this.isFinishing() ){
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes null in place of the listener registered in onCreate, pairing that registration
        // with the activity's end.
        ScreenPushController.ins().registerScreenPushStoppedListener(null);
    }
}
