/*
 * Plays the phone build's WeChat sign-in. Before each test LoginActivity is built with the phone
 * flag set and its WeChat button is clicked. answer() then delivers a SendAuth.Resp the way the
 * SDK does: it packs the response into a bundle, sends it through MMessageActV2 to this package,
 * and builds WXEntryActivity from the intent that results. A granted code must sign in through the
 * server and open HomeActivity. Cancelled or denied answers only show a toast.
 */
package com.priralio.code.ui.start;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alronor.enginth.wxapi.WXEntryActivity;
import com.priralio.code.base.AppConfig;
import com.priralio.code.base.net.TokenManager;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.ConferenceServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: the phone build signs in by WeChat; the WeChat app's answer is played here as the SDK delivers it. */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {
    /**
     * Built before each test, after the WeChat button was clicked.
     */
    private LoginActivity login;

    /** Started inside the test's sandbox, where the app's TLS client can talk to it; runs once a class. */
    @Before
    public void startServer() throws Exception {
        ConferenceServerStandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        ConferenceServerStandIn.stop();
    }

    @Before
    public void tapWeChatLogin() {
        // Phone build flag, which shows the WeChat login; the static is not reset afterwards.
        AppConfig.isMobilePhone = true;
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.img_wechat_login).performClick();
    }

    @Test
    public void grantedCodeSignsInAndOpensHome() throws Exception {
        // A code issued by the server, answered with ERR_OK.
        answer(BaseResp.ErrCode.ERR_OK, ConferenceServerStandIn.wechatCode("Wei"));
        Intent next = null;
        // Up to 100 rounds of 100 ms real time, idling the looper each round, while the sign-in
        // call runs.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(login).getNextStartedActivity();
        }
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(TokenManager.getInstance().hasToken());
        assertTrue(login.isFinishing());
    }

    @Test
    public void cancelledOrDeniedAnswerShowsToastAndStays() {
        // Nothing goes to the network here, so the toasts are set by the time answer() returns.
        answer(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals("取消授权微信登录", ShadowToast.getTextOfLatestToast());
        answer(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        assertEquals("拒绝授权微信登录", ShadowToast.getTextOfLatestToast());
        // Neither answer starts an activity or closes login.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    /** The WeChat app's part: its SendAuth.Resp goes to WXEntryActivity through the SDK's message channel. */
    private static void answer(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "login";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // The token key and value mark the bundle as a message the SDK accepts.
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        Application app = RuntimeEnvironment.getApplication();
        // Targets this app so the SDK addresses its WXEntryActivity.
        args.targetPkgName = app.getPackageName();
        // Robolectric records the started intent instead of delivering it, so it is read back just
        // below.
        assertTrue(MMessageActV2.send(app, args));
        Intent delivered = shadowOf(app).getNextStartedActivity();
        // WXEntryActivity handles the response in onCreate and finishes itself.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, delivered).create().get().isFinishing());
        // Runs what the handler posted, such as toasts and sign-in callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
