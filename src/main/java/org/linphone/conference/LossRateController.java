/*
 * Polls the current Linphone call every three seconds on a Timer thread and shows a poor-network
 * tip anchored to a TextView when loss exceeds a threshold, hiding it otherwise. Upstream loss is
 * checked first. Downstream loss counts only with video on and adds the video stream's local loss
 * and late rates. Toast changes are posted to the handler given to init. init is ignored while a
 * timer exists, and unInit cancels the timer so init can start again.
 */
package org.linphone.conference;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.priralio.code.ui.pop.CustomeToast;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;

/**
 * 丢包率监控，如果丢包率超过一定值则在界面给用户提示
 *
 */
public class LossRateController {
    /**
     * Compared with a strict greater-than, so a rate of exactly 3.0 does not show the tip.
     */
    private static final float SHOW_STREAM_LOASS_TIPS_THRESHOLD = 3.0f; // 丢包率提示阈值
    private Timer timer;
    private CustomeToast customeToast; // 提示弹出框
    private TextView textView;
    private Handler handler;
    private Context context;

    /**
     * @param textView 网络提示弹出框所依附的 TextView
     */
    public void init(Context context, Handler handler, TextView textView) {
        if (timer != null) return;
        this.textView = textView;
        this.handler = handler;
        this.context = context;
        customeToast = new CustomeToast(context);
        // Runs once on the caller's thread before the timer starts; the timer's first run also
        // fires at once, with zero delay.
        refreshStatus();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshStatus();
            }
        }, 0, 3*1000);
    }

    private void refreshStatus() {
        // 注意 LinphoneManager 有可能已经销毁了
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() == null) return;
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        if (call == null) return;
        synchronized(LinphoneManager.getLc()) {
            float upLossRate = call.getUpLossRate();
            // 如果本地发出的包，到远端的丢包率大于3个百分点 则在UI上给出网络状态较差的提示
            if (upLossRate > SHOW_STREAM_LOASS_TIPS_THRESHOLD) {
                Log.i("hute ", "up loss rate greater than 3%, upLossRate = "+upLossRate);
                showNetTips(true);
                return;
            }
            // 如果远端发过来的包的丢包率大于3个百分点 则在UI上给出网络状态较差的提示
            float downLossRate = getDownLossRate(call);
            if (downLossRate > SHOW_STREAM_LOASS_TIPS_THRESHOLD) {
                showNetTips(true);
                return;
            }
            showNetTips(false);
        }
    }

    private float getDownLossRate(LinphoneCall call) {
        LinphoneCallParams params;
        LinphoneCallStats videoStats;
        params = call.getCurrentParams();
        // Without video, downstream loss counts as 0, so only upstream loss can trigger the tip.
        if (params == null || !params.getVideoEnabled()) return 0.0f;
        videoStats = call.getVideoStats();
        if (videoStats == null) {
            return 0.0f;
        }
        float localLossRate = videoStats.getLocalLossRate();
        float localLateRate = videoStats.getLocalLateRate();
        // Late packets count as lost here, e.g. 2.0 loss plus 1.5 late gives 3.5, which is above
        // the threshold and shows the tip.
        float downLossRate = localLossRate + localLateRate;
        if (downLossRate > SHOW_STREAM_LOASS_TIPS_THRESHOLD) {
            Log.i("hute ","localLossRate = "+localLossRate+" localLateRate = "+localLateRate);
        }
        return downLossRate;
    }

    private void showNetTips(boolean isShow) {
        // Posted rather than called directly because this runs on the Timer thread, and views may
        // only be touched from the thread that owns them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    customeToast.show(textView,"当前网络较差，可能影响音视频连接质量");
                } else {
                    customeToast.hide();
                }
            }
        });
    }

    public void unInit() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private int getDrawable(float lossRate) {
        if (lossRate < 0.01f) {
            return R.drawable.id_bg_green;
        } else if (lossRate <  0.03f) {
            return R.drawable.id_bg_orange;
        } else {
            return R.drawable.id_bg_red;
        }
    }
}
