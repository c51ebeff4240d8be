/*
 * Holds two settings in static fields, each stored with SPUtils: which server path to use (the
 * CONFIG values) and the policy for the MCU-unavailable alert (the ALERT values). Each getter
 * loads its value from storage the first time, with -1 meaning not yet loaded; setters update both
 * the field and storage. changeMcuConfig also controls DetectManager: must-cloud pauses the heart
 * task, and any other mode asks for a list refresh and resumes heart probes.
 */
package com.priralio.code.base.net.detectnetwork;

import android.content.Context;

import com.priralio.code.util.SPUtils;

/**
 * 服务器选择的设置
 */

public class ServerConfig {
    //以下是对指定服务器使用状态的定义
    public static final int  STATUS_WITH_CLOUD = 0;//默认是走云
    public static final int  STATUS_WITH_MCU =  1;//这种状态是走MCU
    public static final int  STATUS_MUST_MCU      =  2;//这种状态是强制走MCU

    //以下是对当前的服务器选择设置状态的定义
    public static final int  CONFIG_DEFAULT_MCU =  10; //走默认的服务器，通常是MCU如果不可用就自动切换回云(优先)
    public static final int  CONFIG_MUST_MCU      =  11;//强制只走MCU
    public static final int  CONFIG_MUST_CLOUD  =  12;//只走云

    //对MCU不可用弹出提示框的做的设置
    public static final int ALERT_DAFUALT  = 20;//不做任何更改
    public static final int ALERT_NEED = 21;//弹出
    public static final int ALERT_NOT_ANY_MORE = 22;//不再弹出


    /**
     * Becomes CONFIG_DEFAULT_MCU on first read when nothing is stored under MCU_CONFIG.
     */
    private static  int currentConfig = -1;//-1表示尚未从存储中读取


    private static int alertConfig = -1;


    //获取走哪个的服务器
    public static int getCurrentConfig(Context context){
        if(currentConfig == -1){
           currentConfig = SPUtils.getInt(context,"MCU_CONFIG",CONFIG_DEFAULT_MCU);
        }
        return currentConfig ;
    }

    //切换走指定的服务器
    public static void changeMcuConfig(Context context,int newConfig){
             currentConfig = newConfig;
             SPUtils.putInt(context,"MCU_CONFIG",currentConfig);
            // Every mode change resets the alert policy, so an earlier ALERT_NOT_ANY_MORE choice
            // is cleared.
            ServerConfig.setWithoutMcuAlretConfig(context,ServerConfig.ALERT_DAFUALT);
            if(newConfig == CONFIG_MUST_CLOUD){
                  DetectManager.getInstance().pauseHeartTask();
            }else {
                // Subject to the 5-second throttle and AppConfig.isConnect; if startDetect had
                // returned early in must-cloud mode, no Timer exists, and this is a single refresh
                // only.
                DetectManager.getInstance().refreshDetectList();
                DetectManager.getInstance().restartHeartTask();
            }

    }

    //判断是否强制使用MCU
    public static boolean isMustMcuMode(Context context){
        if(currentConfig == -1){
            // Each getter repeats the same lazy load, so whichever method runs first reads
            // storage.
            currentConfig = SPUtils.getInt(context,"MCU_CONFIG",CONFIG_DEFAULT_MCU);
        }
        return  (currentConfig == CONFIG_MUST_MCU);
    }

    //判断是否强制不使用MCU
    public static boolean isMustCloudMode(Context context){
        if(currentConfig == -1){
            currentConfig = SPUtils.getInt(context,"MCU_CONFIG",CONFIG_DEFAULT_MCU);
        }
        return (currentConfig == CONFIG_MUST_CLOUD);
    }


    //获取MCU不可用提示框的策略
    public static int getWithoutMcuAlretConfig(Context context){
        if(alertConfig == -1){
            alertConfig = SPUtils.getInt(context,"MCU_ALERT_CONFIG",ALERT_DAFUALT);
        }
        return  alertConfig;
    }

    //设置MCU不可用的提示框的策略
    public static void setWithoutMcuAlretConfig(Context context , int type){
        alertConfig = type;
        // Both the cached field and storage change, so later getters never reread storage.
        SPUtils.putInt(context,"MCU_ALERT_CONFIG",alertConfig);
    }
}
