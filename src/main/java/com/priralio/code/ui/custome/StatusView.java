/*
 * A status bar combining a BatteryView, a network icon and a server-mode icon. Construction
 * inflates the layout and registers two broadcast receivers on the given context. Battery
 * broadcasts feed BatteryView, and connectivity changes swap the network icon. The receivers are
 * tied to the context rather than the view's attachment, so release must be called to unregister
 * them.
 */
package com.priralio.code.ui.custome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priralio.code.base.net.detectnetwork.ServerConfig;

import org.linphone.R;
import org.linphone.mediastream.Log;

public class StatusView extends LinearLayout {

    private static final String TAG = "StatusView";

    private Context mContext;

    private View parentView;

    private BatteryView batteryView;

    private ImageView imgNet;

    private ImageView imgMcu;


    private BatteryBoradcast batteryBoradcast;
    private NetBoradcast netBoradcast;

    /**
     * Starts at 100, so a first battery broadcast reporting level 100 is skipped and the battery
     * view keeps its default full state.
     */
    private int lastBatteryEnergy = 100;

    public StatusView(Context context) {
        super(context);
        initView(context);
    }

    public StatusView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StatusView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    private void initView(Context mContext) {
        this.mContext = mContext;
        parentView = LayoutInflater.from(mContext).inflate(R.layout.layout_status_bar, this, true);

        batteryView = (BatteryView) parentView.findViewById(R.id.battery_info);

        imgNet = (ImageView) parentView.findViewById(R.id.net_available);

        imgMcu = (ImageView) parentView.findViewById(R.id.img_status_mcu);
        // Receivers are registered only after the child views are found, because their onReceive
        // methods use them. ACTION_BATTERY_CHANGED is sticky, so the current level can arrive
        // right after registering.
        registBatteryBroadcast(this.mContext);
        registNetBroadcast(this.mContext);

    }

    public void registMcuClickCallback(OnClickListener onClickListener){
        // The listener is attached to the server-mode icon.
        imgMcu.setOnClickListener(onClickListener);
    }

    private void registNetBroadcast(Context context) {
        IntentFilter netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        netBoradcast = new NetBoradcast();
        context.registerReceiver(netBoradcast, netFilter);
    }

    private void registBatteryBroadcast(Context context) {
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryBoradcast = new BatteryBoradcast();
        context.registerReceiver(batteryBoradcast, batteryFilter);
    }

    /**
     * hide battery layout
     */
    public void hideBatteryView() {
        batteryView.setVisibility(GONE);
    }


    public void showMcuStatus(int status) {

        if(imgMcu==null){
            return;
        }

        // A status matching none of the three constants leaves the icon as it was.
        switch (status){
            case ServerConfig.STATUS_WITH_CLOUD:
                imgMcu.setImageResource(R.drawable.ic_svg_without_mcu);
                break;
            case ServerConfig.STATUS_WITH_MCU:
                imgMcu.setImageResource(R.drawable.ic_svg_with_mcu);
                break;
            case ServerConfig.STATUS_MUST_MCU:
                imgMcu.setImageResource(R.drawable.ic_svg_must_mcu);
                break;
        }
    }


    /**
     * release res while needed
     */
    public void release() {
        // Each receiver is unregistered only while its field is non-null and is then nulled, so a
        // second release call does nothing instead of unregistering twice.
        if (netBoradcast != null) {
            mContext.unregisterReceiver(netBoradcast);
            netBoradcast = null;
        }
        if (batteryBoradcast != null) {
            mContext.unregisterReceiver(batteryBoradcast);
            batteryBoradcast = null;
        }
    }

    class NetBoradcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
            // No active network shows the same unavailable icon as a network that is present but
            // not connected.
            if (networkInfo == null) {
                Log.i(TAG, "networkInfo is null ");
                imgNet.setImageResource(R.drawable.ic_net_unavaliable);
            }else if (networkInfo.isConnected()) {
                Log.i(TAG, "network change to connected");
                imgNet.setImageResource(R.drawable.ic_net_avaliable);
            } else {
                Log.i(TAG, "network change to disconnected");
                imgNet.setImageResource(R.drawable.ic_net_unavaliable);
            }
        }
    }

    class BatteryBoradcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


            if (intent.getExtras() == null) {
                return;
            }
            // A missing level reads as 0.
            int current = intent.getExtras().getInt("level", 0);
            // An unchanged level returns early, so broadcasts that differ only in other fields
            // cause no redraw.
            if (lastBatteryEnergy == current) {
                return;
            }
            int total = intent.getExtras().getInt("scale", 100);

            Log.i(TAG, " battery info current = " + current + " total = " + total);
            // The level is divided by the scale. Level 25 of scale 100 gives 0.25, which
            // BatteryView paints yellow.
            float newPercent = current * 1.0f / total;
            batteryView.setBatteryPercent(newPercent);
            // Recorded only after the view is updated, so the next broadcast with the same level
            // is skipped.
            lastBatteryEnergy = current;

        }
    }

}
