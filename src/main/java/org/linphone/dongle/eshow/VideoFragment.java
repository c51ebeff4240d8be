/*
 * Shows one video channel in a TextureView and ties a VideoPlayer's life to the view's surface.
 * The channel id comes from the arguments set by newInstance. When the surface becomes available,
 * a new player is created for that id, configured with a Surface over the texture and the view
 * size, and started. When the surface is destroyed, that player is stopped. A fresh player is
 * built each time a surface appears, because a stopped player has dropped its decoder thread and
 * released its Surface.
 */
package org.linphone.dongle.eshow;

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

public class VideoFragment extends Fragment {
    public static final String TAG = "VideoFragment";

    /**
     * Read from the "video_id" argument, so each fragment, also when recreated, keeps its own id.
     */
    private int mVideoId = 0;

    private TextureView mVideoTextureView;


    /**
     * Set true just before the check in onSurfaceTextureAvailable, so the configure-and-start
     * block runs on every call there.
     */
    private boolean mAlreadyStarted;

    //decoder that renders the video into the texture view
    public VideoPlayer mNativeVideoPlayer;

    private final class TextureCallback implements TextureView.SurfaceTextureListener {


        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

            // Replaces any earlier player. The earlier one was already stopped in
            // onSurfaceTextureDestroyed.
            mNativeVideoPlayer = new VideoPlayer(mVideoId);

            mAlreadyStarted = true;
            Log.d(TAG, "onSurfaceTextureAvailable(), width = " + width
                    + ", height = " + height + " video_id=" + mVideoId);
            if (mAlreadyStarted) {
                // width and height are the view size in pixels; the player reports them through
                // its getters, but its decoder format stays 1920x1080.
                mNativeVideoPlayer.configure(new Surface(mVideoTextureView.getSurfaceTexture()), width, height);
                mNativeVideoPlayer.start();
                mAlreadyStarted = false;
            }
        }


        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.d(TAG, "onSurfaceTextureSizeChanged(), width = " + width
                    + ", height = " + height + " video_id=" + mVideoId);

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.d(TAG, "onSurfaceTextureDestroyed()" + ", video_id=" + mVideoId);
            // stop() releases the codec and the Surface and hides the screen-push output.
            mNativeVideoPlayer.stop();
            mAlreadyStarted = true;
            // Returning true lets TextureView release the SurfaceTexture; the player released its
            // Surface in stop().
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    /**
     * Creates a fragment with the channel id stored in the arguments Bundle, which onCreateView
     * reads.
     */
    public static VideoFragment newInstance(int videoid) {

        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putInt("video_id", videoid);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Requires creation through newInstance; without arguments, getArguments() returns null
        // here.
        mVideoId = getArguments().getInt("video_id");
        View v = inflater.inflate(R.layout.fragment_video, container, false);
        mVideoTextureView = v.findViewById(R.id.fragment_videoview_surface);
        // The listener is attached before the view is laid out, so onSurfaceTextureAvailable fires
        // once the texture is created.
        mVideoTextureView.setSurfaceTextureListener(new TextureCallback());
        return v;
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

}
