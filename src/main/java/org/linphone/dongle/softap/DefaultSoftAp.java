/*
 * Supplies the pairing parameters for the device's own Wi-Fi hotspot. When a hidden config folder
 * exists at construction, the SSID and password are read from two files in it and the hotspot is
 * treated as on. Otherwise they come from WifiManager's hotspot configuration and state, reached
 * by reflection. getApConfig combines these with the IP and channel from IApHost.
 */
package org.linphone.dongle.softap;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.priralio.code.base.AppConfig;
import com.priralio.code.util.FileUtils;
import com.peldazo.DonglePairing.DonglePairingParm;

import java.io.File;
import java.lang.reflect.Method;

public class DefaultSoftAp extends IApHost {

	private boolean hasApSpotConfig = false;
	private final String HOT_SPOT_FOLDER = AppConfig.EXTERNAL_BASE_PATH + ".ap" + File.separator;
	private final String SSID_FILE_NAME = "ap_ssid";
	private final String PASSWORD_FILE_NAME = "ap_passwd";

	private WifiManager mWifiManager;
	private Context mContext;

	public DefaultSoftAp(Context context){
		mContext = context;
		mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		// Checked once; creating or deleting the folder later has no effect on this instance.
		hasApSpotConfig = hasHotSpotConfigFile();
	}

	private boolean hasHotSpotConfigFile(){
		Log.i("ApInfo","device ApSpot config file path: "+HOT_SPOT_FOLDER);
		// Only the folder is tested, not the two files inside it.
		boolean flag = FileUtils.isFileExists(HOT_SPOT_FOLDER);
		Log.i("ApInfo","device ApSpot config file exist result is: " + flag);
		return flag;
	}

	private String getApPassword(){
		if(hasApSpotConfig){
			return getApPasswordByApConfigFile();
		}else{
			return getApPasswordByWifiConfiguration();
		}
	}
			
	private String getApPasswordByApConfigFile(){
		String password = FileUtils.readFile2String(HOT_SPOT_FOLDER+ PASSWORD_FILE_NAME, "utf-8");
		// Logs only whether a value was read, not the password itself.
		Log.i("ApInfo","hot spot password read: " + (password != null));
		return password;
	}
	private String getApPasswordByWifiConfiguration(){
		WifiConfiguration config = getWifiApConfiguration();
		if(config != null && config.preSharedKey != null){
			return config.preSharedKey;
		}
		return null;
	}

	private String getApSSID(){
		if(hasApSpotConfig){
			return getApSSIDByApConfigFile();
		}else{
			return getApSSIDByWifiConfiguration();
		}
	}

	private String getApSSIDByApConfigFile(){
		String ssid = FileUtils.readFile2String(HOT_SPOT_FOLDER+ SSID_FILE_NAME, "utf-8");
		Log.i("ApInfo","hot ssid password is: " + ssid);
		return ssid;
	}

	private String getApSSIDByWifiConfiguration(){
		try{
			WifiConfiguration config = getWifiApConfiguration();
			if(config != null && config.SSID != null)
				return config.SSID;
		}catch (Exception e){
			Log.e("DefaultSoftAp", "getApSSID error:"+e.toString());
		}
		return null;
	}

	/**
	 * get wifi ap configuration
	 */
	private WifiConfiguration getWifiApConfiguration(){
		WifiConfiguration config = null;
		try {
			// getDeclaredMethod finds only methods declared on the runtime class itself; any
			// failure, including a missing method, leaves config null.
			Method mGetWifiApConfiguration = mWifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
			config = (WifiConfiguration) mGetWifiApConfiguration.invoke(mWifiManager);
		} catch (Exception e) {
			Log.e("DefaultSoftAp", "getWifiApConfiguration error:"+e.toString());
		}
		return config;
	}

	private int getWifiApState() {
		int state = -1;
		try {
			// getMethod looks up public methods, including inherited ones; any failure returns -1,
			// which isApEnabled treats as off.
			Method method = mWifiManager.getClass().getMethod("getWifiApState");
			state = (Integer) method.invoke(mWifiManager);
		} catch (Exception e) {
			Log.e("DefaultSoftAp", "getWifiApState error:"+e.toString());
		}
		return state;
	}

	public DonglePairingParm getApConfig() {
		if(isApEnabled()) {
			// Each value may be null when its source is missing; no check is made before building
			// the parameters.
			return new DonglePairingParm(getApIp(mContext), getApSSID(), getApPassword(), getApChannel(mContext));
		}else{
			Log.e("DefaultSoftAp", "Ap is not open, please open wifi AP Mode");
			return null;
		}
	}

	public boolean isApEnabled() {
		if(hasApSpotConfig){
			return true;
		}
		int wifiApState = getWifiApState();
		Log.e("DefaultSoftAp", "wifiApState="+wifiApState);
		// Only state values 12 or 13 count as enabled; -1 from a failed lookup does not.
		return 12 == wifiApState || 13 == wifiApState;
	}
}
