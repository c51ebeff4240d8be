/*
 * Full-screen landscape activity that shows cast video from SelvirelManager on a TextureView. It
 * registers a Handler through SetUiHandler that applies transform matrices from the manager and
 * finishes on a close message. When the texture surface becomes available, it wraps it in a
 * Surface, passes it and its size to ConfigVideoPlay and calls StartVideoPlay once. A pause
 * finishes the activity. onDestroy unregisters the handler and configures playback with a null
 * surface and a size of 0 x 0.
 */
package com.selvirel;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import org.linphone.R;
import org.linphone.ui.ScreenUtil;

@SuppressWarnings("unused")
public class CastDisplayActivity extends Activity
{

    public static final String TAG = "CastDisplayActivity::";

    private TextureView m_videoTextureView;
    /**
     * Prevents a second ConfigVideoPlay/StartVideoPlay call on the same surface. It is cleared
     * when the surface is destroyed, so a new surface starts playback again.
     */
    private boolean m_alreadyStarted = false;
    private Handler m_uiHandler = null;
    private SelvirelManager m_selvirelManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate in");

        ScreenUtil.changeToFullScreen(this);
        // Keeps the screen on and lets the video show over the lock screen, turning the screen on
        // and dismissing the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_1_main);

        m_videoTextureView = findViewById(R.id.fragment_videoview_surface);
        m_selvirelManager = SelvirelManager.GetInstance();

        m_uiHandler = new Handler()
        {

            @Override
            public void handleMessage(final Message msg)
            {

                switch (msg.what)
                {

                    case Constants.MsgType.MST_TYPE_VIEW_TF_NOTIFY:
                    {
                        // The sender must put a Matrix in msg.obj; any other type throws
                        // ClassCastException here.
                        Matrix  txfm = (Matrix) msg.obj;

                        Log.e(TAG, "revc MST_TYPE_VIEW_TF_NOTIFY");
                        m_videoTextureView.setTransform(txfm);
                    }
                        break;

                    case Constants.MsgType.MST_TYPE_CAST_DISPLAY_CLOSE:
                    {
                        Log.e(TAG, "revc MST_TYPE_CAST_DISPLAY_CLOSE");
                        finish();
                    }
                        break;

                    default:
                        break;
                }

            }
        };

        // The handler is registered before the texture listener, so messages sent around playback
        // start reach this activity.
        m_selvirelManager.SetUiHandler(m_uiHandler);
        m_videoTextureView.setSurfaceTextureListener(new TextureCallback());

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ScreenUtil.landscape(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Casting is shown only in the foreground, so leaving the screen closes it. The
        // isFinishing check skips a second finish() when one is already in progress.
        if (!isFinishing()) finish();
    }

    @Override
    protected void onDestroy()
    {

        if (m_selvirelManager != null)
        {
            m_selvirelManager.SetUiHandler(null);
            // A null surface with a size of 0 x 0 detaches the video output from the manager.
            m_selvirelManager.ConfigVideoPlay(null, 0, 0);
        }

        super.onDestroy();
    }

    private final class TextureCallback implements TextureView.SurfaceTextureListener
    {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface,
                                              int width, int height)
        {

            Log.e(TAG, "@@@@@######: onSurfaceTextureAvailable(), width = " + width +
                            ", height = " + height);

            if (!m_alreadyStarted)
            {
                // The view's own SurfaceTexture is the same texture passed in as surface. Width
                // and height are the view's current size.
                m_selvirelManager.ConfigVideoPlay(new Surface(m_videoTextureView.getSurfaceTexture()), width, height);
                m_selvirelManager.StartVideoPlay();
                m_alreadyStarted = true;
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                int width, int height)
        {
            // Ignored, Video size of device‘s video is watched.
            Log.d(TAG, "onSurfaceTextureSizeChanged(), width = " + width +
                    ", height = " + height);

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
        {
            Log.d(TAG, "onSurfaceTextureDestroyed()");
            m_alreadyStarted = false;
            // Returning false means TextureView does not release the SurfaceTexture itself, so the
            // caller is responsible for releasing it.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface)
        {
        }
    }

}
