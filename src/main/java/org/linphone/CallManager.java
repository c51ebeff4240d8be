/*
 * Pushes the core's current settings onto the ongoing call by resending call params built from
 * that call; with no core or no current call, updateCall does nothing.
 */
package org.linphone;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/** Applies changed core settings (camera, video) to the current call. */
public class CallManager {
    private static final CallManager instance = new CallManager();

    public static CallManager getInstance() {
        return instance;
    }

    public void updateCall() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        LinphoneCall call = lc != null ? lc.getCurrentCall() : null;
        if (call != null) {
            lc.updateCall(call, lc.createCallParams(call));
        }
    }
}
