package com.priralio.code.base.net;

/**
 * One way of getting the login token (licence or WeChat). The answer goes to the callback.
 */
public interface ITokenRequest {

    void requestToken();

    void setResponseCallback(ITokenResponseCallback tokenResponseCallback);
}
