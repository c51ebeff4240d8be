/*
 * Drives a status LED image from the core's SIP registration state. initView stores the ImageView,
 * marks it disconnected when no proxy is configured, and builds a core listener. onResume attaches
 * that listener and replays the default proxy's current state; onPause detaches it.
 * getStatusIconResource maps a registration state to a drawable. initView must run before
 * onResume, because onResume uses both the listener and the view.
 */
package org.linphone.conference;

import android.view.View;
import android.widget.ImageView;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.R;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Log;

public class StatusViewController {
    private ImageView statusLed;
    private LinphoneCoreListenerBase mListener;

    public void initView(ImageView statusLed){
        this.statusLed = statusLed;

        populateSliderContent();

        mListener = new LinphoneCoreListenerBase(){

            @Override
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String smessage) {
                // Events are ignored until the service is ready.
                if (!LinphoneService.isReady()) return;

                // A null proxy list shows the disconnected icon. Otherwise the view is made
                // visible, and the icon chosen below may still replace its image.
                if (lc.getProxyConfigList() == null) {
                    statusLed.setImageResource(R.drawable.led_disconnected);
                }else{
                    statusLed.setVisibility(View.VISIBLE);
                }

                // Only events for the default proxy update the icon. Events for other proxies are
                // ignored, unless there is no default proxy; then the event's own state is shown
                // without the registration check.
                if (lc.getDefaultProxyConfig() != null && lc.getDefaultProxyConfig().equals(proxy)) {
                    statusLed.setImageResource(getStatusIconResource(state, true));
                } else {
                    if (lc.getDefaultProxyConfig() == null){
                        statusLed.setImageResource(getStatusIconResource(state, false));
                    }
                }
            }
        };
    }

    private void populateSliderContent() {
        if(LinphoneManager.isInstanciated() && LinphoneManager.getLc() != null){
            // An empty proxy list marks the LED disconnected; otherwise the image is left as it is
            // until a registration event arrives.
            if( LinphoneManager.getLc().getProxyConfigList().length == 0){
                statusLed.setImageResource(R.drawable.led_disconnected);
            }
        }
    }

    private int getStatusIconResource(LinphoneCore.RegistrationState state, boolean defaultAccount) {
        try {
            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            // For a non-default account the registration check is skipped, so RegistrationOk alone
            // gives the connected icon.
            boolean isDefaultAccountConnected = true;
            if (defaultAccount) {
                isDefaultAccountConnected = lc != null
                        && lc.getDefaultProxyConfig() != null
                        && lc.getDefaultProxyConfig().isRegistered();
            }
            // For example, RegistrationOk for the default proxy while isRegistered is false gives
            // led_disconnected, not led_connected.
            if (state == LinphoneCore.RegistrationState.RegistrationOk && isDefaultAccountConnected) {
                return R.drawable.led_connected;
            } else if (state == LinphoneCore.RegistrationState.RegistrationProgress) {
                return R.drawable.led_inprogress;
            } else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
                return R.drawable.led_error;
            }
            return R.drawable.led_disconnected;
        } catch (Exception e) {
            Log.e(e);
            return R.drawable.led_disconnected;
        }
    }

    public void onResume() {

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

        if (lc != null) {
            lc.addListener(mListener);
            LinphoneProxyConfig proxy = lc.getDefaultProxyConfig();
            if (proxy != null) {
                // Replaying the current state makes the LED correct right after resume, without
                // waiting for a new event; the message is null.
                mListener.registrationState(lc, proxy, proxy.getState(), null);
            }

            // During a call or conference the icon is set again from the default proxy's state, or
            // to disconnected if there is no default proxy.
            if (lc.getCurrentCall() != null || lc.getConferenceSize() > 1 || lc.getCallsNb() > 0) {

                if (lc.getDefaultProxyConfig() == null){
                    statusLed.setImageResource(R.drawable.led_disconnected);
                }else{
                    statusLed.setImageResource(getStatusIconResource(lc.getDefaultProxyConfig().getState(), true));
                }
            }

        }

    }

    public void onPause() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            // Detaching stops updates to the view while paused.
            lc.removeListener(mListener);
        }

    }
}
