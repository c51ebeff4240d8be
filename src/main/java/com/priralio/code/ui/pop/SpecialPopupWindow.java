/*
 * A PopupWindow that records when it was last dismissed, so callers can ask isHide() whether more
 * than the buffer time has passed since then. Every constructor installs one internal dismiss
 * listener on the superclass. That listener first stamps the time in a SpecialPopupWindowListener,
 * then forwards to any listener the caller has set. setOnDismissListener is overridden to store
 * the caller's listener instead of replacing the internal one, so the timestamp keeps updating.
 */
package com.priralio.code.ui.pop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

public class SpecialPopupWindow extends PopupWindow {

    private SpecialPopupWindowListener specialPopupWindowListener;
    private OnDismissListener onDismissListener;


    public SpecialPopupWindow(Context context) {
        super(context);
        initDismissListener();
    }

    public SpecialPopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDismissListener();
    }

    public SpecialPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDismissListener();
    }

    public SpecialPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDismissListener();
    }

    public SpecialPopupWindow() {
        super();
        initDismissListener();
    }

    public SpecialPopupWindow(View contentView) {
        super(contentView);
        initDismissListener();
    }

    public SpecialPopupWindow(int width, int height) {
        super(width, height);
        initDismissListener();
    }

    public SpecialPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
        initDismissListener();
    }

    public SpecialPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        initDismissListener();
    }

    /**
     * 距离上次隐藏是否已超过缓冲时长
     */
    public boolean isHide() {
        // Before any dismissal the stored time is 0, so this returns true.
        return specialPopupWindowListener.isHide();
    }

    /**
     * 设置dismis 监听器
     */
    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        // The listener is only stored here. The wrapper from initDismissListener calls it after
        // taking the timestamp, and passing null stops the forwarding.
        this.onDismissListener = onDismissListener;
    }

    //初始化 dismisListener
    private void initDismissListener() {
        specialPopupWindowListener = new SpecialPopupWindowListener();
        super.setOnDismissListener(() -> {
            specialPopupWindowListener.onDismiss();
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        });
    }
}
