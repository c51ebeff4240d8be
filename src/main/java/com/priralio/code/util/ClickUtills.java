/*
 * Debounces taps by comparing the current time with one static lastClickTime shared by all three
 * methods, so a tap accepted through any of them restarts the window for the others. The timestamp
 * moves only when a tap is accepted, so the window is measured from the last accepted tap; the
 * methods are synchronized on the class.
 */
package com.priralio.code.util;

import android.content.Context;
import android.view.ViewConfiguration;

import java.util.Calendar;

import org.linphone.innotrik.ToastUtils;

/**
 * 功能：屏蔽快速点击
 */


public class ClickUtills {
    /**
     * Starts at 0, so the first check after the class loads is accepted.
     */
    private static long lastClickTime;

    public synchronized static boolean isDoubleClick(Context context) {
        boolean isDoubleClick = false;
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Example with a 300 ms timeout: a tap accepted at 1000 ms; a tap at 1250 gives 250 ≤ 300,
        // is rejected with a toast, and the stored time stays 1000; a tap at 1350 gives 350 and is
        // accepted.
        if (currentTime - lastClickTime <= ViewConfiguration.getDoubleTapTimeout()) {
            isDoubleClick = true;
            ToastUtils.INSTANCE.showToast(context, "请点慢点哦！");
        } else {
            lastClickTime = currentTime;
        }
        return isDoubleClick;
    }

    public synchronized static boolean isDoubleClick(Context context, long doubleTapTime) {
        boolean isDoubleClick = false;
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (currentTime - lastClickTime <= doubleTapTime) {
            isDoubleClick = true;
            ToastUtils.INSTANCE.showToast(context, "请点慢点哦！");
        } else {
            lastClickTime = currentTime;
        }
        return isDoubleClick;
    }

    /**
     * Same rule with a caller-chosen window, but rejects silently and needs no Context.
     */
    public synchronized static boolean isFastClick(long doubleTapTime) {
        boolean isDoubleClick = false;
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (currentTime - lastClickTime <= doubleTapTime) {
            isDoubleClick = true;
        } else {
            lastClickTime = currentTime;
        }
        return isDoubleClick;
    }
}
