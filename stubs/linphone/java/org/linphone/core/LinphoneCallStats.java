/* Stand-in of the linphone engine's stream statistics: in-process streams lose and delay nothing. */
package org.linphone.core;

public class LinphoneCallStats {
    public float getLocalLossRate() {
        return 0f;
    }

    public float getLocalLateRate() {
        return 0f;
    }
}
