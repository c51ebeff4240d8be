/*
 * Reads the callee from the core's current call and registers a call-state listener on the core in
 * onCreate. onDestroy removes the listener, so a closed screen stops reacting. The hang-up button
 * ends whatever call is current when tapped, then closes the screen without waiting for the end
 * state.
 */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * Shown while an outgoing call is set up (HomeActivity opens it): the callee and a hang-up. Once the streams run
 * the call screen takes over; an ended or failed call closes it.
 */
public class CallOutgoingActivity extends Activity {
    private LinphoneCoreListenerBase mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_outgoing);
        LinphoneCore lc = LinphoneManager.getLc();
        LinphoneCall call = lc.getCurrentCall();
        ((TextView) findViewById(R.id.contact_name)).setText(call == null ? "" : call.getRemoteContact());
        findViewById(R.id.outgoing_hang_up).setOnClickListener(v -> {
            LinphoneCall current = LinphoneManager.getLc().getCurrentCall();
            if (current != null) {
                LinphoneManager.getLc().terminateCall(current);
            }
            finish();
        });
        mListener = new LinphoneCoreListenerBase() {
            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
                // The listener reacts to state changes of any call on the core, not only the one
                // shown here.
                if (state == LinphoneCall.State.StreamsRunning) {
                    startActivity(new Intent(CallOutgoingActivity.this, CallActivity.class));
                    finish();
                } else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
                    finish();
                }
            }
        };
        lc.addListener(mListener);
    }

    @Override
    protected void onDestroy() {
        // The core may already be destroyed when the service stops, so the null-safe getter is
        // checked before removing the listener.
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.removeListener(mListener);
        }
        super.onDestroy();
    }
}
