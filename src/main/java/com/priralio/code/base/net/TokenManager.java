/*
 * Keeps the current login token, its expiry and its owner device id in a single process-wide
 * instance, and keeps the token fresh. The constructor picks the WeChat or license requester by
 * AppConfig.isMobilePhone and registers itself as the callback. It then loads the last token JSON
 * saved through SPUtils and starts a background thread that refreshes the token before it expires.
 * Each response is saved, parsed into fields and used to fetch a QR bitmap through QrCodeRequeter,
 * after which ConferenceManager is notified. token and expire are written by whichever thread
 * delivers a response and read by the refresh thread.
 */
package com.priralio.code.base.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.priralio.code.base.AppConfig;
import com.priralio.code.util.DateUtils;
import com.priralio.code.util.SPUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.conference.ConferenceManager;
import org.linphone.conference.AlroNorApplication;
import org.linphone.conference.QrCodeRequeter;
import org.linphone.mediastream.Log;

public class TokenManager implements ITokenResponseCallback {

    private static final String TAG = TokenManager.class.getSimpleName() + "  ";

    private static final String LOGIN_TOKEN_JSON = "LOGIN_TOKEN_JSON";

    /**
     * The refresh loop runs while this is true, and initRefreshTokenThread sets it just before
     * start.
     */
    private boolean isRefreshThreadStarted = false;
    private RefreshTokenThread refershThread = null;

    private Context context;
    private String deviceId;
    private String token, expire;
    private ITokenRequest tokenRequest;
    private String oldTokenWithBitmap;
    private ConferenceManager conferenceManager;

    /**
     * expire is parsed with this pattern, so the string needs a trailing zone name.
     * SimpleDateFormat keeps state between calls, and only the refresh thread uses this instance.
     */
    private static final DateFormat YMD_HMS_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

    static {
        YMD_HMS_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static final class SingleHolder {
        private static final TokenManager instance = new TokenManager();
    }

    public static TokenManager getInstance() {
        return SingleHolder.instance;
    }

    /**
     * The callback is registered before the cache is loaded and the thread is started, so the
     * first loop pass already sees a cached token and any response reaches this instance.
     */
    private TokenManager() {
        context = AlroNorApplication.getIns();
        if (AppConfig.isMobilePhone)
            tokenRequest = new RequestTokenByWeChat(context);
        else
            tokenRequest = new RequestTokenByLicense(context);

        tokenRequest.setResponseCallback(this);

        getCacheToken();
        initRefreshTokenThread();
    }

    public void setConferenceManager(ConferenceManager conferenceManager) {
        this.conferenceManager = conferenceManager;
    }

    private void initRefreshTokenThread() {

        // Guards against starting a second refresh thread.
        if (refershThread != null) return;

        refershThread = new RefreshTokenThread();
        refershThread.setName("rf token thread");
        isRefreshThreadStarted = true;
        refershThread.start();
    }

    private class RefreshTokenThread extends Thread {
        @Override
        public void run() {

            while (isRefreshThreadStarted) {

                // With no token, the loop only waits 10 s and checks again, so the first token has
                // to come from an explicit refreshToken call or the cache.
                if (TextUtils.isEmpty(token)) {
                    tmpSleep(10 * 1000);
                    continue;
                }

                // If expire does not parse, expire_long stays 0, so the check below always counts
                // it as expired and a request follows each minute. Example: expiry 30 min away
                // gives 30 − 20 = 10 > 0, so the loop waits; 15 min away gives −5 ≤ 0, so it
                // refreshes.
                long expire_long = 0;
                try {
                    expire_long = YMD_HMS_FORMAT.parse(expire).getTime();
                } catch (ParseException e) {
                    Log.e("trace", "parse error ", e);
                    e.printStackTrace();
                }

                // 在20分钟内过期，就提前刷新
                if ((expire_long - DateUtils.getCurrentMillis()) - 1000 * 60 * 20 <= 0) {
                    refreshToken();

                    // Both branches wait 60 s, so this thread sends at most one request per
                    // minute.
                    tmpSleep(60 * 1000);

                } else {
                    tmpSleep(60 * 1000);
                }

            }

        }
    }

    /**
     * 主动去请求登录权证
     */
    public void refreshToken() {
        // Runs on the caller's thread, and any response comes back through tokenResponse on that
        // same thread.
        tokenRequest.requestToken();
    }

    /**
     * 获其缓存的token
     */
    private void getCacheToken() {
        String result = SPUtils.getString(context, LOGIN_TOKEN_JSON);
        Log.i(TAG, " cache token is empty = " + TextUtils.isEmpty(result));

        // convertTokenJson writes the same value back to storage before parsing it.
        convertTokenJson(result);
    }

    /**
     * 将returnToken json内容转换到对应的文件中
     */
    private void convertTokenJson(String jsonStr) {

        // Empty input leaves every field unchanged.
        if (TextUtils.isEmpty(jsonStr)) return;
        try {
            // The raw text is saved before parsing, so invalid JSON is still cached but leaves the
            // fields unchanged. Missing keys give empty strings from optString, and those replace
            // the old values.
            SPUtils.putString(context, LOGIN_TOKEN_JSON, jsonStr);
            JSONObject jsonObject = new JSONObject(jsonStr);

            String tmpToken = jsonObject.optString("token");
            setToken(tmpToken);

            String expirueTime = jsonObject.optString("expire");
            setExpire(expirueTime);
            setDeviceId(jsonObject.optString("owner"));

            Log.i(TAG, "convertTokenJson token is empty = " + TextUtils.isEmpty(tmpToken));
            Log.i(TAG, "convertTokenJson expire = " + expire);
            Log.i(TAG, "convertTokenJson deviceId = " + deviceId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void refreshBitmap() {
        // getInstance() is this same object, and the local variable hides the field.
        String token = getInstance().getToken();
        // The QR bitmap is fetched only when the token differs from the last one tried, so
        // repeated responses with the same token do nothing.
        if (!isSameToken(token, oldTokenWithBitmap)) {
            QrCodeRequeter qrCodeRequeter = new QrCodeRequeter(context);
            Bitmap bitmap = qrCodeRequeter.findBitmap(token, true);
            oldTokenWithBitmap = token;

            if (bitmap == null) {
                // On a 401 a new token is requested. oldTokenWithBitmap is updated before that
                // refresh answers here again, so the same token is not tried again.
                if (401 == qrCodeRequeter.getErrorCode()) {
                    refreshToken();
                }
                Log.e(TAG, "refreshBitmap  error ");
            }

            // Runs whenever the token changed, whether or not a bitmap was found.
            if (null != conferenceManager)
                conferenceManager.on403();
        }
    }

    /**
     * A null token never matches; otherwise the two are compared with equals.
     */
    private boolean isSameToken(String token, String oldTokenWithBitmap) {

        if (token == null)
            return false;

        if (token.equals(oldTokenWithBitmap))
            return true;

        return false;
    }

    @Override
    public void tokenResponse(String returnToken) {
        // The fields must be updated first, because refreshBitmap reads the new token through
        // getToken.
        convertTokenJson(returnToken);
        refreshBitmap();
    }

    /**
     * An interrupt is only printed, and the refresh loop carries on.
     */
    private void tmpSleep(int millisec) {
        try {
            Thread.sleep(millisec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

    /**
     * False for a null or an empty token.
     */
    public boolean hasToken() {
        return !TextUtils.isEmpty(token);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
