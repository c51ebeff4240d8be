/*
 * Reacts to cast and USB events from Selvirel by driving VideoPlay, the conference self-video and
 * app screens. Init initializes Selvirel and then registers castCbs. On a cast start during a
 * conference, it sets SetTfToSdk(true), starts the conference self-video dummy, sends a resolution
 * update and runs a timed series of key frame requests on m_selfHandler. Outside a conference it
 * opens the cast display activity instead. Resolution changes and surface setup compute a scaling
 * Matrix for the UI handler, and cast end undoes the playback and conference state.
 */
package com.selvirel;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.linphone.LinphoneActivity;
import org.linphone.conference.ConferenceManager;

/**
 * App-side singleton that links Selvirel events to video playback, the conference and the UI. It
 * sends 1212 with a display Matrix and 1213 with a null object to m_uiHandler. It sends 1220, 1221
 * and 1222 to m_paireHandler for configure success, configure failure and device detach.
 */
public class SelvirelManager {

    /**
     * The first call runs the private constructor, which creates a Handler bound to the calling
     * thread's Looper, so that first call must come from a thread that has a Looper.
     */
    public static SelvirelManager GetInstance()
    {
        if (m_instance == null) {
            m_instance = new SelvirelManager();
        }
        return m_instance;
    }

    /**
     * Selvirel.Init runs before AddCallBack because the callback list exists only after Init.
     */
    public void Init(Context ctx)
    {
        m_appContext = ctx;

        m_selvirel = Selvirel.GetInstance();
        m_selvirel.Init(m_appContext);

        m_castCbs = new castCbs();
        m_selvirel.AddCallBack(m_castCbs);

        // VideoPlay is created here, so StartVideoPlay and StopVideoPlay, which do not check for
        // null, must not be called before Init.
        m_videoPlay = new VideoPlay();
    }

    /**
     * Afterwards CloseCast and SetUsbDeviceConfig return at once; m_videoPlay and the registered
     * castCbs are left in place.
     */
    public void UnInit()
    {
        if (m_selvirel != null) {
            m_selvirel.UnInit();
            m_selvirel = null;
        }
    }

    public void SetUiHandler(Handler handler)
    {
        m_uiHandler = handler;
    }

    public void SetPaireHandler(Handler pareHandler)
    {
        m_paireHandler = pareHandler;
    }

    public void ConfigVideoPlay(Surface surface, int width, int height)
    {
        if (m_videoPlay == null) {
            return;
        }

        // Once ConfigConferenceSurface has set a surface, this method does nothing, since no
        // method in this class clears that field.
        if (m_confPlaySurface != null) {
            return;
        }

        m_videoPlay.Config(surface, width, height);
        m_screenWidth = width;
        m_screenHeight = height;

        // m_videoWidth stays 0 until the first resolution change, so no transform is sent before
        // the video size is known. Only widths are compared here, unlike in
        // onVideoResolutionChanged.
        if (m_videoWidth != 0 && m_uiHandler != null) {
            if (m_videoWidth != m_screenWidth) {
                Matrix matrix = calcTfMatrix(width, height, m_videoWidth, m_videoHeight);

                Message msg = new Message();
                msg.what = Constants.MsgType.MST_TYPE_VIEW_TF_NOTIFY;
                msg.obj = matrix;
                m_uiHandler.sendMessage(msg);
            }
        }
    }

    public void SetUsbDeviceConfig(String ssid, String password, String softApAddress)
    {
        if (m_selvirel == null) {
            return;
        }
        Log.d(TAG, "###@@@_1: SetUsbDeviceConfig! ");
        m_selvirel.SetUsbDeviceConfig(ssid, password, softApAddress);
    }

    /**
     * Always reconfigures the player, and its surface blocks later ConfigVideoPlay calls; no
     * transform is sent from here.
     */
    public void ConfigConferenceSurface(Surface surface, int width, int height)
    {
        if (m_videoPlay == null) {
            return;
        }

        m_confPlaySurface = surface;
        m_videoPlay.Config(surface, width, height);
        m_screenWidth = width;
        m_screenHeight = height;
    }

    public void StopVideoPlay()
    {
        //mirror cancel video play code
        m_videoPlay.SetVideoToPaly(false);
        //mirror only video need stop code
        m_videoPlay.StopDecoder();
    }

    public void StartVideoPlay()
    {
        m_videoPlay.SetVideoToPaly(true);
        m_videoPlay.StartDecoder();
    }

    public void CloseCast()
    {
        if (m_selvirel == null) {
            return;
        }
        Log.d(TAG, "###@@@_1: CloseCast! ");
        m_selvirel.CloseCast();
    }

