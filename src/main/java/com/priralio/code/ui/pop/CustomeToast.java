/*
 * Shows a message in a toast-like popup pinned to the bottom center of the window, 50 dp above the
 * edge. The popup is 40 dp tall and as wide as its content, and hide() dismisses it.
 */
package com.priralio.code.ui.pop;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priralio.code.util.PxDpUtils;

import org.linphone.R;

public class CustomeToast extends PopupWindow {
    private TextView textMsgContent;
    private Context mContext;
    private int toastOffsetY;

    public CustomeToast(Context context) {
        mContext = context;
        toastOffsetY = PxDpUtils.dp2px(mContext, 50);
        initView(R.layout.pop_custome_toast);
    }

    private void initView(int resourceId) {
        View rootView = LayoutInflater.from(mContext).inflate(resourceId, null, false);

        textMsgContent = (TextView)rootView.findViewById(R.id.text_msg_content);

        setContentView(rootView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(PxDpUtils.dipToPx(mContext, 40));
        setTouchable(true);
        setOutsideTouchable(false);
    }

    public void show(View anchor, String msgContent) {
        // A second show() while the popup is visible is dropped, so the earlier message stays and
        // the new text is never applied.
        if(isShowing()) {
            return;
        }

        textMsgContent.setText(msgContent);
        showAtLocation(anchor, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, toastOffsetY);
    }

    public void hide() {
        dismiss();
    }
}
