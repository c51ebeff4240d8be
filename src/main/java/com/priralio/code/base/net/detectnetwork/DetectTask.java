/*
 * Probes one MCU domain by posting an empty JSON object to its detect URL and reports the outcome
 * to DetectManager. A reply with Status 0 and an Identity counts as success for that domain; any
 * other reply, a parse error or an HTTP error counts as failure. An empty reply body reports
 * nothing, so the domain's current state stays as it is. The static helpers reachableIp and ping
 * check a host by InetAddress reachability or by the system ping command.
 */
package com.priralio.code.base.net.detectnetwork;

import android.text.TextUtils;

import com.priralio.code.base.net.http.CommonCallback;
import com.priralio.code.base.net.http.HttpUtills;

import java.io.IOException;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.mediastream.Log;

/**
 * description: 探测域名的任务
 */
public class DetectTask implements Runnable {

    private String detectUrl;
    private String domain;

    public DetectTask(String url,String domain){
        this.detectUrl = url;
        this.domain = domain;
    }

    @Override
    public void run() {
        // Returning here means DetectManager gets neither success nor failure for this entry.
        if(TextUtils.isEmpty(domain)){
            Log.e("detect domain is empty");
            return ;
        }
        sendDetectRequest();

    }


    public static boolean reachableIp(String host){
        boolean pingResult = false;
        try {
            // Waits up to 2000 ms; if an IOException occurs the result stays false.
            pingResult = InetAddress.getByName(host).isReachable(2000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pingResult;

    }



    public static boolean ping(String host) {
        Runtime runtime = Runtime.getRuntime();// 获取当前程序的运行进对象
        Process process = null; // 声明处理类对象
        boolean result = false;
        try {
            // Sends a single ping packet; exit value 0 means the host replied.
            process = runtime.exec("ping -c 1 " + host);
            if (process == null) {
                return false;
            }
            // Blocks the calling thread until ping exits, and no timeout is set here.
            process.waitFor(); //等ping命令返回结果
            int status = process.exitValue();
            Log.i("detect address "+host,"exitValue: "+status);
            if (status == 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (process != null) {
                process.destroy();
            }
            runtime.gc();
        }
        return result;

    }


    private void sendDetectRequest(){
        Log.i("detect url: ",detectUrl);
        HttpUtills.postRequest(detectUrl, new JSONObject(), 3000, 300, new CommonCallback<String>() {
            @Override
            public void onSuccess(String json) {
                if(TextUtils.isEmpty(json))return ;
                try{
                    JSONObject obj = new JSONObject(json);
                    int status = obj.optInt("Status");
                    // A missing Status reads as 0 through optInt, so then the Identity key alone
                    // decides success.
                    if(status == 0 && obj.has("Identity")){
                        DetectManager.getInstance().detectSuccess(obj.optString("Identity"),domain);
                    }else {
                        DetectManager.getInstance().detectFail(domain);
                    }
                }catch (JSONException e){
                    DetectManager.getInstance().detectFail(domain);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
               DetectManager.getInstance().detectFail(domain);
            }

        });

    }
}
