package com.priralio.code.third;

/**
 * Result of a WeChat login, posted on EventBus.
 */
public class WechatAuthEvent {

    public static final int ACTION_LOGIN_SUCCESS = 100003;
    public static final int ACTION_LOGIN_FAIL = 100004;

    public int action;
    public String tipsMsg;

    public WechatAuthEvent(int action, String tipsMsg) {
        this.action = action;
        this.tipsMsg = tipsMsg;
    }
}
