/*
 * Shows a narrow popup at the top center of the activity window with four image buttons:
 * microphone toggle, volume up, volume down and exchange. A click on any of them closes the popup
 * first. It then hands the clicked view to the listener set through setItemClickListener, which
 * tells the buttons apart by view id. Showing is skipped while the activity is finishing or
 * destroyed.
 */
package com.priralio.code.ui.pop;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.priralio.code.ui.conference.MenuItemClickListener;
import com.priralio.code.util.PxDpUtils;

import org.linphone.R;

public class ConferenceTopMenu extends PopupWindow implements View.OnClickListener{
    private Activity mContext;
    private ImageView imgToggleMic;
    private MenuItemClickListener itemClickListener;

    public ConferenceTopMenu(Activity context) {
        mContext = context;
        initView(R.layout.pop_conference_top);
    }

    private void initView(int resourceId) {
        View contentView = LayoutInflater.from(mContext).inflate(resourceId, null, false);

        imgToggleMic = (ImageView)contentView.findViewById(R.id.img_toggle_microphone);
        ImageView imgVolumeInc = (ImageView)contentView.findViewById(R.id.img_volume_add);
        ImageView imgVolumeDec = (ImageView)contentView.findViewById(R.id.img_volume_sub);
        ImageView imgExchange = (ImageView)contentView.findViewById(R.id.img_exchange);

        imgToggleMic.setOnClickListener(this);
        imgVolumeInc.setOnClickListener(this);
        imgVolumeDec.setOnClickListener(this);
        imgExchange.setOnClickListener(this);

        setContentView(contentView);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // The width is a fixed 80 dp converted to pixels for the screen density, and the height
        // follows the content.
        setWidth(PxDpUtils.dipToPx(mContext, 80));
        setTouchable(true);
        setOutsideTouchable(false);
        setAnimationStyle(R.style.popupwindow_from_top);
    }

    public void show(View anchor) {
        // A window cannot be attached to an activity that is going away, so in that state the call
        // does nothing.
        if(!mContext.isFinishing() && !mContext.isDestroyed()) {
            this.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        // The menu is closed before the callback runs, so the listener always sees it closed. With
        // no listener set, a click only closes the menu.
        dismiss();
        if(itemClickListener != null) {
            itemClickListener.onItemClick(view);
        }
    }

    public void setItemClickListener(MenuItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
