/*
 * Creates one core per process in createAndStart, set up from LinphonePreferences: video on or
 * off, the preferred video size, and one proxy config per saved account. The static accessors are
 * synchronized on the class, so creation, destroy and getLc never interleave. getLc returns null
 * before createAndStart and after destroy. A connectivity receiver, registered in the constructor
 * and unregistered in destroy, tells the core whether the network is reachable. Instance methods
 * wrap audio, call acceptance and camera choice around that same core.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

/**
 * Owns the core for LinphoneService: made in createAndStart with the saved accounts, which register,
 * and dropped in destroy. Network changes reach the core and go out as "org.alronor.networkchange".
 */
public class LinphoneManager {
    private static LinphoneManager instance;
    private final Context mServiceContext;
    private final AudioManager mAudioManager;
    private final LinphoneCore mLc;
    private boolean mProximitySensingEnabled;
    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // The network is reachable only when an active network exists and is connected.
            mLc.setSipNetworkReachable(info != null && info.isConnected());
            // Sent on every connectivity broadcast, whether or not reachability changed.
            context.sendBroadcast(new Intent("org.alronor.networkchange"));
        }
    };

    private LinphoneManager(Context c) {
        mServiceContext = c;
        mAudioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        mLc = LinphoneCoreFactory.instance().createLinphoneCore();
        LinphonePreferences prefs = LinphonePreferences.instance();
        mLc.enableVideo(prefs.isVideoEnabled());
        mLc.setPreferredVideoSizeByName(prefs.getPreferredVideoSize());
        // Accounts are read by index from 0 to count-1, the same keys that saveNewAccount writes.
        for (int i = 0; i < prefs.getAccountCount(); i++) {
            mLc.addProxyConfig(new LinphoneProxyConfig(prefs.getAccountUsername(i), prefs.getAccountDomain(i),
                    prefs.getAccountPassword(i)));
        }
        // Registered on the given context, which is the one destroy later unregisters from.
        c.registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized LinphoneManager createAndStart(Context c) {
        // Later calls return the existing manager and ignore the new context.
        if (instance == null) {
            instance = new LinphoneManager(c);
        }
        return instance;
    }

    public static synchronized void destroy() {
        if (instance == null) {
            return;
        }
        // The receiver is removed before the core is destroyed, so no later network broadcast
        // calls into it.
        instance.mServiceContext.unregisterReceiver(instance.mNetworkReceiver);
        instance.mLc.destroy();
        instance = null;
    }

    public static synchronized LinphoneManager getInstance() {
        return instance;
    }

    public static synchronized boolean isInstanciated() {
        return instance != null;
    }

    public static synchronized LinphoneCore getLc() {
        return instance != null ? instance.mLc : null;
    }

    /**
     * Same as getLc: null when no manager exists.
     */
    public static LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        return getLc();
    }

    /** One step of the in-call volume, up for a positive step and down otherwise. */
    public void adjustVolume(int step) {
        // Flag 0 shows no volume UI, and a step of 0 lowers the volume.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                step > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
    }

    public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
        try {
            mLc.acceptCallWithParams(call, params);
            return true;
        } catch (LinphoneCoreException e) {
            // A rejected accept is logged and reported as false instead of thrown.
            Log.i("Accept call failed ", e);
        }
        return false;
    }

    public void routeAudioToReceiver() {
        mAudioManager.setSpeakerphoneOn(false);
    }

    /** The stand-in core publishes no presence, so there is no status to change. */
    public void changeStatusToOnline() {
        Log.i("LinphoneManager ", "status online");
    }

    public void enableProximitySensing(boolean enable) {
        mProximitySensingEnabled = enable;
    }

    /** The camera after the current one; ArithmeticException when there is none. */
    public int getSwitchedCameraId() {
        // Wraps around: with 2 cameras and device 1, (1 + 1) % 2 gives 0.
        return (mLc.getVideoDevice() + 1) % AndroidCameraConfiguration.retrieveCameras().length;
    }

    public void restoreFrontAsDefault() {
        // Every front-facing camera is set in turn, so when there are several, the last one listed
        // wins.
        for (AndroidCameraConfiguration.AndroidCamera camera : AndroidCameraConfiguration.retrieveCameras()) {
            if (camera.frontFacing) {
                mLc.setVideoDevice(camera.id);
            }
        }
    }
}
