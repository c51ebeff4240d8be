/*
 * Shows a vertically centred popup menu on the left edge, 80dp wide, with buttons for microphone
 * toggle, volume up, volume down and exchange. Any button click first dismisses the menu and then
 * passes the clicked view to the MenuItemClickListener, which tells the buttons apart by view.
 * Outside touches do not dismiss the menu, so it stays until a button is clicked or dismiss() is
 * called.
 */
package com.priralio.code.ui.pop;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.priralio.code.ui.conference.MenuItemClickListener;
import com.priralio.code.util.PxDpUtils;

import org.linphone.R;

public class ConferenceLeftMenu extends PopupWindow implements View.OnClickListener {

    private Activity mContext;
    private ImageView imgToggleMic;
    private MenuItemClickListener itemClickListener;

    public ConferenceLeftMenu(Activity mContext) {
        this.mContext = mContext;
        initView(R.layout.pop_conference_left);
    }

    private void initView(int viewId){
        View rootView = LayoutInflater.from(mContext).inflate(viewId, null, false);

        imgToggleMic = rootView.findViewById(R.id.img_toggle_microphone);
        ImageView imgVolumeAdd = rootView.findViewById(R.id.img_volume_add);
        ImageView imgVolumeSub = rootView.findViewById(R.id.img_volume_sub);
        ImageView imgExchange = rootView.findViewById(R.id.img_exchange);

        imgToggleMic.setOnClickListener(this);
        imgVolumeAdd.setOnClickListener(this);
        imgVolumeSub.setOnClickListener(this);
        imgExchange.setOnClickListener(this);

        setContentView(rootView);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(PxDpUtils.dipToPx(mContext, 80f));
        setTouchable(true);
        // With this false, a tap outside the menu leaves it open.
        setOutsideTouchable(false);

        this.setAnimationStyle(R.style.popupwindow_from_top);
    }

    public void show(View rootView){
        // Showing a popup on a window whose activity is finishing or destroyed fails, so in those
        // states show() does nothing.
        if (!mContext.isFinishing() && !mContext.isDestroyed()) {
            showAtLocation(rootView, Gravity.CENTER_VERTICAL | Gravity.START, 0, 0);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // The menu closes before the listener runs, so the listener sees it already dismissed.
        dismiss();
        if (itemClickListener != null){
            itemClickListener.onItemClick(v);
        }
    }

    public void setItemClickListener(MenuItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
