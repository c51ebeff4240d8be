/*
 * Stand-in of the linphone engine's factory: makes the in-process core and holds the log settings that
 * org.linphone.mediastream.Log follows (logcat in debug mode, the log handler while log collection is on).
 */
package org.linphone.core;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory instance = new LinphoneCoreFactory();
    private volatile LinphoneLogHandler logHandler;
    private volatile boolean logCollection;
    private volatile boolean debug = true;
    private volatile String tag = "Linphone";

    public static LinphoneCoreFactory instance() {
        return instance;
    }

    public LinphoneCore createLinphoneCore() {
        return new LinphoneCore();
    }

    public void setLogHandler(LinphoneLogHandler handler) {
        logHandler = handler;
    }

    /** The engine's own log files would go here; the collected lines go to the log handler instead. */
    public void setLogCollectionPath(String path) {
    }

    public void enableLogCollection(boolean enable) {
        logCollection = enable;
    }

    public void setDebugMode(boolean enable, String tag) {
        debug = enable;
        this.tag = tag;
    }

    public void log(int priority, String message) {
        if (debug) {
            android.util.Log.println(priority, tag, message);
        }
        LinphoneLogHandler handler = logHandler;
        if (logCollection && handler != null) {
            handler.log(priority, tag, message);
        }
    }
}
