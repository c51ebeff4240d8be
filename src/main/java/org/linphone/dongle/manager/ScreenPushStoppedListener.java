/*
 * Callback invoked when a screen push ends or is interrupted by a call.
 */
package org.linphone.dongle.manager;

public interface ScreenPushStoppedListener {
    void screenPushStopped();
}
