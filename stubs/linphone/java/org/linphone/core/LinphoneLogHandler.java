/* Stand-in of the linphone engine's log handler: receives each log line while log collection is on. */
package org.linphone.core;

public interface LinphoneLogHandler {
    void log(int priority, String tag, String message);
}
