/*
 * A single shared instance refreshes a TextView with the call's upload loss rate and, while video
 * is on, its download loss and late rates. initCallStatsRefresher stops any running refresh, takes
 * the new call and view, and starts a self-repeating runnable on the main looper. release stops it
 * and drops both references. refresh dereferences call and infoView, so it may run only while both
 * are set.
 */
package com.priralio.code.ui.conference;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;

/**
 * Writes the current call's media statistics into the media-info view once a second.
 */
public class UpdateMediaStateTask {

    private static final long REFRESH_INTERVAL = 1000;
    /**
     * Created once with the first context passed in; contexts passed later are ignored.
     */
    private static UpdateMediaStateTask instance;

    private final Handler handler;
    private LinphoneCall call;
    private TextView infoView;
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Rescheduling after each refresh keeps it running every second until removeCallbacks.
            handler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    private UpdateMediaStateTask(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public static synchronized UpdateMediaStateTask getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateMediaStateTask(context);
        }
        return instance;
    }

    /**
     * @param mediaInfoView a TextView, or a layout whose first TextView gets the text
     */
    public void initCallStatsRefresher(LinphoneCall call, View mediaInfoView) {
        // Removing first keeps two refresh chains from running side by side.
        handler.removeCallbacks(refresher);
        this.call = call;
        this.infoView = findTextView(mediaInfoView);
        if (call != null && infoView != null) {
            handler.post(refresher);
        }
    }

    public void release() {
        handler.removeCallbacks(refresher);
        call = null;
        infoView = null;
    }

    private void refresh() {
        StringBuilder text = new StringBuilder();
        // String.format uses the default locale, so 2.36 shows as 2.4% or, in some locales, 2,4%.
        text.append("上行丢包率: ").append(String.format("%.1f%%", call.getUpLossRate()));
        LinphoneCallParams params = call.getCurrentParams();
        LinphoneCallStats videoStats = call.getVideoStats();
        if (params != null && params.getVideoEnabled() && videoStats != null) {
            text.append("\n下行丢包率: ").append(String.format("%.1f%%", videoStats.getLocalLossRate()));
            text.append("\n下行迟到率: ").append(String.format("%.1f%%", videoStats.getLocalLateRate()));
        } else {
            text.append("\n视频: 关闭");
        }
        infoView.setText(text);
    }

    /**
     * Searches depth-first, and the first TextView in child order wins; null when there is none,
     * which keeps the refresher from starting.
     */
    private static TextView findTextView(View view) {
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView child = findTextView(group.getChildAt(i));
                if (child != null) return child;
            }
        }
        return null;
    }
}
