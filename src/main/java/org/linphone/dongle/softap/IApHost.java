/*
 * Base for hotspot hosts: it gives shared helpers for the pairing IP and channel, while subclasses
 * supply the configuration and the enabled check.
 */
package org.linphone.dongle.softap;

import android.content.Context;

import com.peldazo.DonglePairing.DonglePairingParm;

import org.linphone.dongle.constants.RecvParameter;
import org.linphone.dongle.utils.NetworkUtils;

public abstract class IApHost {

    int getApChannel(Context context) {
        int channelIndex;
        // AP type 0 picks index 15 of the channel list; any other type picks index 0.
        if (RecvParameter.getInstance(context).getApType() == 0) {
            channelIndex = 15;
        } else {
            channelIndex= 0;
        }
        return DonglePairingParm.eshow_channel_list[channelIndex];
    }

    String getApIp(Context context){
        String ip = NetworkUtils.getInstance(context).localAddressEndWithDotOne();
        // Falls back to a fixed address when no local address ending in .1 is found.
        return ip != null ? ip : "192.168.43.1";
    }

    public abstract DonglePairingParm getApConfig();

    public abstract boolean isApEnabled();
}
