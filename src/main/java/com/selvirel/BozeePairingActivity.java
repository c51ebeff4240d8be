/*
 * Pairing screen that gathers a hotspot SSID, a hotspot password and a local IPv4 address and
 * passes them to SelvirelManager.SetUsbDeviceConfig. Before it makes that call, it registers a
 * Handler with SetPaireHandler to receive the result messages. The credentials come from files in
 * a ".ap" folder under the external base path when that folder exists. Otherwise they come from
 * the system hotspot configuration, which is fetched by reflection. A success or failure message
 * shows a centered toast and queues a release message that finishes the activity 2000 ms later.
 * onDestroy removes the handler from the manager.
 */
package com.selvirel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priralio.code.base.AppConfig;
import com.priralio.code.util.FileUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.linphone.R;
import org.linphone.ui.ScreenUtil;

/**
 * Pairing screen. It hands the hotspot SSID, the hotspot password and the first local IPv4 address
 * to SelvirelManager, then closes itself shortly after the success or failure message.
 */
@SuppressWarnings("unused")
public class BozeePairingActivity extends Activity {

    private static String TAG = "BozeePairingActivity";

    /**
     * Besides receiving the manager's messages, this handler posts its own delayed release message
     * to itself.
     */
    private  Handler m_uiHandler = null;
    private  SelvirelManager m_selvirelManager = null;
    private  WifiManager m_wifiManager = null;
    private  Context m_context = null;
    /**
     * Only the existence of this folder decides where the SSID and password are read from.
     */
    private final String HOT_SPOT_FOLDER = AppConfig.EXTERNAL_BASE_PATH + ".ap" + File.separator;
    private final String SSID_FILE_NAME = "ap_ssid";
    private final String PASSWORD_FILE_NAME = "ap_passwd";
    /**
     * Stays false until onCreate sets it. getApSSID and getApPassword both branch on it, so it
     * must be set before they run.
     */
    private boolean hasApSpotConfig = false;

    @Override
    @SuppressLint("HandlerLeak")
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.e(TAG, "####@@@@: onCreate");

        ScreenUtil.changeToFullScreen(this);
        setContentView(R.layout.activity_dongle);

        m_context = getApplicationContext();
        m_wifiManager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
        m_selvirelManager = SelvirelManager.GetInstance();


        //Handler obtain msg from service thread and other thread
        m_uiHandler = new Handler() {

            @Override
            public void handleMessage(final Message msg) {

                switch (msg.what) {

                    case Constants.MsgType.MST_TYPE_USB_DEVICE_CONFIG_SUCESS : {
                        Log.e(TAG, "####@@@@: config usb device sucessfull !");
                        displayToast("配对成功！", 1500);
                        // The 2000 ms delay keeps the activity open while the toast shows; the
                        // release case then closes it.
                        m_uiHandler.sendEmptyMessageDelayed(Constants.MsgType.MST_TYPE_PAIRE_ACTIVITY_RELEASE, 2000);
                    }
                    break;

                    case Constants.MsgType.MST_TYPE_USB_DEVICE_CONFIG_FAILED : {
                        Log.e(TAG, "####@@@@: config usb device failed!");
                        displayToast("配对失败！", 1500);
                        m_uiHandler.sendEmptyMessageDelayed(Constants.MsgType.MST_TYPE_PAIRE_ACTIVITY_RELEASE, 2000);
                    }
                    break;

                    case Constants.MsgType.MST_TYPE_PAIRE_ACTIVITY_RELEASE : {
                        Log.e(TAG, "####@@@@: release activty!");
                        finish();
                    }
                    break;

                    default:
                    break;

                }

            }
       };