    /****************************************recv callbacks****************************************/
    private class castCbs implements SelvirelCbs
    {
        @Override
        public void onCastStart()
        {
            if (m_videoPlay == null) {
                return;
            }

            if (m_conferenceManager.inConference()) {
                if (!m_isTf) {
                    Log.i(TAG,"###@@@: set to tf! ");
                    // The executor is single-threaded, so this start and the stop queued by
                    // onCastEnd run in order, away from the callback thread.
                    m_asyncExec.submit(new callConferenceStartTf());
                    m_videoPlay.SetTfToSdk(true);
                    StartVideoPlay();
                    m_isVideoPlay = true;
                    m_isTf = true;

                    Log.i(TAG,"###@@@: UpdateVideoResolution ");
                    m_selvirel.UpdateVideoResolution(10, 0);
                    // The first key frame request fires 1s later, and m_selfHandler repeats it
                    // every 2s. Requests go out at 1s, 3s, 5s and 7s; the fourth brings the
                    // counter to 4 and ends the chain.
                    m_needReqKeyFrame = true;
                    m_selfHandler.sendEmptyMessageDelayed(Constants.MsgType.MST_TYPE_REQUEST_KEY_FRAME, 1*1000);
                }
            } else {
                if (!m_isVideoPlay) {
                    m_videoPlay.SetVideoToPaly(true);
                    m_isVideoPlay = true;
                    // The display activity opens once per cast, because m_isVideoPlay stays true
                    // until onCastEnd.
                    LinphoneActivity.instance().startCastDisplayActivity();
                }
            }
            Log.e(TAG, "onCastStart: cast start! ");
        }

        @Override
        public void onCastEnd()
        {
            if (m_videoPlay == null) {
                return;
            }

            //mirror cancel video play code
            m_videoPlay.SetVideoToPaly(false);
            // Clearing m_isVideoPlay lets the next cast start open the display again and stops
            // resolution changes from sending transforms.
            m_isVideoPlay = false;

            // Clearing m_needReqKeyFrame makes any key frame message still queued on m_selfHandler
            // do nothing. The count reset lets the next conference cast make its full set of
            // requests.
            if (m_isTf) {
                m_videoPlay.SetTfToSdk(false);
                m_asyncExec.submit(new callConferenceStopTf());
                m_isTf = false;
                m_needReqKeyFrame = false;
                m_reqKeyFrameCount = 0;
            }

            //mirror only video need stop code
            m_videoPlay.StopDecoder();

            if (m_uiHandler != null) {
                Message msg = new Message();
                msg.what = Constants.MsgType.MST_TYPE_CAST_DISPLAY_CLOSE;
                msg.obj = null;
                m_uiHandler.sendMessage(msg);
            }

            Log.e(TAG, "onCastEnd: cast end! ");
        }


        @Override
        public void onAudioInfoUpdate(int frequencyInHz, int channelCount, int audioFormat)
        {}

        @Override
        public void onVideoResolutionChanged(int videoWidth, int videoHeight)
        {
            // A transform is sent only while playing, but the new size is stored either way so a
            // later ConfigVideoPlay can use it.
            if (m_isVideoPlay && m_uiHandler != null) {
                if (m_screenWidth != videoWidth || m_screenHeight != videoHeight) {
                    Matrix matrix = calcTfMatrix(m_screenWidth, m_screenHeight,
                            videoWidth, videoHeight);

                    Message msg = new Message();
                    msg.what = Constants.MsgType.MST_TYPE_VIEW_TF_NOTIFY;
                    msg.obj = matrix;
                    m_uiHandler.sendMessage(msg);
                    Log.e(TAG, "after setTransform: width = " + videoWidth + ", height = " + videoHeight);
                }
            }
            m_videoWidth  = videoWidth;
            m_videoHeight = videoHeight;
            Log.e(TAG, "onVideoResolutionChanged: width = " + videoWidth + ", height = " + videoHeight);
        }

        @Override
        public void onUsbDeviceReady()
        {
            Log.d(TAG, "onUsbDeviceReady");
            LinphoneActivity.instance().startBozeePairingActivity();
        }

        @Override
        public void onUsbDeviceConfigureSuccess()
        {
            Log.d(TAG, "onUsbDeviceConfigureSuccess: ");
            // Pairing results go to m_paireHandler and are dropped if SetPaireHandler has not been
            // called.
            if (m_paireHandler != null) {
                m_paireHandler.sendEmptyMessage(Constants.MsgType.MST_TYPE_USB_DEVICE_CONFIG_SUCESS);
            }
        }

        @Override
        public void onUsbDeviceConfigureFailed(int err)
        {
            Log.d(TAG, "onUsbDeviceConfigureFailed: errorCode = " + err);
            if (m_paireHandler != null) {
                m_paireHandler.sendEmptyMessage(Constants.MsgType.MST_TYPE_USB_DEVICE_CONFIG_FAILED);
            }
        }

