/*
 * Implements each API call by building a JSON body and passing it, with a URL from Urls and the
 * caller's callback, to HttpUtills.postRequest, which delivers the result.
 */
package com.priralio.code.base.net.api;

import com.priralio.code.base.net.http.CommonCallback;
import com.priralio.code.base.net.http.HttpUtills;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestImpl  implements IApiRequest{

    @Override
    public void getDetectList(CommonCallback<String> callback) {
        // The detect list is requested with an empty JSON object as its body.
        JSONObject params = new JSONObject();
        HttpUtills.postRequest(Urls.DETECT_LIST, params, callback);
    }

    @Override
    public void getClientRole(String sipNum, CommonCallback<String> callback) {
        // If put fails, the exception is only printed, and an object without SipNum is still
        // posted.
        JSONObject params = new JSONObject();
        try {
            params.put("SipNum", sipNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtills.postRequest(Urls.GET_CLIENT_ROLE, params, callback);
    }
}
