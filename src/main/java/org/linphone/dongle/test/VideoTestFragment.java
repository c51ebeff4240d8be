/*
 * Shows a TextureView and drives a VideoTestPlayer from its surface lifecycle. When the texture
 * becomes available, a new player is built, configured with a Surface over the texture and the
 * view size, and started; when the texture is destroyed, the player is stopped. The fragment
 * lifecycle overrides only log.
 */
package org.linphone.dongle.test;

import android.app.Fragment;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.linphone.R;

public class VideoTestFragment extends Fragment {

    public static final String TAG = "VideoFragment";

    private TextureView mVideoTextureView;
    private boolean mAlreadyStarted;
    public VideoTestPlayer mNativeVideoPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_video, container, false);

        mVideoTextureView = view.findViewById(R.id.fragment_videoview_surface);
        mVideoTextureView.setSurfaceTextureListener(new TextureCallback());
        return view;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * The TextureView calls these methods on the UI thread.
     */
    private final class TextureCallback implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

            // A fresh player each time the texture becomes available; the earlier one gets no
            // further calls from here.
            mNativeVideoPlayer = new VideoTestPlayer();
            mAlreadyStarted = true;

            Log.d(TAG, "onSurfaceTextureAvailable(), width = " + width + ", height = " + height);

            // The flag is set to true just above, so this branch runs on every availability.
            if (mAlreadyStarted) {
                mNativeVideoPlayer.configure(new Surface(mVideoTextureView.getSurfaceTexture()), width, height);
                mNativeVideoPlayer.start();
                mAlreadyStarted = false;

            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.d(TAG, "onSurfaceTextureSizeChanged(), width = " + width + ", height = " + height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.d(TAG, "onSurfaceTextureDestroyed");
            // stop() releases the player's codec and Surface; returning true lets the TextureView
            // release the SurfaceTexture itself.
            mNativeVideoPlayer.stop();
            mAlreadyStarted = true;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
}
