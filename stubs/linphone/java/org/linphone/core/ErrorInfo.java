/* Stand-in of the linphone engine's error info: why a call ended. */
package org.linphone.core;

public class ErrorInfo {
    private final Reason reason;
    private final String phrase;

    ErrorInfo(Reason reason, String phrase) {
        this.reason = reason;
        this.phrase = phrase;
    }

    public Reason getReason() {
        return reason;
    }

    public String getPhrase() {
        return phrase;
    }
}
