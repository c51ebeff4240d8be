package com.priralio.code.third;

import android.app.Activity;

import com.priralio.code.base.net.TokenManager;
import com.priralio.code.util.SPUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.conference.AlroNorApplication;
import org.linphone.mediastream.Log;

/**
 * WeChat login of the phone build: the auth request goes to the WeChat app, the code it returns
 * is exchanged for the WeChat access token (kept as the "wechat info"), which then buys the app
 * token from the conference server.
 */
public class WeChatOperation {

    private static final String TAG = "WeChatOperation ";
    /** The same id as WXEntryActivity's. */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    private static final String ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token"
            + "?appid=%s&secret=%s&code=%s&grant_type=authorization_code";
    private static final String WECHAT_INFO = "WECHAT_INFO";

    private static final class SingleHolder {
        private static final WeChatOperation instance = new WeChatOperation();
    }

    public static WeChatOperation getInstance() {
        return SingleHolder.instance;
    }

    /**
     * Opens WeChat's authorization page; the answer comes to WXEntryActivity.
     */
    public void loginByWechat(Activity activity) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
        api.registerApp(APP_ID);
        if (!api.isWXAppInstalled()) {
            EventBus.getDefault().post(new WechatAuthEvent(WechatAuthEvent.ACTION_LOGIN_FAIL, "请先安装微信"));
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "login";
        api.sendReq(req);
    }

    /**
     * Blocking: exchanges the auth code, stores the answer and requests the app token. Posts a
     * WechatAuthEvent with the outcome.
     */
    public void requestAccessToken(String code) {
        Request request = new Request.Builder()
                .url(String.format(ACCESS_TOKEN_URL, APP_ID, APP_SECRET, code))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful() || new JSONObject(body).has("errcode")) {
                Log.e(TAG, "access token refused: ", response.code(), body);
                EventBus.getDefault().post(new WechatAuthEvent(WechatAuthEvent.ACTION_LOGIN_FAIL, "微信授权失败"));
                return;
            }
            SPUtils.putString(AlroNorApplication.getIns(), WECHAT_INFO, body);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "access token request error", e);
            EventBus.getDefault().post(new WechatAuthEvent(WechatAuthEvent.ACTION_LOGIN_FAIL, "微信授权失败"));
            return;
        }
        TokenManager.getInstance().refreshToken();
        if (TokenManager.getInstance().hasToken()) {
            EventBus.getDefault().post(new WechatAuthEvent(WechatAuthEvent.ACTION_LOGIN_SUCCESS, null));
        } else {
            EventBus.getDefault().post(new WechatAuthEvent(WechatAuthEvent.ACTION_LOGIN_FAIL, "登录失败"));
        }
    }

    /**
     * @return the stored WeChat access-token JSON, or "" before the first login
     */
    public String getWechatInfo() {
        return SPUtils.getString(AlroNorApplication.getIns(), WECHAT_INFO);
    }
}
