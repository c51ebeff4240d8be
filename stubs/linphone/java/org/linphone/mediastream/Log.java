/*
 * Stand-in for the linphone SDK's mediastream Log (the native SIP/video engine is not available here).
 * Joins its arguments into one line and hands it to android.util.Log.
 */
package org.linphone.mediastream;

public final class Log {
    private static final String TAG = "Linphone";

    private Log() {
    }

    public static void d(Object... objects) {
        android.util.Log.d(TAG, toString(objects));
    }

    public static void i(Object... objects) {
        android.util.Log.i(TAG, toString(objects));
    }

    public static void w(Object... objects) {
        android.util.Log.w(TAG, toString(objects));
    }

    public static void e(Object... objects) {
        android.util.Log.e(TAG, toString(objects));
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