       // The handler is registered before the config call, so the manager already has a target
       // when it reports the result.
       m_selvirelManager.SetPaireHandler(m_uiHandler);
       hasApSpotConfig = hasHotSpotConfigFile();
       String ssid = getApSSID();
       String passWd = getApPassword();
       // May be null when no non-loopback IPv4 address exists or the interface scan throws; it is
       // passed on unchanged.
       String targeIp = getIp();
       Log.e(TAG, "####@@@@: ssid = " + ssid + " targeIp = " + targeIp);
       m_selvirelManager.SetUsbDeviceConfig(ssid, passWd, targeIp);

    }

    @Override
    protected void onDestroy() {

        Log.d(TAG, "onDestroy");

        // Detaching stops the manager from posting to the handler of a destroyed activity.
        if(m_selvirelManager != null)
            m_selvirelManager.SetPaireHandler(null);

        super.onDestroy();
    }

    private String getApPassword() {
        if (hasApSpotConfig) {
            return getApPasswordByApConfigFile();
        } else {
            return getApPasswordByWifiConfiguration();
        }
    }

    private String getApPasswordByApConfigFile() {
        // The path is the folder plus "ap_passwd". The log records only whether the read returned
        // a value, not the password itself.
        String passWd = FileUtils.readFile2String(HOT_SPOT_FOLDER + PASSWORD_FILE_NAME, "utf-8");
        Log.i("ApInfo", "hot spot password read: " + (passWd != null));
        return passWd;
    }

    private String getApPasswordByWifiConfiguration() {
        WifiConfiguration wifiConfig = getWifiApConfiguration();
        // Returns null when reflection fails, when no configuration exists or when it has no
        // preSharedKey.
        return wifiConfig != null && wifiConfig.preSharedKey != null ? wifiConfig.preSharedKey : null;
    }

    private boolean hasHotSpotConfigFile() {
        Log.i("ApInfo", "device ApSpot config file path: " + HOT_SPOT_FOLDER);
        // Only the folder is tested. A folder that lacks the ssid or password file still selects
        // the file source.
        boolean result = FileUtils.isFileExists(HOT_SPOT_FOLDER);
        Log.i("ApInfo", "device ApSpot config file exist result is: " + result);
        return result;
    }

    private String getIp() {
        try {
            List<NetworkInterface> intfs = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : intfs) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (isIPv4) {
                            return sAddr;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    private String getApSSID() {

        if (hasApSpotConfig) {
            return getApSSIDByApConfigFile();
        } else {
            return getApSSIDByWifiConfiguration();
        }
    }

    private String getApSSIDByApConfigFile() {
        String ssid = FileUtils.readFile2String(HOT_SPOT_FOLDER + SSID_FILE_NAME, "utf-8");
        // Unlike the password reader, this logs the SSID text itself.
        Log.i("ApInfo", "hot ssid password is: " + ssid);
        return ssid;
    }

    private String getApSSIDByWifiConfiguration() {
        try
        {
            WifiConfiguration config = getWifiApConfiguration();
            if(config != null && config.SSID != null)
            {
                return config.SSID;
            }
        }
        catch(Exception e)
        {
            Log.e("DefaultSoftAp","getApSSID error:" + e.toString());
        }

        return null;

    }

    private WifiConfiguration getWifiApConfiguration()
    {
        try
        {
            // getDeclaredMethod looks only at methods declared on the runtime class of the
            // WifiManager. Any lookup or invoke failure is logged and returns null, which callers
            // treat as no configuration.
            Method method = m_wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(m_wifiManager);
        }
        catch(Exception e)
        {
            Log.e(TAG, "getWifiApConfiguration error:" + e.toString());
            return null;
        }


    }


    /**
     * Builds the toast from R.layout.toast and puts the message in R.id.toastMessage. durection is
     * passed unchanged to Toast.setDuration.
     */
    private void displayToast(String message,int durection) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast, findViewById(R.id.toastRoot));

        TextView messageTextView = layout.findViewById(R.id.toastMessage);
        messageTextView.setText(message);

        final Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(durection);
        toast.setView(layout);
        toast.show();
    }
}
