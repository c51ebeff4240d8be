/*
 * Lets the user pick one of three ServerConfig modes with radio buttons, then confirm or cancel.
 * show() takes the current mode, checks the matching radio button and centers the window. After
 * that, the group's change listener keeps currentType in step with the checked button. Confirm
 * reports currentType to the ConfirmListener and then closes; cancel only closes. While the window
 * is showing it is registered with KeyEventManager, so D-pad keys can move focus between the
 * cancel and confirm texts and click them. The focus helper for this is built only when
 * AppConfig.isMobilePhone is false.
 */
package com.priralio.code.ui.pop;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priralio.code.base.AppConfig;
import com.priralio.code.base.net.detectnetwork.ServerConfig;
import com.priralio.code.remotecontrol.IKeyActionListener;
import com.priralio.code.remotecontrol.KeyEventManager;
import com.priralio.code.remotecontrol.TVKeyCodePerform;
import com.priralio.code.util.PxDpUtils;

import java.util.ArrayList;
import java.util.List;

import org.linphone.R;

public class ConfigServerPopWindow extends SpecialPopupWindow implements View.OnClickListener, IKeyActionListener {
    private int currentType;
    private RadioGroup radioGroup;
    private RadioButton radioDefault;
    private RadioButton radioMcu;
    private RadioButton radioCloud;
    private Activity mContext;
    private ConfirmListener confirmListener;
    private TVKeyCodePerform tvKeyCodePerform;

    public ConfigServerPopWindow(Activity context) {
        mContext = context;
        initView();
    }

    private void initView() {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.pop_config_server, null, false);
        radioGroup = contentView.findViewById(R.id.radio_group_server);
        radioDefault = contentView.findViewById(R.id.radio_server_default);
        radioMcu = contentView.findViewById(R.id.radio_server_mcu);
        radioCloud = contentView.findViewById(R.id.radio_server_cloud);
        TextView txtNegative = contentView.findViewById(R.id.text_cancel);
        TextView txtPositive = contentView.findViewById(R.id.text_confirm);

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onCheckedChanged(group, checkedId));
        txtNegative.setOnClickListener(this);
        txtPositive.setOnClickListener(this);

        setContentView(contentView);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // The width is three quarters of the screen width in pixels, for example 1440 px on a
        // screen 1920 px wide.
        setWidth(PxDpUtils.getScreenWidth(mContext) * 3 / 4);
        setTouchable(true);
        setOutsideTouchable(true);

        // The list order, cancel then confirm, is the order passed to TVKeyCodePerform, which
        // steps forward and back through it.
        if(!AppConfig.isMobilePhone) {
            List<View> views = new ArrayList<>();
            views.add(txtNegative);
            views.add(txtPositive);

            tvKeyCodePerform = new TVKeyCodePerform(views, null);
        }
    }

    /**
     * Maps the checked radio id to its ServerConfig mode. An id outside the three leaves
     * currentType unchanged.
     */
    private void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radio_server_cloud:
                currentType = ServerConfig.CONFIG_MUST_CLOUD;
                break;
            case R.id.radio_server_default:
                currentType = ServerConfig.CONFIG_DEFAULT_MCU;
                break;
            case R.id.radio_server_mcu:
                currentType = ServerConfig.CONFIG_MUST_MCU;
                break;
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.text_cancel:
                close();
                break;
            case R.id.text_confirm:
                if(confirmListener != null) {
                    // The listener runs before close(), so it gets the selection while the window
                    // is still showing. Without a listener, confirm only closes the window.
                    confirmListener.confirm(currentType);
                }
                close();
                break;
        }
    }

    public void show(View view, int sipCloudImpl) {
        // currentType is set first, so confirming without touching a radio reports the mode that
        // was passed in. If setChecked below changes the selection, the change listener writes the
        // matching value back.
        currentType = sipCloudImpl;
        switch (currentType) {
            case ServerConfig.CONFIG_DEFAULT_MCU:
                radioDefault.setChecked(true);
                break;
            case ServerConfig.CONFIG_MUST_MCU:
                radioMcu.setChecked(true);
                break;
            case ServerConfig.CONFIG_MUST_CLOUD:
                radioCloud.setChecked(true);
                break;
        }

        showAtLocation(view, Gravity.CENTER, 0, 0);
        // Registered after showing so key events reach this window. dismiss() must unregister
        // under the same key string.
        KeyEventManager.getInstance().regist("ConfigServerPopWindow", this);
    }

    public void close() {
        dismiss();
    }

    /**
     * Every way the window closes (close(), a touch outside, the system) comes here and
     * unregisters it.
     */
    @Override
    public void dismiss() {
        KeyEventManager.getInstance().unRegist("ConfigServerPopWindow");
        super.dismiss();
    }

    @Override
    public boolean handleAction(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return tvKeyCodePerform.updateFocus(1);
            case KeyEvent.KEYCODE_DPAD_UP:
                return tvKeyCodePerform.updateFocus(-1);
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return tvKeyCodePerform.performClick();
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

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Receives the ServerConfig mode that was selected when confirm was pressed.
     */
    public interface ConfirmListener {
        void confirm(int type);
    }
}
