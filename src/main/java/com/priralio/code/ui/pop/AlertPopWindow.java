/*
 * Shows an alert popup whose layout, texts, size, animation and listeners come from an
 * AlertBuilder, and whose view is built as soon as build() runs. Each button click passes the
 * builder's current actionType to its listener, so one window can serve several actions through
 * updateActionType. show() sets focus, displays the window and registers with KeyEventManager.
 * dismiss() unregisters it, and handleAction maps D-pad keys to focus moves and clicks on the
 * cancel and confirm buttons.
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

import java.util.ArrayList;
import java.util.List;

import org.linphone.R;
import org.linphone.mediastream.Log;

public class AlertPopWindow extends SpecialPopupWindow
        implements View.OnClickListener, IKeyActionListener {

    /**
     * Also the key used to register and unregister with KeyEventManager, so show() and dismiss()
     * always use the same key.
     */
    private static final String TAG = AlertPopWindow.class.getSimpleName();

    private Activity mContext;
    private AlertBuilder builder;
    private TextView textContent;

    private TVKeyCodePerform tvKeyCodePerform;

    public AlertPopWindow(Activity mContext, AlertBuilder builder) {
        this.mContext = mContext;
        this.builder = builder;
        // Inflates builder.contentViewId. That layout must contain text_title, text_content,
        // text_cancel, text_confirm, text_negative and negative_divider, because each one is used
        // without a null check.
        initView(builder.contentViewId);
    }

    private void initView(int viewId){
        View rootView = LayoutInflater.from(mContext).inflate(viewId, null, false);

        TextView textTitle = rootView.findViewById(R.id.text_title);
        textContent = rootView.findViewById(R.id.text_content);
        TextView textCancel = rootView.findViewById(R.id.text_cancel);
        TextView textConfirm = rootView.findViewById(R.id.text_confirm);

        TextView textNegative = rootView.findViewById(R.id.text_negative);
        View dividerNagetive = rootView.findViewById(R.id.negative_divider);

        // The negative button and its divider start hidden. They appear only when negativeText is
        // set.
        textNegative.setVisibility(View.GONE);
        dividerNagetive.setVisibility(View.GONE);

        // Each text replaces the layout's own only when it is non-empty. A null or empty value
        // keeps what the layout defines, including the title's starting visibility.
        if (!TextUtils.isEmpty(builder.titleText)){
            textTitle.setVisibility(View.VISIBLE);
            textTitle.setText(builder.titleText);
        }

        if (!TextUtils.isEmpty(builder.textContent)){
            textContent.setText(builder.textContent);
        }

        if (!TextUtils.isEmpty(builder.textConfirm)){
            textConfirm.setText(builder.textConfirm);
        }

        if (!TextUtils.isEmpty(builder.cancelText)){
            textCancel.setText(builder.cancelText);
        }

        if (!TextUtils.isEmpty(builder.negativeText)){
            textNegative.setVisibility(View.VISIBLE);
            dividerNagetive.setVisibility(View.VISIBLE);
            textNegative.setText(builder.negativeText);
        }

        textCancel.setOnClickListener(this);
        textConfirm.setOnClickListener(this);
        textNegative.setOnClickListener(this);

        setContentView(rootView);
        setHeight(builder.height);
        setWidth(builder.width);
        setTouchable(true);
        setOutsideTouchable(builder.canOutsideTouchable);
        // An animaResource of 0, the builder default, keeps the popup's default animation.
        if (builder.animaResource != 0){
            this.setAnimationStyle(builder.animaResource);
        }

        // Only cancel and confirm can get D-pad focus. The negative button is not in this list.
        List<View> viewList = new ArrayList<>();
        viewList.add(textCancel);
        viewList.add(textConfirm);

        tvKeyCodePerform = new TVKeyCodePerform(viewList, null);
    }

    public void show(View view, int gravity){
        view.getLocationOnScreen(new int[2]);
        // PopupWindow applies a focusable change only the next time the popup is shown, so it is
        // set before showAtLocation.
        this.setFocusable(true);
        showAtLocation(view, gravity, 0, 0);
        KeyEventManager.getInstance().regist(TAG, this);
    }

    @Override
    public void dismiss() {
        KeyEventManager.getInstance().unRegist(TAG);
        super.dismiss();
    }

    /**
     * Changes the host activity's window, not the popup: it sets the window alpha and adds
     * FLAG_DIM_BEHIND. This class never calls it. Nothing here clears the flag, even when the
     * alpha is set back to 1f.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mContext.getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId){
            // Confirm does not dismiss the window. The listener decides whether it closes, and
            // updateText or updateActionType can be used to reuse it.
            case R.id.text_confirm:
                if (builder.confirmListener != null){
                    builder.confirmListener.confirm(builder.actionType, view);
                }
                break;
            case R.id.text_cancel:
                // Cancel dismisses first, which also unregisters the key listener, and only then
                // calls the cancel listener.
                dismiss();
                if (builder.cancelListener != null){
                    builder.cancelListener.cancel(builder.actionType, view);
                }
                break;
            case R.id.text_negative:
                // Like confirm, the negative click leaves the window open.
                if (builder.negativelListener != null){
                    builder.negativelListener.negativeClick(builder.actionType, view);
                }
                break;
        }
    }

    public interface ConfirmListener{
        void confirm(int actionType, View view);
    }

    public interface NegativeClickListener{
        void negativeClick(int actionType, View view);
    }

    public interface CancelListener{
        void cancel(int actionType, View view);
    }

    public void updateText(String text){
        textContent.setText(text);
    }

    /**
     * The new value is read on the next button click, because each listener gets
     * builder.actionType when it is clicked.
     */
    public void updateActionType(int actionType){
        if (builder != null){
            builder.actionType = actionType;
        }
    }

    /**
     * Collects settings with chained setters. build() passes this builder to the new window, which
     * keeps it and reads actionType from it on every click.
     */
    public static class AlertBuilder{

        private Activity mContext;
        private int actionType;
        /**
         * Must be set to a layout resource before build(), because the constructor inflates it
         * right away.
         */
        private int contentViewId;
        /**
         * Width and height default to 0 unless set. They are passed to the popup unchanged.
         */
        private int width;
        private int height;
        private int animaResource;
        /**
         * Defaults to false, so a touch outside does not dismiss the popup unless this is turned
         * on.
         */
        private boolean canOutsideTouchable;
        private String titleText;
        private String textContent;
        private String cancelText;
        private String textConfirm;
        private String negativeText;
        private ConfirmListener confirmListener;
        private CancelListener cancelListener;
        private NegativeClickListener negativelListener;

        public AlertBuilder(Activity activity){
            this.mContext = activity;
        }

        public AlertBuilder setContentViewId(int contentViewId) {
            this.contentViewId = contentViewId;
            return this;
        }

        public AlertBuilder setAnimaResource(int animaResource) {
            this.animaResource = animaResource;
            return this;
        }

        public AlertBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public AlertBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public AlertBuilder setCanOutsideTouchable(boolean canOutsideTouchable) {
            this.canOutsideTouchable = canOutsideTouchable;
            return this;
        }

        public AlertBuilder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        public AlertBuilder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public AlertBuilder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public AlertBuilder setTextConfirm(String textConfirm) {
            this.textConfirm = textConfirm;
            return this;
        }

        public AlertBuilder setTextContent(String textContent) {
            this.textContent = textContent;
            return this;
        }

        public AlertBuilder setActionType(int actionType){
            this.actionType = actionType;
            return this;
        }

        public AlertBuilder setConfirmListener(ConfirmListener confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }

        public AlertBuilder setNegativelListener(NegativeClickListener negativelListener) {
            this.negativelListener = negativelListener;
            return this;
        }

        public AlertBuilder setCancelListener(CancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public AlertPopWindow build(){
            return new AlertPopWindow(mContext, this);
        }
    }

    @Override
    public boolean handleAction(int keyCode, KeyEvent event) {
        Log.i(TAG, " handleAction event" + KeyEvent.keyCodeToString(keyCode));
        switch (keyCode){
            // Left and right step focus between cancel and confirm, and the result of updateFocus
            // says whether the key was consumed.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (tvKeyCodePerform == null){
                    return false;
                }
                return tvKeyCodePerform.updateFocus(-1);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (tvKeyCodePerform == null){
                    return false;
                }
                return tvKeyCodePerform.updateFocus(1);
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (tvKeyCodePerform == null){
                    return false;
                }
                return tvKeyCodePerform.performClick();
            // Down sets the first focus but returns false, so the event still counts as not
            // handled.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                tvKeyCodePerform.setFirstFocus();
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean interceptAction(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchAction(int keyCode, KeyEvent event) {
        return false;
    }
}
