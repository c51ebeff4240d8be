/*
 * Shows or hides two network-hint views according to connectivity and registration broadcasts.
 * subscribeNetworkEvent registers one receiver for three actions and then checks the current state
 * straight away with no intent. Each later broadcast runs refreshNetworkHint again. The hint is
 * shown when the core is missing, the network is unreachable or the conference manager reports no
 * connection; otherwise a registration-changed broadcast decides. hintVisible holds the last state
 * applied, so the views and the callback are touched only when that state changes. Callers pair
 * subscribeNetworkEvent with unSubscribeNetworkEvent.
 */
package org.linphone.conference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.Log;

public class NetworkSubscriber {

    public static final String ACTION_REGISTATION_CHANGED = "REGISTATION_CHANGED";

    public static final String REGIST_NOT_SUCCESS = "REGIST_NOT_SUCCESS";

    public static final String REGIST_SUCCESS = "REGIST_SUCCESS";

    public static final String REGIST_STATE = "REGIST_STATE";

    private final View networkHint;

    private final View networkHint2;

    private final Context context;

    private BroadcastReceiver networkReceiver;

    private NetAvaliableCallback netAvaliableCallback;

    /**
     * Last visibility applied by showNetworkHint. It starts false, so the first call with false
     * returns early and neither hides the views nor fires the callback.
     */
    private boolean hintVisible;

    public NetworkSubscriber(Context context, View networkHint, View networkHint2) {
        this.context = context;
        this.networkHint = networkHint;
        this.networkHint2 = networkHint2;
    }

    public void subscribeNetworkEvent(){
        networkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                refreshNetworkHint(intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.alronor.networkchange");
        intentFilter.addAction("NET_WORK_CHANGE_FOR_WEBSOCKET");
        intentFilter.addAction(NetworkSubscriber.ACTION_REGISTATION_CHANGED);
        context.registerReceiver(networkReceiver, intentFilter);

        // Passing null checks only the current reachability; the registration branch needs a
        // broadcast intent.
        refreshNetworkHint(null);

    }

    private void refreshNetworkHint(Intent intent){
        // If either view is missing, the whole refresh does nothing, so showNetworkHint can use
        // both views without null checks.
        if(networkHint == null || networkHint2 == null){
            return;
        }

        //当前是否有网络
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null || !lc.isNetworkReachable() || !ConferenceManager.ins().isConnect()) {
            Log.i("hute", " show NetworkHint because net unavaliable");
            showNetworkHint(true);
            // Returning here keeps a registration-success broadcast from hiding the hint while the
            // network is down.
            return;
        }else{
            showNetworkHint(false);
        }

        if(intent != null && ACTION_REGISTATION_CHANGED.equals(intent.getAction())){
            // Any state other than REGIST_SUCCESS, including a missing extra, shows the hint.
            String state = intent.getStringExtra(REGIST_STATE);
            if (REGIST_SUCCESS.equals(state)) {
                Log.i("hute", " hide NetworkHint because sip state to registed");
                showNetworkHint(false);
            } else {
                Log.i("hute", " show NetworkHint because sip state to unregist");
                showNetworkHint(true);
            }
        }
    }

    private void showNetworkHint(boolean visible){
        if (hintVisible == visible) {
            Log.i("hute", " NetworkHint current visible already is " + hintVisible);
            return;
        }

        hintVisible = visible;
        if (visible) {
            Log.i("hute", " show NetworkHint ");
            networkHint.setVisibility(View.VISIBLE);
            networkHint2.setVisibility(View.VISIBLE);
        } else {
            // The callback fires only on a change from visible to hidden, and before the views are
            // hidden.
            if(netAvaliableCallback != null){
                netAvaliableCallback.onNetAvaliable();
            }
            Log.i("hute", " hide NetworkHint ");
            networkHint.setVisibility(View.GONE);
            networkHint2.setVisibility(View.GONE);
        }
    }

    public void setNetAvaliableCallback(NetAvaliableCallback netAvaliableCallback) {
        this.netAvaliableCallback = netAvaliableCallback;
    }

    public void unSubscribeNetworkEvent(){
        // Guards against a call made before subscribeNetworkEvent. The field is not cleared after
        // unregistering.
        if(networkReceiver != null){
            context.unregisterReceiver(networkReceiver);
        }
    }

    public interface NetAvaliableCallback{
        public void onNetAvaliable();
    }

}
