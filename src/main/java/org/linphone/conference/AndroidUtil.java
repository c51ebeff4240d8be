/*
 * Collects device facts for the conference client: a persistent random install sign, a telephony
 * identifier, the first local IPv4 address and its hardware address, the app version code, and a
 * camera presence check. The methods are independent static helpers, and only the MAC helper calls
 * getLocalInetAddress. The camera dialog relies on ProductBoard to decide whether to check at all.
 * Failures come back as empty strings, null, 0 or false rather than as exceptions.
 */
package org.linphone.conference;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

import org.linphone.R;
import org.linphone.mediastream.Log;

public class AndroidUtil {

     private static  String uuidKey="uuid2";

    /**
     * Returns the sign stored under uuidKey if it is non-empty. Otherwise it joins the current
     * millisecond count and 32 random hex characters and keeps the first 32 characters, so with a
     * 13-digit count the sign is those 13 digits plus 19 hex characters. The new sign is written
     * back, so later calls return the same value.
     */
    public static String getPhoneSign(Context context) {
        KeyStoreWriter keyStoreWriter = new KeyStoreWriter();
        String stored = keyStoreWriter.read(uuidKey, "");
        if(!TextUtils.isEmpty(stored)){
            return stored;
        }
        String uuid = System.currentTimeMillis() + UUID.randomUUID().toString().replaceAll("-", "");
        String sign = uuid.substring(0, 32);
        keyStoreWriter.write(uuidKey,sign);
        return sign;
    }
    /**
     * Tries identifiers in order and returns the first non-empty one: IMEI, then MEID (both on API
     * 26 and above), then SIM serial, then device id. Without READ_PHONE_STATE or a
     * TelephonyManager it returns an empty string at once.
     */
    public static String getImei(Context context){
        TelephonyManager tm= (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm==null || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED){
            Log.e("error","not have permission = android.permission.READ_PHONE_STATE");
            return "";
        }
        if(Build.VERSION.SDK_INT>=26){
            String imei = tm.getImei();
            if(!TextUtils.isEmpty(imei)){
                Log.i("devlog","imei  = "+imei);
                return imei;
            };
            String meid = tm.getMeid();
            if(!TextUtils.isEmpty(meid)){
                Log.i("devlog","meid  = "+meid);
                return meid;
            }
        }
        String getSimSerialNumber = tm.getSimSerialNumber();
        if(!TextUtils.isEmpty(getSimSerialNumber)){
            Log.i("devlog","getSimSerialNumber  = "+getSimSerialNumber);
            return getSimSerialNumber;
        }
        String deviceId = tm.getDeviceId();
        if(!TextUtils.isEmpty(deviceId)){
            Log.i("devlog","getDeviceId  = "+deviceId);
            return deviceId;
        }
        return "";
    }


    private static String getLocalMacAddressFromIp() {
        String strMacAddr = null;
        try {
            //获取本地IP对象
            InetAddress ip = getLocalInetAddress();
            //获得网络接口对象
            byte[] b = NetworkInterface.getByInetAddress(ip).getHardwareAddress();
            StringBuffer buffer = new StringBuffer();
            // Each byte is masked to 0–255 and printed in hex, and a single digit gets a leading
            // zero, so byte 0x0A becomes "0A" after upper-casing. Any failure, including no
            // address being found, leaves the result null.
            for (int i = 0; i < b.length; i++) {
                String str = Integer.toHexString(b[i] & 0xFF);
                buffer.append(str.length() == 1 ? 0 + str : str); }
            strMacAddr = buffer.toString().toUpperCase();
        } catch (Exception e) {
        }
        return strMacAddr;
    }

    /**
     * 获取移动设备本地IP
     */
    public static InetAddress getLocalInetAddress() {
        InetAddress ip = null;
        try {
            //列举
            Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
            //是否还有元素
            while (en_netInterface.hasMoreElements()) {
                //得到下一个元素
                NetworkInterface ni = en_netInterface.nextElement();
                //得到所有
                Enumeration<InetAddress> en_ip = ni.getInetAddresses();
                //遍历所有ip
                while (en_ip.hasMoreElements()) {
                    ip = en_ip.nextElement();
                    // Accepts the first non-loopback address whose text has no colon, which rules
                    // out IPv6. Otherwise it resets to null so that a rejected address is never
                    // returned.
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1)
                        break;
                    else
                        ip = null;
                }
                if (ip != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }

    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager mgr = context.getPackageManager();
            PackageInfo info = mgr.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
            Log.i("devlog " ,"version code = "+versionCode);
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        // Stays 0 when the package lookup throws.
        return versionCode;
    }

    private static boolean hasCamera(){
        File file = new File("/dev/video0");
        return file.exists();
    }

    /**
     * Shows an alert only on the 2600 board when /dev/video0 is absent, and returns true exactly
     * when it does so. The has flag picks between the camera_not_exist and camera_check messages.
     */
    public static boolean showCameraAlertDialog(Context context,boolean has){
        if(!ProductBoard.is2600()){
            Log.i("devlog camera only check 2600");
            return false;
        }
        if(hasCamera()){
            Log.i("devlog has camera");
        }else {
            Log.w("devlog don't have camera");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            AlertDialog create =    builder.setMessage(has?R.string.camera_not_exist:R.string.camera_check)
                        .setCancelable(true)
                        .setTitle(R.string.hint)
                        .setNeutralButton(R.string.ok,
                                (dialog, which) -> dialog.dismiss()
                        ).create();
            create.show();
            return true;
        }
        return false;
    }
}