        @Override
        public void onUsbDeviceDetached()
        {
            Log.d(TAG, "onUsbDeviceDetached:");
            if (m_paireHandler != null) {
                m_paireHandler.sendEmptyMessage(Constants.MsgType.MST_TYPE_PAIRE_ACTIVITY_RELEASE);
            }
        }
    }

    /****************************************private method****************************************/
    private class callConferenceStartTf implements Runnable {
        @Override
        public void run()
        {
            m_conferenceManager.startSelfVideoDummy(0);
        }
    }

    private class callConferenceStopTf implements Runnable {
        @Override
        public void run()
        {
            m_conferenceManager.stopSelfVideoDummy(0);
        }
    }

    /**
     * Scales the view about its center so the video keeps its aspect ratio inside the screen. For
     * screen 1920x1080 and video 1000x500 the ratio is 0.5 and the height 960 fits, giving scales
     * 1.0 and 960/1080, about 0.889. For video 720x1280, 1920 times 1.78 exceeds 1080, so the
     * height is 1080 and the width is (int)(1080 / 1.78) = 607, scaling x by about 0.316.
     */
    private Matrix calcTfMatrix(int screenWidth, int screenHeight, int videoWidth, int videoHeight)
    {
        double scaleHW = (double)videoHeight/videoWidth;
        int croppedWidth = screenWidth;
        int croppedHeight = (int)(screenWidth * scaleHW);
        if (screenHeight > croppedHeight) {
            croppedWidth = screenWidth;
        } else {
            croppedHeight = screenHeight;
            croppedWidth = (int)(screenHeight / scaleHW);
        }
        // When the video fills the screen exactly, as 1280x720 does on 1920x1080, the height is
        // cut by one pixel so the y scale is 1079/1080 rather than 1.
        if (screenWidth == croppedWidth && screenHeight == croppedHeight) {
            croppedHeight = croppedHeight - 1;
        }

        Matrix matrix = new Matrix();
        // A 0-degree rotation leaves the matrix unchanged; both pivots use integer halves of the
        // screen size.
        matrix.preRotate(0, screenWidth/2, screenHeight/2);
        matrix.preScale((float)croppedWidth/screenWidth, (float)croppedHeight/screenHeight,
                screenWidth/2, screenHeight/2);
        return matrix;
    }


    /********************************private variable for SelvirelManager********************************/
    public static SelvirelManager       m_instance = null;
    private final String                TAG = "SelvirelManager::@@";
    private Context                     m_appContext = null;
    private Selvirel                    m_selvirel = null;
    private castCbs                     m_castCbs = null;
    private VideoPlay                   m_videoPlay = null;
    private Handler                     m_uiHandler = null;
    private Handler                     m_paireHandler = null;
    private Handler                     m_selfHandler = null;
    private boolean                     m_isCast = false;
    /**
     * True while cast video runs through the conference path; it blocks a second conference start
     * and tells onCastEnd to undo that path.
     */
    private boolean                     m_isTf = false;
    private boolean                     m_needReqKeyFrame = false;
    /**
     * Counts the requests made in the current retry chain; reset to 0 when the chain or the cast
     * ends.
     */
    private int                         m_reqKeyFrameCount = 0;
    private ConferenceManager           m_conferenceManager = null;
    /**
     * Non-null once a conference surface is configured; from then on ConfigVideoPlay is ignored.
     */
    private Surface                     m_confPlaySurface = null;

    private int                         m_screenWidth = 0;
    private int                         m_screenHeight = 0;
    /**
     * Last reported video size, 0 until the first onVideoResolutionChanged.
     */
    private int                         m_videoWidth = 0;
    private int                         m_videoHeight = 0;
    private boolean                     m_isVideoPlay = false;
    private ExecutorService             m_asyncExec = null;

    private SelvirelManager()
    {
        m_conferenceManager = ConferenceManager.ins();
        m_asyncExec = Executors.newSingleThreadExecutor();

        // Handler() with no Looper argument binds to the constructing thread's Looper, so the
        // delayed key frame messages are handled on that thread.
        m_selfHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.MsgType.MST_TYPE_REQUEST_KEY_FRAME:
                    // request a key frame again every 2s, at most a few times
                    Log.e(TAG, "MST_TYPE_REQUEST_KEY_FRAME m_reqKeyFrameCount = " + m_reqKeyFrameCount);
                    // A message that arrives after onCastEnd has cleared the flag ends the chain
                    // without a request.
                    if (m_needReqKeyFrame) {
                        m_selvirel.RequsetKeyFrame();
                        m_reqKeyFrameCount++;
                        if (m_reqKeyFrameCount > 3) {
                            m_needReqKeyFrame = false;
                            m_reqKeyFrameCount = 0;
                        } else {
                            m_selfHandler.sendEmptyMessageDelayed(Constants.MsgType.MST_TYPE_REQUEST_KEY_FRAME, 2 * 1000);
                        }
                    }
                    break;
                default:
                    break;
            }
        } };
    }

}
