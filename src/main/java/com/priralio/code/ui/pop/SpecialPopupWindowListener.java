/*
 * Records the wall-clock time of each dismissal and reports whether more than 300 ms have passed
 * since then. For example, after a dismissal at 1000 ms, isHide() is false at 1200 ms and true at
 * 1301 ms.
 */
package com.priralio.code.ui.pop;

import android.widget.PopupWindow;

import java.util.Calendar;

public class SpecialPopupWindowListener implements PopupWindow.OnDismissListener{
    private long DISSMISS_THRESHHOLD = 300; //隐藏窗口后再次打开窗口的缓冲时长

    long lastDissmissTimeCatlog = 0;

    @Override
    public void onDismiss() {
        lastDissmissTimeCatlog = Calendar.getInstance().getTimeInMillis();
    }

    public boolean isHide() {
        return Calendar.getInstance().getTimeInMillis() - lastDissmissTimeCatlog > DISSMISS_THRESHHOLD;
    }
}
