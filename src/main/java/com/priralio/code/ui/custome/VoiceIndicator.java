/*
 * A volume panel whose seek bar is bound to the voice-call stream. show syncs the bar to the
 * current volume, makes the panel visible and stamps lastShowTime, and user changes write the
 * volume back and restamp it. A Timer task on a background thread checks once a second whether
 * five seconds have passed since the last stamp, then posts a message that the handler turns into
 * hide. release stops the timer and drops any queued messages.
 */
package com.priralio.code.ui.custome;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.priralio.code.util.DateUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.R;
import org.linphone.mediastream.Log;

public class VoiceIndicator extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private View parentView;

    /**
     * 声音seekbar
     */
    private SeekBar seekBar;

    private AudioManager mAudioManager;

    private Timer timer;

    private TimerTask task;

    private long lastShowTime;

    /**
     * Cleared by release so that a timer run already under way stops posting hide messages.
     */
    private boolean needCheck = true;

    /**
     * Created with no Looper argument, so it binds to the constructing thread's looper and hide
     * runs there, off the timer thread.
     */
    private Handler handler;

    private static final int MSG_HIDE_VOICE_INDICATOR = 10;

    public VoiceIndicator(Context context) {
        super(context);
        initView(context);
    }

    public VoiceIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VoiceIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    private void initView(Context context) {
        parentView = LayoutInflater.from(context).inflate(R.layout.layout_voice_indicator, this, true);

        seekBar = (SeekBar) parentView.findViewById(R.id.voiceSeekbar);

        seekBar.setOnSeekBarChangeListener(this);

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        initAutoHideTask();
    }

    /**
     * 通过handler+timer实现声音面板自动关闭功能
     */
    private void initAutoHideTask() {
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_HIDE_VOICE_INDICATOR:
                            hide();
                            break;
                    }
                }
            };
        }
        if (timer == null){
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    if (needCheck) {
                        if (needHide()) {
                            handler.sendEmptyMessage(MSG_HIDE_VOICE_INDICATOR);
                        }
                    }
                }
            };
        }
        // The first check runs three seconds after construction, then one runs every second.
        timer.schedule(task, 3 * 1000, 1000);
    }

    private boolean needHide() {
        // Zero means never shown, so nothing is hidden before the first show. Because checks run
        // once a second, a panel stamped at time t hides between t+5s and t+6s.
        if (lastShowTime == 0) return false;
        return DateUtils.getCurrentMillis() - lastShowTime > 5 * 1000;
    }

    public void show() {
        changeVoiceProgress();
        if (parentView != null) {
            parentView.setVisibility(VISIBLE);
        }
        // Stamping after becoming visible restarts the five-second countdown.
        lastShowTime = DateUtils.getCurrentMillis();
    }

    /**
     * 根据当前声音的播放声音改变seekbar显示进度
     */
    private void changeVoiceProgress() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        int maxNum = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int currentNum = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        Log.i("voice max num = " + maxNum + " , current voice num = " + currentNum);
        if (seekBar != null) {
            // The maximum is set before the progress so the progress is not clamped to an older
            // maximum. Setting the progress may call onProgressChanged, which writes the same
            // volume back and restamps the time.
            seekBar.setMax(maxNum);
            seekBar.setProgress(currentNum);
        }
    }

    public void hide() {
        if (parentView != null) {
            parentView.setVisibility(INVISIBLE);
        }
    }

    public void release() {
        needCheck = false;
        if (timer != null) {
            // Nulling task and timer after cancelling makes a repeated release skip this block.
            task.cancel();
            timer.cancel();
            task = null;
            timer = null;
        }
        if (handler != null) {
            // Removes hide messages already queued, so none reach hide after release.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.i("set voice num = " + progress);
        // A progress of zero is not written, so dragging to the left end leaves the stream volume
        // as it was.
        if (progress <= 0) return;
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        // Restamping keeps the panel visible while the volume is being adjusted.
        lastShowTime = DateUtils.getCurrentMillis();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Stamping when the drag ends starts the five-second countdown from the moment of release.
        lastShowTime = DateUtils.getCurrentMillis();
    }

}
