package org.linphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public final class LinphoneUtils {
    private LinphoneUtils() {
    }

    /** The address without its "sip:" scheme: "sip:1001@host" gives "1001@host", "host:5060" stays. */
    public static String getDisplayableUsernameFromAddress(String address) {
        return address.startsWith("sip:") ? address.substring(4) : address;
    }

    /** The user part: "sip:1001@host" gives "1001". */
    public static String getUsernameFromAddress(String address) {
        String user = getDisplayableUsernameFromAddress(address);
        int at = user.indexOf('@');
        return at < 0 ? user : user.substring(0, at);
    }

    public static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
        return Arrays.asList(lc.getCalls());
    }

    /** Connected through anything but a mobile network slower than LTE. */
    public static boolean isHighBandwidthConnection(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() && (info.getType() != ConnectivityManager.TYPE_MOBILE
                || info.getSubtype() >= TelephonyManager.NETWORK_TYPE_LTE);
    }

    public static boolean isCallEstablished(LinphoneCall call) {
        return call != null && call.getState() == LinphoneCall.State.StreamsRunning;
    }

    /** Volume keys change the in-call volume by one step; false for other keys or without the manager. */
    public static boolean onKeyVolumeAdjust(int keyCode) {
        if (!LinphoneManager.isInstanciated()
                || (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return false;
        }
        LinphoneManager.getInstance().adjustVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
        return true;
    }
}
