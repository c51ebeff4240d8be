/*
 * Fetches a login token for a device identified by a license file, running the HTTP call
 * synchronously on the calling thread. requestToken reads the license uuid and the device type,
 * then sendRequest sends a GET to the proxy domain's per-device token path, with the license
 * content, device type and serial number as headers. A successful body is passed unchanged to the
 * callback set through setResponseCallback, so that must be set first for the result to arrive.
 * Answers 403 and 409 instead report a license status to ConferenceManager and un-initialise the
 * license reader.
 */
package com.priralio.code.base.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.linphone.conference.ConferenceManager;
import org.linphone.conference.ConferencePreference;
import org.linphone.conference.ConstData;
import org.linphone.conference.LicenseReader;
import org.linphone.conference.NetUtil;
import org.linphone.conference.SystemPropertiesProxy;
import org.linphone.conference.data.LoginStatus;
import org.linphone.mediastream.Log;

public class RequestTokenByLicense implements ITokenRequest {

    private static final String TAG = RequestTokenByLicense.class.getSimpleName() + "  ";

    private Context mContext;
    /**
     * Built once, when the object is created, from the proxy domain stored at that time.
     * "{deviceId}" is a literal placeholder that requestToken replaces with the license uuid: uuid
     * "abc" gives ".../devices/abc/token".
     */
    private String requestTokenUrl = ConstData.Protocol.https.value() + ConferencePreference.ins().getProxyDomain() + "/devices/{deviceId}/token";
    private ITokenResponseCallback responseCallback;

    public RequestTokenByLicense(Context context) {
        this.mContext = context;
    }

    @Override
    public void requestToken() {

        Log.i(TAG, "request token by License");
        String uuid = LicenseReader.ins().getUuid();
        String deviceType = getDeviceType(mContext);

        Log.i(TAG, "license uuid is " + uuid);
        Log.i(TAG, "device type is " + deviceType);
        // Without a license uuid or a read license file no request is sent. The reader is
        // initialised instead, and a later requestToken call has to try again.
        if (TextUtils.isEmpty(uuid) || !LicenseReader.ins().isExist()) {
            LicenseReader.ins().init();
            return;
        }

        sendRequest(requestTokenUrl.replace("{deviceId}", uuid), deviceType);
    }

    @Override
    public void setResponseCallback(ITokenResponseCallback tokenResponseCallback) {
        responseCallback = tokenResponseCallback;
    }

    /**
     * execute() blocks the calling thread until a response arrives or an IOException is thrown. No
     * method is set on the builder, so OkHttp sends a GET.
     */
    private void sendRequest(String url, String deviceType) {
        Log.i(TAG, "deviceType " + deviceType);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("License", LicenseReader.ins().readToString())
                .addHeader("DeviceType", deviceType)
                .addHeader("DeviceSN", Build.SERIAL)
                .build();

        try {
            // A new client is built for every request, using the socket factory from NetUtil.
            Response response = new OkHttpClient.Builder()
                    .sslSocketFactory(NetUtil.createSSLSocketFactory())
                    .build().newCall(request).execute();

            // A success whose body is null is handled like an error and goes to the status-code
            // switch.
            if (response.isSuccessful() && response.body() != null) {
                String respContent = response.body().string();
                Log.i(TAG, "request token received");

                if (null != responseCallback)
                    responseCallback.tokenResponse(respContent);
            } else {

                int code = response.code();
                Log.e(TAG, "request token error： ", code);
                // Codes other than 403 and 409 are only logged, and nothing is retried here.
                switch (code) {
                    case 403:
                        handleAuth403();
                        break;
                    case 409:
                        handleAuth409();
                        break;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "request token error", e);
        }
    }

    /**
     * Marks the license invalid and un-initialises the reader. Whether a later requestToken sends
     * again depends on the uuid and isExist checks at its start.
     */
    private void handleAuth403() {
        ConferenceManager.ins().onStatus(LoginStatus.LICENSE_INVALID);
        LicenseReader.ins().unInit();
    }

    private void handleAuth409() {
        ConferenceManager.ins().onStatus(LoginStatus.LICENSE_USED);
        LicenseReader.ins().unInit();
    }

    /**
     * Tries four sources in order: the custom system property, then ro.product.model, then
     * Build.MODEL, then the literal "unknown". Null and empty both count as missing, so the result
     * is never null or empty.
     */
    private String getDeviceType(Context context) {
        String deviceType = SystemPropertiesProxy.getProp(context, "system.yinluo.device.name");
        if (deviceType == null || deviceType.isEmpty())
            deviceType = SystemPropertiesProxy.getProp(context, "ro.product.model");
        if (deviceType == null || deviceType.isEmpty())
            deviceType = android.os.Build.MODEL; // 设备型号
        if (deviceType == null || deviceType.isEmpty())
            deviceType = "unknown";

        return deviceType;
    }

}
