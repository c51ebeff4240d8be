/*
 * Singleton that turns native screen-push video start and stop events into per-stream VideoDummy
 * workers, encoder settings and an on-screen activity. startVideoPush sets the connection encoder,
 * and outside a conference it also opens the push activity and adds a call listener. stopVideoPush
 * stops that stream's worker, removes the listener and tells the registered
 * ScreenPushStoppedListener. Stream state lives in a 16-slot array indexed by video_id, so ids
 * must be 0 to 15. show and hide walk every live slot and reset each connection's encoder to
 * match.
 */
package org.linphone.dongle.manager;

import android.util.Log;

import com.peldazo.wirelessdisplay.ScreenPushNative;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.conference.ConferenceManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.dongle.eshow.VideoDummy;

public class ScreenPushController {
    private static final String TAG = "ScreenPush";
    /**
     * Eager single instance returned by ins(); the private constructor keeps other code from
     * creating more.
     */
    private static final ScreenPushController controller = new ScreenPushController();
    private static final int DUMMY_SIZE = 16;
    final int ENCODER_RC_CRF = 55;
    final int ENCODER_RC_ABR = 56;
    final int ENCODER_RC_CQP = 57;
    final int ENCODER_1080 = 5;
    final int ENCODER_720 = 6;
    /**
     * One slot per video_id; a null slot means no stream is active for that id.
     */
    private VideoDummy[] mVideoDummy = new VideoDummy[DUMMY_SIZE];
    private LinphoneCoreListenerBase mListener;
    private ScreenPushStoppedListener screenPushStoppedListener;

    private ScreenPushController() {
    }

    public static ScreenPushController ins() {
        return controller;
    }

    public void startVideoPush(int video_id, int conn_id) {
        Log.d(TAG, "SV_HD_CONN_VIDEO_START: video_id=" + video_id + ",conn_id=" + conn_id);
        ScreenPushNative.nativeMAINConnOpt(conn_id, ENCODER_720);
        // In a conference no activity is opened and no call listener is added, and the dummy
        // starts hidden.
        boolean inConference = ConferenceManager.ins().inConference();
        if (!inConference) {
            LinphoneActivity.instance().startVideoPushActivity(video_id);
            registerListener();
        }
        startDummy(video_id, conn_id, !inConference);
    }

    private void registerListener() {
        mListener = new LinphoneCoreListenerBase() {

            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
                // Fires on any call state change while at least one call exists; for example, an
                // incoming call makes getCallsNb() 1 and ends the push screen.
                if (lc.getCallsNb() != 0) {
                    Log.i("hute ", "in comming call, finish Screen Push activity ");
                    notifyFinish();
                }
            }
        };
        // The listener is attached only when the core exists.
        LinphoneCore lcIfManagerNotDestroyedOrNull = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lcIfManagerNotDestroyedOrNull != null)
            lcIfManagerNotDestroyedOrNull.addListener(mListener);
    }

    private void notifyFinish() {
        if (screenPushStoppedListener != null) {
            screenPushStoppedListener.screenPushStopped();
        }
    }

    public void registerScreenPushStoppedListener(ScreenPushStoppedListener screenPushStoppedListener) {
        this.screenPushStoppedListener = screenPushStoppedListener;
    }

    private void startDummy(int video_id, int conn_id, boolean show) {
        // An existing dummy is reused: its show flag is not changed here, but its thread start is
        // called again and the encoder is reset from the new show value.
        if (mVideoDummy[video_id] == null) {
            mVideoDummy[video_id] = new VideoDummy(video_id, conn_id);
            mVideoDummy[video_id].setShow(show);
        }
        mVideoDummy[video_id].start_video_dummy_thread();
        changeConnectEncoder(conn_id, show);
        Log.d(TAG, "设置分辨率");
    }

    public void stopVideoPush(int video_id, int conn_id) {
        Log.d(TAG, "SV_HD_CONN_VIDEO_STOP: video_id=" + video_id + ",conn_id=" + conn_id);
        stopDummy(video_id);
        unregisterListener();
        // The listener is notified even when no dummy existed for video_id.
        notifyFinish();
    }

    private void unregisterListener() {
        LinphoneCore lcIfManagerNotDestroyedOrNull = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lcIfManagerNotDestroyedOrNull != null && mListener != null) {
            lcIfManagerNotDestroyedOrNull.removeListener(mListener);
            mListener = null;
        }
    }

    private void stopDummy(int video_id) {
        if (mVideoDummy[video_id] != null) {
            mVideoDummy[video_id].stop_video_dummy_thread();
            mVideoDummy[video_id] = null;
        }
    }

    public void show() {
        setShow(true);
    }

    private void setShow(boolean show) {
        Log.i("hute ", "setShow activity " + show);
        // Covers every slot, so all active streams switch together.
        for (int i = 0; i < DUMMY_SIZE; i++) {
            VideoDummy videoDummy = mVideoDummy[i];
            if (videoDummy != null) {
                videoDummy.setShow(show);
                changeConnectEncoder(videoDummy.getConnId(), show);
            }
        }
    }

    private void changeConnectEncoder(int conn_id, boolean show) {
        // Both branches pass the same values except the third argument: 30 when shown, 15 when
        // hidden.
        if (show) {
            ScreenPushNative.nativeResetConnectEncoder(conn_id, ENCODER_1080, 30, 30, ENCODER_RC_CRF, 26);
        } else {
            ScreenPushNative.nativeResetConnectEncoder(conn_id, ENCODER_1080, 15, 30, ENCODER_RC_CRF, 26);
        }
    }

    public void hide() {
        setShow(false);
    }
}
