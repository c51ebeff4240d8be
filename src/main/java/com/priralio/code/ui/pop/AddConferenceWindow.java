/*
 * Shows a popup anchored to the bottom of the screen, where the user types a conference number and
 * then confirms or cancels. The popup is half the screen width, focuses the number field, and lets
 * the soft keyboard resize the layout. show() registers with KeyEventManager under a fixed key,
 * and dismiss() unregisters the same key, so key callbacks only run between those two calls. When
 * AppConfig.isMobilePhone is false, a TVKeyCodePerform over the cancel and confirm buttons turns
 * D-pad keys into focus moves and clicks.
 */
package com.priralio.code.ui.pop;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priralio.code.base.AppConfig;
import com.priralio.code.remotecontrol.IKeyActionListener;
import com.priralio.code.remotecontrol.KeyEventManager;
import com.priralio.code.remotecontrol.TVKeyCodePerform;
import com.priralio.code.util.PxDpUtils;

import java.util.ArrayList;
import java.util.List;

import org.linphone.R;
import org.linphone.innotrik.ToastUtils;

public class AddConferenceWindow extends SpecialPopupWindow
        implements View.OnClickListener, IKeyActionListener {

    private Activity mContext;
    private ConfirmListener confirmListener;
    private EditText editNumber;

    /**
     * Built only when AppConfig.isMobilePhone is false.
     */
    private TVKeyCodePerform tvKeyCodePerform;

    public AddConferenceWindow(Activity context) {
        mContext = context;
        initView();
    }

    private void initView(){

        View rootView = LayoutInflater.from(mContext).inflate(R.layout.pop_add_conference, null, false);
        editNumber = rootView.findViewById(R.id.edit_conference_number);

        TextView textCancel = rootView.findViewById(R.id.text_cancel);
        TextView textConfirm = rootView.findViewById(R.id.text_confirm);

        textCancel.setOnClickListener(this);
        textConfirm.setOnClickListener(this);

        setContentView(rootView);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Half of the width that PxDpUtils reports for this activity's screen.
        setWidth(PxDpUtils.getScreenWidth(mContext) / 2);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        // The popup needs the input method, and the window resizes around the keyboard so the
        // number field stays usable while typing.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Focuses the number field first, so text typed right after the popup opens goes into it.
        editNumber.requestFocus();

        this.setAnimationStyle(R.style.popupwindow_from_bottom);

        if (!AppConfig.isMobilePhone) {
            List<View> viewList = new ArrayList<>();
            viewList.add(textCancel);
            viewList.add(textConfirm);

            // The list order sets the focus order: updateFocus(-1) moves toward cancel and
            // updateFocus(1) moves toward confirm.
            tvKeyCodePerform = new TVKeyCodePerform(viewList, null);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId){
            case R.id.text_cancel:
                close();
                break;
            case R.id.text_confirm:
                String numText = editNumber.getText().toString();
                // With an empty number the method shows a toast and returns. The window stays open
                // and the listener is not called.
                if (TextUtils.isEmpty(numText)){
                    ToastUtils.INSTANCE.showToast(mContext, "请输入会议号");
                    return;
                }
                // The listener is optional. The window closes after a valid confirm either way.
                if (confirmListener != null){
                    confirmListener.confirm(numText);
                }
                close();
                break;
            default:
                break;
        }
    }

    public void show(View view){
        // Offsets of 0,0 with Gravity.BOTTOM place the popup flush with the bottom of the anchor
        // view's window.
        showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // This registration key must match the one passed to unRegist in dismiss().
        KeyEventManager.getInstance().regist("AddConferenceWindow", this);
    }

    public void close(){
        dismiss();
    }

    /**
     * Every way the window closes (close(), a touch outside, back) comes here and unregisters it.
     */
    @Override
    public void dismiss() {
        KeyEventManager.getInstance().unRegist("AddConferenceWindow");
        super.dismiss();
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public interface ConfirmListener{
        void confirm(String conferenceNum);
    }

    @Override
    public boolean handleAction(int keyCode, KeyEvent event) {

        boolean handle = false;
        // Only up, down and center are handled. Every other key leaves handle false, so the event
        // is reported as not consumed.
        switch (keyCode){
            case KeyEvent.KEYCODE_DPAD_UP:
                handle = tvKeyCodePerform.updateFocus(-1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                handle = tvKeyCodePerform.updateFocus(1);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                handle = tvKeyCodePerform.performClick();
                break;
        }

        if (handle){
            return true;
        }

        return false;
    }

    @Override
    public boolean interceptAction(int keyCode, KeyEvent event) {
        // Never takes key events away from other listeners.
        return false;
    }

    @Override
    public boolean dispatchAction(int keyCode, KeyEvent event) {
        return false;
    }
}
