/*
 * Full-screen host for the video test: it turns the screen on, shows over the lock screen, keeps
 * the display awake and adds a VideoTestFragment to the container view. It registers a listener
 * with ScreenPushController so that when the push stops, a message to its handler finishes the
 * activity; onDestroy replaces that listener with null.
 */
package org.linphone.dongle.test;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.WindowManager;

import org.linphone.R;
import org.linphone.dongle.manager.ScreenPushController;
import org.linphone.dongle.manager.ScreenPushStoppedListener;

public class VideoPushActivity extends Activity{

    private static final int DESTROY_SELF = 1;
    private ScreenPushStoppedListener screenPushStoppedListener;
    /**
     * Created on the main thread, so finish() runs on the main looper whichever thread calls the
     * stop listener.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == DESTROY_SELF) {
                Log.i("hute ", "destroy self");
                VideoPushActivity.this.finish();
            }
            return true;
        }
    });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_video);
        showFragment(new VideoTestFragment(), R.id.container);
        // The listener only posts DESTROY_SELF; the activity finishes later, when the main looper
        // handles it.
        screenPushStoppedListener = () -> handler.sendEmptyMessage(DESTROY_SELF);
        ScreenPushController.ins().registerScreenPushStoppedListener(screenPushStoppedListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ScreenPushController.ins().registerScreenPushStoppedListener(null);
    }

    /**
     * Adds rather than replaces, so each call stacks another fragment in viewId; commit() applies
     * the transaction asynchronously.
     */
    protected void showFragment(Fragment fragment, int viewId) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(viewId, fragment);
        transaction.commit();
    }
}
