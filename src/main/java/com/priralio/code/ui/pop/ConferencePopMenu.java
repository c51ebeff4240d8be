/*
 * Shows a vertically centred popup menu on the right edge, 80dp wide, with buttons for hang up,
 * members, large screen, QR code and mute microphone. Every button shares one click handler, which
 * dismisses the menu and then passes the clicked view to the MenuItemClickListener. The menu
 * appears only while the host activity is neither finishing nor destroyed. Outside touches do not
 * close it.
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

public class ConferencePopMenu extends PopupWindow implements View.OnClickListener {

    private Activity mContext;
    private MenuItemClickListener itemClickListener;
    private ImageView imgShowSmall;

    public ConferencePopMenu(Activity mContext) {
        this.mContext = mContext;
        initView(R.layout.pop_conference_right);
    }

    private void initView(int viewId){

        View rootView = LayoutInflater.from(mContext).inflate(viewId, null, false);

        ImageView imgHangUp = rootView.findViewById(R.id.img_hang_up);
        ImageView imgMember = rootView.findViewById(R.id.img_member);
        imgShowSmall = rootView.findViewById(R.id.img_large_screen);
        ImageView imgQrCode = rootView.findViewById(R.id.img_qr_code);
        ImageView imgMutemic = rootView.findViewById(R.id.mute_mic);

        imgHangUp.setOnClickListener(this);
        imgMember.setOnClickListener(this);
        imgShowSmall.setOnClickListener(this);
        imgQrCode.setOnClickListener(this);
        imgMutemic.setOnClickListener(this);

        setContentView(rootView);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(PxDpUtils.dipToPx(mContext, 80f));
        setTouchable(true);
        // With this false, only a button click or dismiss() closes the menu.
        setOutsideTouchable(false);
        this.setAnimationStyle(R.style.popupwindow_from_right);
    }

    public void show(View rootView){

        // Skips showing while the activity is finishing or destroyed, because a popup cannot be
        // added to that window then.
        if (!mContext.isFinishing() && !mContext.isDestroyed()) {
            showAtLocation(rootView, Gravity.CENTER_VERTICAL | Gravity.END, 0, 0);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // The menu closes before the callback, so the listener can open other UI without this menu
        // still showing.
        dismiss();
        if (itemClickListener != null){
            itemClickListener.onItemClick(v);
        }
    }

    public void setItemClickListener(MenuItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


}
