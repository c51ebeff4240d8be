/*
 * Exchanges the stored WeChat login info for a token, running the HTTP call synchronously on the
 * calling thread. The JSON string from WeChatOperation is parsed, then posted as the body to the
 * proxy domain's WeChat token endpoint. A successful body goes to the callback set through
 * setResponseCallback. Empty or invalid info means nothing is sent and nothing is reported.
 */
package com.priralio.code.base.net;

import android.content.Context;
import android.text.TextUtils;

import com.priralio.code.third.WeChatOperation;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.conference.ConferenceManager;
import org.linphone.conference.ConferencePreference;
import org.linphone.conference.ConstData;
import org.linphone.conference.NetUtil;
import org.linphone.mediastream.Log;

public class RequestTokenByWeChat implements ITokenRequest {

    private static final String TAG = RequestTokenByWeChat.class.getSimpleName() + "  ";

    private Context mContext;
    private String requestTokenUrl = ConstData.Protocol.https.value() + ConferencePreference.ins().getProxyDomain()
            + "/wechat/app/token";
    private ITokenResponseCallback responseCallback;
    /**
     * True only while forceRefreshToken runs, so a 401 that arrives inside that nested call skips
     * the switch instead of forcing again.
     */
    private boolean forcing;

    public RequestTokenByWeChat(Context context) {
        this.mContext = context;
    }

    @Override
    public void requestToken() {
        String wechatInfo = WeChatOperation.getInstance().getWechatInfo();
        Log.i(TAG, "request token start ");

        if (TextUtils.isEmpty(wechatInfo)) {
            Log.i(TAG, "wechatInfo is null, request cancel");
            return;
        }
        try {
            // Parsing checks that the info is valid JSON, and toString in sendRequest serialises
            // it again for the body.
            sendRequest(new JSONObject(wechatInfo));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setResponseCallback(ITokenResponseCallback tokenResponseCallback) {
        responseCallback = tokenResponseCallback;
    }

    private void sendRequest(JSONObject wechatInfo) {
        try {
            // The body is the info's JSON text sent with a utf-8 JSON content type.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    wechatInfo.toString());
            Request request = new Request.Builder()
                    .url(requestTokenUrl)
                    .post(body)
                    .build();

            Response response = new OkHttpClient.Builder()
                    .sslSocketFactory(NetUtil.createSSLSocketFactory())
                    .build().newCall(request).execute();

            // A 401 asks ConferenceManager to force a token refresh, once: a 401 to that one ends it.
            // A refused answer never reaches the callback.
            if (!response.isSuccessful() || response.body() == null) {
                int code = response.code();
                switch (code) {
                    case 401:
                        if (forcing) break;
                        forcing = true;
                        ConferenceManager.ins().forceRefreshToken();
                        forcing = false;
                        break;
                }
                // The failure path closes the response itself, because its body is never read.
                response.close();
                return;
            }

            // string() reads the whole body into memory and closes it.
            String respContent = response.body().string();
            Log.e("trace ", "result token received");
            if (null != responseCallback)
                responseCallback.tokenResponse(respContent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
