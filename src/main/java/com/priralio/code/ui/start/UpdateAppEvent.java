/*
 * Carries an app-update notice: either a state code with a download address, or a cancel flag.
 */
package com.priralio.code.ui.start;

public class UpdateAppEvent {
    public int state;
    public String downloadAddress;
    public boolean cancel;

    public UpdateAppEvent(boolean cancel) {
        this.cancel = cancel;
    }

    public UpdateAppEvent(int state, String downloadAddress) {
        this.state = state;
        this.downloadAddress = downloadAddress;
    }
}
