/*
 * Receives results that the WeChat SDK sends back to the app and turns them into toasts, log lines
 * and a token request. onCreate and onNewIntent hand the launching intent to the IWXAPI, which
 * calls onResp, and onResp sends the result to the login or the share handler by its type. A
 * successful login takes the authorization code from the SendAuth response and passes it to
 * WeChatOperation on a new thread. Every share result finishes the activity, but a login error
 * other than cancel or denied leaves it open with no message.
 */
package com.alronor.enginth.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.priralio.code.third.WeChatOperation;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.linphone.innotrik.ToastUtils;
import org.linphone.mediastream.Log;

/**
 * Wechat callback component class
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Set in onCreate; onNewIntent uses it without a null check, so onCreate must run first.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // The SDK reads the result carried by the intent and calls onResp or onReq on this
        // handler.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, a later getIntent() would still return the intent the activity was
        // created with.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i("get token by wechat", " wechat response " + resp.errCode);
        // Any other type is ignored and leaves the activity open.
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH: // login authorization
                handleAuthCallBack(resp);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX: // share
                handleShareCallback(resp);
                break;
            default:
                break;
        }
    }

    /**
     * Only OK, user cancel and auth denied are handled, and each of them calls finish(). Any other
     * errCode logs nothing and shows nothing.
     */
    private void handleAuthCallBack(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Log.i("get token by wechat", " wechat grant permission success");
            // The token thread is started before finish(), and nothing stops it when the activity
            // closes.
            handleAuthResult(resp);
            finish();
        } else if (BaseResp.ErrCode.ERR_USER_CANCEL == resp.errCode) {
            Log.i("get token by wechat", " wechat grant permission cancel");
            ToastUtils.INSTANCE.showToast(WXEntryActivity.this, "取消授权微信登录");
            finish();
        } else if (BaseResp.ErrCode.ERR_AUTH_DENIED == resp.errCode) {
            Log.i("get token by wechat", " wechat grant permission failed");
            ToastUtils.INSTANCE.showToast(WXEntryActivity.this, "拒绝授权微信登录");
            finish();
        }
    }

    /**
     * Any errCode other than OK or user cancel is reported as a failure, and every branch then
     * reaches finish().
     */
    private void handleShareCallback(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Log.i("share by wechat", " wechat share success");
        } else if (BaseResp.ErrCode.ERR_USER_CANCEL == resp.errCode) {
            Log.i("share by wechat", " wechat share cancel");
            ToastUtils.INSTANCE.showToast(WXEntryActivity.this, "取消分享");
        } else {
            Log.i("share by wechat", " wechat share failed");
            ToastUtils.INSTANCE.showToast(WXEntryActivity.this, "分享失败");
        }
        finish();
    }

    private void handleAuthResult(BaseResp resp) {
        // The cast holds only because onResp routes COMMAND_SENDAUTH responses here; any other
        // response type would throw ClassCastException.
        final String code = ((SendAuth.Resp)resp).code;
        Log.i("get token by wechat", " wechat code received");
        getTokenRequest(code);
    }

    private void getTokenRequest(final String code) {
        // Runs the token request off the main thread on a plain Thread that is not tied to this
        // activity's lifecycle.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WeChatOperation.getInstance().requestAccessToken(code);
            }
        }).start();
    }

    /**
     * Requests that WeChat sends to the app are ignored.
     */
    @Override
    public void onReq(BaseReq req) {
    }



}
