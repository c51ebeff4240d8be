/*
 * Screen helpers of two kinds. Some send broadcasts with fixed action strings, asking whichever
 * receiver handles them to switch orientation or toggle the status bar. Others set system UI
 * visibility flags or the display cutout mode directly on an activity's window. hideSelfStatusBar
 * and showSelfStatusBar work as a pair. changeToFullScreen(Activity) ignores a null activity and
 * passes its decor view to the View overload.
 */
package org.linphone.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ScreenUtil {
    /**
     * Only sends an intent and changes nothing itself, so the effect depends on the receiver that
     * handles this action.
     */
    public final static void landscape(Context context){
        Intent landscapeIntent=new Intent("android.intent.action.landscape");
        context.sendBroadcast(landscapeIntent);
    }

    public final static void portrait(Context context){
        Intent portraitIntent=new Intent("android.intent.action.portrait");
        context.sendBroadcast(portraitIntent);
    }

    public static void setHideStatusbarOff(Context context) {
        Intent hideIntent = new Intent("android.intent.action.hide_statusbar_off");
        context.sendBroadcast(hideIntent);
    }

    public static void setHideStatusbarOn(Context context){
        Intent hideIntent=new Intent("android.intent.action.hide_statusbar_on");
        context.sendBroadcast(hideIntent);
    }

    public static void hideSelfStatusBar(Activity activity){
        View decorview = activity.getWindow().getDecorView();
        // With IMMERSIVE_STICKY, a swipe shows the bars for a moment, and they hide again without
        // these flags being cleared.
        decorview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public static void showSelfStatusBar(Activity activity){
        View decorview = activity.getWindow().getDecorView();
        // Clears the flags set by hideSelfStatusBar, so the status and navigation bars show again.
        decorview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * 将 Activity 的根布局设置为沉浸式全屏
     */
    public static void changeToFullScreen(Activity activity) {
        if (activity == null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        changeToFullScreen(decorView);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public static void setCutoutMode(Activity activity, int mode){
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = mode;
        // setAttributes applies the changed layout parameters to the window.
        window.setAttributes(lp);
    }

    public static void changeToFullScreen(View view) {
        // The LAYOUT_ flags let content draw under the system bars, and LAYOUT_STABLE keeps the
        // insets fixed while the bars appear or hide.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    }
}
