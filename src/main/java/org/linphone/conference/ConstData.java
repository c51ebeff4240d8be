/*
 * Shared constants, including the log tag and Protocol, which maps each URL scheme to the prefix
 * used to build request and socket URLs.
 */
package org.linphone.conference;

public class ConstData {
    public static final String TAG = "hute ";
    public static final String SERVER_IP = "203.0.113.10";
    public static final int CALL_CONFERENCE_LENGTH = 18;

    public enum Protocol {
        https("https://"),
        http("http://"),
        wss("wss://"),
        ws("ws://");
        private String protocol;

        Protocol(String protocol) {
            this.protocol = protocol;
        }

        /**
         * The prefix already ends in "://", so callers append the host straight after it, for
         * example wss plus the proxy domain.
         */
        public String value() {
            return this.protocol;
        }
    }
}
