package com.priralio.code.base.net.api;

import com.priralio.code.base.net.http.CommonCallback;

/**
 * Backend requests. Results come through the callback, not as return values.
 */
public interface IApiRequest {

    /**
     * 获取拨测列表
     *
     * @param callback
     */
    void getDetectList(CommonCallback<String> callback);

    /**
     * 获取身份信息
     * @param sipNum
     * @param callback
     */
    void getClientRole(String sipNum, CommonCallback<String> callback);

}
