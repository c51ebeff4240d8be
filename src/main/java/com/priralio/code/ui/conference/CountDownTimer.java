package com.priralio.code.ui.conference;

import android.content.Context;
import android.os.Handler;

/**
 * Limits the length of one conference: when the time is up the finish callback ends it.
 */
public class CountDownTimer {

    /** Longest conference, in milliseconds. */
    private static final long CONFERENCE_DURATION = 2 * 60 * 60 * 1000L;

    public interface FinishCallback {
        void finshConference();
    }

    private Handler handler;
    private FinishCallback finishCallback;
    private final Runnable finishRunnable = () -> {
        if (finishCallback != null) finishCallback.finshConference();
    };

    private static final class SingleHolder {
        private static final CountDownTimer instance = new CountDownTimer();
    }

    public static CountDownTimer getInstance() {
        return SingleHolder.instance;
    }

    /**
     * Starts counting again from the full duration, on the context's main thread.
     */
    public void start(Context context) {
        release();
        handler = new Handler(context.getMainLooper());
        handler.postDelayed(finishRunnable, CONFERENCE_DURATION);
    }

    public void setFinishCallback(FinishCallback finishCallback) {
        this.finishCallback = finishCallback;
    }

    public void release() {
        if (handler != null) {
            handler.removeCallbacks(finishRunnable);
            handler = null;
        }
        finishCallback = null;
    }
}
