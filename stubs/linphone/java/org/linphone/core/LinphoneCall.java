/*
 * Stand-in of the linphone engine's call: one call between this core and a peer of the in-process SIP network.
 * Media are not carried; the call keeps its state, parameters and the view settings the app gives it.
 */
package org.linphone.core;

public class LinphoneCall {
    public enum State {
        IncomingReceived, OutgoingInit, OutgoingProgress, StreamsRunning, Error, CallEnd
    }

    final String peer;
    private final String remoteContact;
    volatile State state = State.IncomingReceived;
    LinphoneCallParams params;
    ErrorInfo errorInfo;
    private final LinphoneCallStats videoStats = new LinphoneCallStats();
    private float zoomFactor = 1f, zoomCx = 0.5f, zoomCy = 0.5f;
    private int bigWindowDecType;

    LinphoneCall(String peer, String domain) {
        this.peer = peer;
        this.remoteContact = "sip:" + peer + "@" + domain;
    }

    public State getState() {
        return state;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public LinphoneCallParams getCurrentParams() {
        return params;
    }

    public LinphoneCallStats getVideoStats() {
        return videoStats;
    }

    public float getUpLossRate() {
        return 0f;
    }

    public void zoomVideo(float factor, float cx, float cy) {
        zoomFactor = factor;
        zoomCx = cx;
        zoomCy = cy;
    }

    /** 0 = the engine's own (native) decoding of the big window. */
    public void setBigWindowDecType(int type) {
        bigWindowDecType = type;
    }
}
