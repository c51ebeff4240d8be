/*
 * Fetches the detect list through ApiClient and, when the reply has Status 0 and a DetectList,
 * passes that array to DetectManager.setDetectList. detectUrl is only checked for emptiness,
 * because the request goes through getDetectList. Error replies, empty bodies and invalid bodies
 * are dropped, so the old list stays until the next timer run or network change gets past the
 * 5-second throttle.
 */
package com.priralio.code.base.net.detectnetwork;

import android.text.TextUtils;

import com.priralio.code.base.net.api.ApiClient;
import com.priralio.code.base.net.http.CommonCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.mediastream.Log;

/**
 * description: 请求探测列表的任务
 */
public class RequestDetectListTask  implements Runnable {

    private String detectUrl;

    public RequestDetectListTask(String url){
        this.detectUrl = url;
    }

    @Override
    public void run() {
        if(TextUtils.isEmpty(detectUrl)){
            Log.e("detect url is empty");
            return ;
        }
        sendDetectRequest();

    }

    private void sendDetectRequest() {

         ApiClient.getInstance().getApi().getDetectList(new CommonCallback<String>() {
             @Override
             public void onSuccess(String json) {
                 if(TextUtils.isEmpty(json))return ;
                 try {
                     JSONObject object = new JSONObject(json);
                     int status = object.optInt("Status");
                     if(status == 0 && object.has("DetectList")){
                         // If DetectList is not an array, optJSONArray yields null; setDetectList
                         // then stores null, and heart probes do nothing until a valid list
                         // arrives.
                         DetectManager.getInstance().setDetectList(object.optJSONArray("DetectList"));
                     }
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }
             }

             @Override
             public void onError(Throwable ex, boolean isOnCallback) {

             }

         });

    }

}
