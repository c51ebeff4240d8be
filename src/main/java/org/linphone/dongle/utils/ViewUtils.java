package org.linphone.dongle.utils;

import android.view.View;

public class ViewUtils {

    private static final long MIN_CLICK_INTERVAL = 500;
    private static long lastClickTime;
    private static int lastClickViewId = View.NO_ID;

    /**
     * @return true for a second click on the same view within 500 ms, which should be ignored
     */
    public static synchronized boolean isInvalidClick(View view) {
        long now = System.currentTimeMillis();
        int id = view == null ? View.NO_ID : view.getId();
        boolean invalid = id == lastClickViewId && now - lastClickTime < MIN_CLICK_INTERVAL;
        if (!invalid) {
            lastClickTime = now;
            lastClickViewId = id;
        }
        return invalid;
    }
}
