package com.priralio.code.base.net;

public interface ITokenResponseCallback {

    /**
     * @param json the raw token JSON {"token","expire","owner"}
     */
    void tokenResponse(String json);
}
