/*
 * Finds a license file named license.<id> in the alronor directory of external storage, remembers
 * it and the id taken from its name, and posts the outcome as a LicenseMessage on the default
 * EventBus. init must run before readToString, which reads the file once, strips all whitespace
 * and caches the text until unInit clears it. getUuid prefers the device id held by TokenManager
 * and uses the file-derived id only when that is empty.
 */
package org.linphone.conference;

import android.os.Environment;
import android.text.TextUtils;

import com.priralio.code.base.net.TokenManager;
import com.priralio.code.event.LicenseMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.linphone.mediastream.Log;

public class LicenseReader {
    private static final String fileNamePrefix = "license.";
    private static final String PATH = "alronor";
    private File licenseFile;
    private String uuid;
    private String licenseInfo;

    private LicenseReader() {

    }

    /**
     * Singleton created lazily by the holder class, which the JVM initialises once on first
     * access.
     */
    public static LicenseReader ins() {
        return SingleHolder.instance;
    }

    private static class SingleHolder {
        private static final LicenseReader instance = new LicenseReader();
    }

    public void init() {
        File sdcard = Environment.getExternalStorageDirectory();
        File licensePath = new File(sdcard,PATH);
        boolean mkdirs = licensePath.mkdirs();
        if (mkdirs) {
            Log.i("hute create dir=",licensePath.getAbsolutePath()," result = "+mkdirs);
        }
        Log.i("hute licensePath=",licensePath,mkdirs);
        // listFiles gives null when the directory is missing or unreadable, and an empty array
        // when no name starts with the prefix; both cases post a failure message.
        File[] files = licensePath.listFiles((dir, name) -> name.startsWith(fileNamePrefix));
        LicenseMessage licenseMessage = new LicenseMessage();
        if (files == null) {
            Log.i("hute scan license is empty ");
            licenseMessage.setSuccess(false);
            licenseMessage.setMsgContent("证书不存在，请向服务商申请证书");
            EventBus.getDefault().post(licenseMessage);
            return;
        }
        Log.i("hute files size ",files.length);
        if (files.length > 0) {
            Log.i("hute file  ",files[0].getAbsolutePath());
            // The listing order is not defined, so when there are several license files any one of
            // them may be picked.
            licenseFile = files[0];
            uuid = getUUID(licenseFile.getName());
            TokenManager.getInstance().getToken();
            licenseMessage.setSuccess(true);
            licenseMessage.setMsgContent("读取成功");
        } else {
            licenseFile = null;
            uuid = null;
            licenseMessage.setSuccess(false);
            licenseMessage.setMsgContent("证书不存在，请向服务商申请证书");
        }
        Log.i("read license ",licenseMessage.isSuccess());
        EventBus.getDefault().post(licenseMessage);
    }

    public void unInit() {
        licenseFile = null;
        uuid = null;
        licenseInfo = "";
    }

    private String getUUID(String name) {
        // Splits on dots, e.g. "license.ab12" gives ["license", "ab12"] and returns "ab12"; a name
        // such as "license.ab.12" yields three parts and null.
        String[] split = name.split("\\.");
        if (split.length != 2) {
            Log.e("hute name error name = ",name);
            return null;
        }
        return split[1];
    }

    public String getUuid() {
        String deviceId = TokenManager.getInstance().getDeviceId();
        return TextUtils.isEmpty(deviceId) ? uuid : deviceId;
    }

    public boolean isExist() {
        return licenseFile != null;
    }

    public synchronized String readToString() {
        // Empty counts as unread, which is how unInit forces the next call to read the file again;
        // synchronized so concurrent callers share one read.
        if (licenseInfo == null || licenseInfo.isEmpty()) {
            licenseInfo = doRead();
            Log.i("hute license info ",licenseInfo);
            return licenseInfo;
        }
        return licenseInfo;
    }

    private String doRead() {
        byte[] bytes = new byte[Long.valueOf(licenseFile.length()).intValue()];
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(licenseFile);
            int readCount = fileInputStream.read(bytes);
            Log.i("read count bytes = ", readCount);
            fileInputStream.close();
        } catch (IOException e) {
            Log.e(e.toString());
            // This marker string is non-empty, so readToString caches it just like real content.
            return "io exception";
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            return replaceBlank(new String(bytes,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "UnsupportedEncodingException";
        }
    }

    public String replaceBlank(String str) {
        String dest = "";
        if (str!=null) {
            // Removes tabs, line breaks and any other whitespace, e.g. "ab c\n" becomes "abc";
            // null input gives an empty string.
            Pattern p = Pattern.compile("\t|\r|\n|\\s*");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }
}
