/*
 * Each connectivity broadcast stores in AppConfig.isConnect whether the active network is
 * connected. It then calls each listener with the network type or a disconnect, and finally sends
 * ACTION_NETWORK_CHANGE. Listeners sit in a static map shared by all receiver instances.
 */
package com.priralio.code.base.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priralio.code.base.AppConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered for CONNECTIVITY_ACTION: keeps AppConfig.isConnect, tells the listeners and sends
 * "org.alronor.networkchange" for the network hints.
 */
public class NetworkMonitorReceiver extends BroadcastReceiver {

    public static final String ACTION_NETWORK_CHANGE = "org.alronor.networkchange";

    /**
     * Keyed by tag, so registering the same tag again replaces the earlier listener. Calls follow
     * registration order.
     */
    private static final Map<String, NetworkStateListener> listeners = new LinkedHashMap<>();

    public interface NetworkStateListener {
        /**
         * @param connectivityManagerType ConnectivityManager.TYPE_* of the active network
         */
        void onNetConnect(int connectivityManagerType);

        void onNetDisConnect();
    }

    public static synchronized void addNetChangeListener(String tag, NetworkStateListener listener) {
        listeners.put(tag, listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        AppConfig.isConnect = info != null && info.isConnected();
        List<NetworkStateListener> current;
        synchronized (NetworkMonitorReceiver.class) {
            // A snapshot taken under the lock lets listeners run without holding it, and lets them
            // register during a callback without breaking the loop.
            current = new ArrayList<>(listeners.values());
        }
        for (NetworkStateListener listener : current) {
            if (AppConfig.isConnect) {
                // info is non-null here because isConnect is true only when info exists.
                listener.onNetConnect(info.getType());
            } else {
                listener.onNetDisConnect();
            }
        }
        context.sendBroadcast(new Intent(ACTION_NETWORK_CHANGE));
    }
}
