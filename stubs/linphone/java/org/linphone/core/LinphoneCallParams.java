/* Stand-in of the linphone engine's call parameters. */
package org.linphone.core;

public class LinphoneCallParams {
    private final boolean videoEnabled;
    private boolean lowBandwidth;

    LinphoneCallParams(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    /**
     * Only stored here; in linphone, low-bandwidth mode lowers the call's bitrate.
     */
    public void enableLowBandwidth(boolean enable) {
        lowBandwidth = enable;
    }
}
