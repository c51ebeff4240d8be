/*
 * Stand-in for the linphone SDK's mediastream Log (the native SIP/video engine is not available here).
 * Joins its arguments into one line and hands it to LinphoneCoreFactory's log settings.
 */
package org.linphone.mediastream;

import org.linphone.core.LinphoneCoreFactory;

public final class Log {
    private Log() {
    }

    public static void d(Object... objects) {
        LinphoneCoreFactory.instance().log(android.util.Log.DEBUG, toString(objects));
    }

    public static void i(Object... objects) {
        LinphoneCoreFactory.instance().log(android.util.Log.INFO, toString(objects));
    }

    public static void w(Object... objects) {
        LinphoneCoreFactory.instance().log(android.util.Log.WARN, toString(objects));
    }

    public static void e(Object... objects) {
        LinphoneCoreFactory.instance().log(android.util.Log.ERROR, toString(objects));
    }

    private static String toString(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            if (o instanceof Throwable) {
                sb.append(android.util.Log.getStackTraceString((Throwable) o));
            } else {
                sb.append(o);
            }
        }
        return sb.toString();
    }
}
