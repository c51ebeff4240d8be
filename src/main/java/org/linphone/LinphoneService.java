/*
 * Starts the calling engine, listens to its call and registration events, and then sets up the
 * conference connection. A static field holds the running service so that other code can reach it
 * through instance() and isReady(). onCreate must run LinphoneManager.createAndStart before
 * LinphoneManager.getLc() is used. onDestroy reverses the setup: it clears the instance, detaches
 * the listener and then destroys the manager.
 */
package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.linphone.conference.ConferenceManager;
import org.linphone.conference.NetworkSubscriber;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Brings up the engine (LinphoneManager) and then the conference connection. It hands the call events to
 * ConferenceManager and sends every registration change as the REGISTATION_CHANGED broadcast.
 */
public class LinphoneService extends Service {
    /**
     * Set at the end of onCreate and cleared first in onDestroy, so it is null before the service
     * starts and after it stops.
     */
    private static LinphoneService instance;
    /**
     * Kept so that onDestroy can remove the same listener object that onCreate added.
     */
    private LinphoneCoreListenerBase mListener;

    public static boolean isReady() {
        return instance != null;
    }

    public static LinphoneService instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the getLc() call below needs the started manager.
        LinphoneManager.createAndStart(this);
        mListener = new LinphoneCoreListenerBase() {
            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
                // Only three states are forwarded and every other call state is ignored. The
                // incoming call passes the call object, while the later two pass only the remote
                // contact, so ConferenceManager must match them by contact.
                if (state == LinphoneCall.State.IncomingReceived) {
                    ConferenceManager.ins().callStart(call);
                } else if (state == LinphoneCall.State.StreamsRunning) {
                    ConferenceManager.ins().streamRunning(call.getRemoteContact());
                } else if (state == LinphoneCall.State.CallEnd) {
                    ConferenceManager.ins().callEnd(call.getRemoteContact());
                }
            }

            @Override
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String message) {
                // Any state other than RegistrationOk, including failure and progress, is sent as
                // REGIST_NOT_SUCCESS.
                sendBroadcast(new Intent(NetworkSubscriber.ACTION_REGISTATION_CHANGED).putExtra(NetworkSubscriber.REGIST_STATE,
                        state == LinphoneCore.RegistrationState.RegistrationOk ? NetworkSubscriber.REGIST_SUCCESS : NetworkSubscriber.REGIST_NOT_SUCCESS));
            }
        };
        LinphoneManager.getLc().addListener(mListener);
        instance = this;
        // Runs after the listener is attached, so ConferenceManager gets a handler that posts its
        // work to the main thread.
        ConferenceManager.ins().init(this, new Handler(Looper.getMainLooper()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and can only be started.
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // The listener is removed while the manager still exists, before LinphoneManager.destroy()
        // tears it down.
        LinphoneManager.getLc().removeListener(mListener);
        LinphoneManager.destroy();
        super.onDestroy();
    }
}
