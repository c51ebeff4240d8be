/*
 * Offers three text buttons, negative, cancel and hang-up, in a popup placed with a gravity chosen
 * by the caller. show() makes the window focusable, shows it and registers it with KeyEventManager
 * under TAG, and the overridden dismiss() unregisters it under the same TAG. Every button click
 * dismisses first. After that, hang-up and negative call the matching HangupListener method, while
 * cancel reports nothing. Arrow keys and enter move through and click cancel, negative and hang-up
 * in that order through a TVKeyCodePerform. Hiding the negative button narrows the window from
 * half to a third of the screen width.
 */
package com.priralio.code.ui.pop;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.priralio.code.remotecontrol.IKeyActionListener;
import com.priralio.code.remotecontrol.KeyEventManager;
import com.priralio.code.remotecontrol.TVKeyCodePerform;
import com.priralio.code.util.PxDpUtils;

import java.util.ArrayList;
import java.util.List;

import org.linphone.R;
import org.linphone.mediastream.Log;

public class HangUpPopWindow extends SpecialPopupWindow implements View.OnClickListener, IKeyActionListener {
    private static final String TAG = "HangUpPopWindow";
    private Activity mContext;
    private HangupListener hangupListener;
    private TextView textHangup;
    private TextView textNegative;
    private TVKeyCodePerform tvKeyCodePerform;

    public HangUpPopWindow(Activity context) {
        mContext = context;
        initView();
    }

    private void initView() {

        View contentView = LayoutInflater.from(mContext).inflate(R.layout.pop_conference_hangup, null, false);

        textNegative = (TextView)contentView.findViewById(R.id.text_negative);
        TextView textCancel = (TextView)contentView.findViewById(R.id.text_cancel);
        textHangup = (TextView)contentView.findViewById(R.id.text_hangup);

        textNegative.setOnClickListener(this);
        textCancel.setOnClickListener(this);
        textHangup.setOnClickListener(this);

        setContentView(contentView);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setWidth(PxDpUtils.getScreenWidth(mContext) / 2);
        setTouchable(true);
        setOutsideTouchable(false);

        List<View> keyCodeViews = new ArrayList<>();
        keyCodeViews.add(textCancel);
        keyCodeViews.add(textNegative);
        keyCodeViews.add(textHangup);

        tvKeyCodePerform = new TVKeyCodePerform(keyCodeViews, null);
    }

    public void show(View anchor, int gravity) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // setFocusable only takes effect on the next show or update, so it must come before
        // showAtLocation.
        setFocusable(true);
        showAtLocation(anchor, gravity, 0, 0);
        // The key string here and in dismiss() must stay the same, or the window would keep
        // receiving key events after it closes.
        KeyEventManager.getInstance().regist(TAG, this);
    }

    @Override
    public void dismiss() {
        KeyEventManager.getInstance().unRegist(TAG);
        super.dismiss();
    }

    /**
     * Sets the activity window's alpha, for example 0.5f to dim it, and adds FLAG_DIM_BEHIND.
     * Nothing in this class resets either one, so a caller that dims the window must pass 1.0f
     * again to restore it.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams layoutParams = mContext.getWindow().getAttributes();
        layoutParams.alpha = bgAlpha;

        mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mContext.getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onClick(View view) {
        // Dismissing first means the window is closed and unregistered from key events before any
        // listener runs. A null listener still closes the window.
        dismiss();
        switch (view.getId()) {
            case R.id.text_negative:
                if(hangupListener != null) {
                    hangupListener.negativeClick(view);
                }
                break;
            case R.id.text_hangup:
                if(hangupListener != null) {
                    hangupListener.hangUp(view);
                }
                break;
            case R.id.text_cancel:
                break;
        }
    }

    public void updateHangupBtnText(String hangupBtnText) {
        // Null or empty text keeps the current label.
        if(TextUtils.isEmpty(hangupBtnText)) {
            return;
        }

        textHangup.setText(hangupBtnText);
    }

    public void showNegativeBtn(boolean isShow) {
        if(isShow) {
            textNegative.setVisibility(View.VISIBLE);
            // The width is recomputed to fit the buttons: on a 1920 px screen it is 960 px with
            // the negative button and 640 px without it.
            setWidth(PxDpUtils.getScreenWidth(mContext) / 2);
        } else {
            textNegative.setVisibility(View.GONE);
            setWidth(PxDpUtils.getScreenWidth(mContext) / 3);
        }
    }

    @Override
    public boolean handleAction(int keyCode, KeyEvent event) {
        Log.i(TAG, " handleAction event" + KeyEvent.keyCodeToString(keyCode));
        // Up or left moves focus back one step, down or right moves it forward, and enter or
        // center clicks the focused view. Every other key returns false, as does a null
        // tvKeyCodePerform.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return tvKeyCodePerform == null ? false : tvKeyCodePerform.updateFocus(-1);
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return tvKeyCodePerform == null ? false : tvKeyCodePerform.updateFocus(1);
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return tvKeyCodePerform == null ? false : tvKeyCodePerform.performClick();
        }
        return false;
    }

    @Override
    public boolean dispatchAction(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean interceptAction(int keyCode, KeyEvent event) {
        return false;
    }

    public void setHangupListener(HangupListener hangupListener) {
        this.hangupListener = hangupListener;
    }

    public interface HangupListener {
        /**
         * Each callback gets the clicked view; cancel has no callback.
         */
        void negativeClick(View view);
        void hangUp(View view);
    }
}
