/*
 * Finds which MCU servers are reachable, keeps a map of confirmed servers, and tells listeners
 * through EventBus when MCU use becomes possible or stops. A single instance fetches a detect list
 * on a pool thread via RequestDetectListTask; the list comes back through setDetectList, which
 * starts one DetectTask per entry. Each DetectTask reports back through detectSuccess or
 * detectFail, and these update identityList (domain to identity) and post a DetectResult only when
 * the map changes between empty and non-empty. One Timer runs two jobs: a list refresh every
 * period (30 s until the first list arrives, then one hour) and a heart task that re-probes the
 * stored list every 30 s. A network listener also triggers refreshes, and ServerConfig's
 * must-cloud mode blocks starting and refreshing.
 */
package com.priralio.code.base.net.detectnetwork;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.priralio.code.base.AppConfig;
import com.priralio.code.base.net.NetworkMonitorReceiver;
import com.priralio.code.base.net.api.Urls;
import com.priralio.code.util.DateUtils;
import com.priralio.code.util.ThreadPoolUtill;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.conference.AlroNorApplication;
import org.linphone.mediastream.Log;

/**
 * description: 探测网络下服务器状态的探测类
 */
public class DetectManager {

    /**
     * Used both as the first delay and as the repeat interval of mHeartTask.
     */
    private static final int HEART_TASK_PERIOD = 30 * 1000; //每一个多长时间进行一次剩余的心跳检测
    /**
     * setDetectList compares period with this value to tell whether the first list has arrived
     * yet.
     */
    private static final int DEFAULT_PERIOD =30 * 1000; //默认检测周期

    private NetworkMonitorReceiver netReceiver;
    private Context context;

    private JSONArray detectList;
    /**
     * Maps domain to identity for each server whose probe returned an Identity; an empty map means
     * no MCU server is confirmed.
     */
    private ArrayMap<String,String> identityList;

    /**
     * While true, the heart task's run sleeps in 10-second steps on the Timer thread, so probing
     * resumes about 10 s or less after restartHeartTask.
     */
    private  boolean isHeartTaskPause; //心跳任务是否暂停

    private TimerTask mTask;
    private TimerTask mHeartTask;
    private Timer mTimer;

    /**
     * These fields are volatile because the network listener, the Timer thread and the pool
     * threads write them.
     */
    private volatile long period = DEFAULT_PERIOD; //执行服务器检测的时间间隔
    private volatile long lastTaskTime = 0; //上次执行检测任务的时间
    private volatile long lastNetChangeTime = 0;  //上次触发网络变化的时间,防止短时间内多次变换网络时也要请求探测列表

    private static final String  TAG  =DetectManager.class.getSimpleName();


    /**
     * The holder class is loaded on the first getInstance call, so the instance is built lazily
     * and class loading makes that thread-safe.
     */
    private static final class SingleHolder{
        private static final DetectManager instance = new DetectManager();
    }


    private DetectManager(){
        // release() puts these pool settings back with restoreDefaultConfig.
        ThreadPoolUtill.getInstance().config(15,30); //修改线程池参数
        context = AlroNorApplication.getIns();
        identityList =new ArrayMap<>();
        registNetMonitorReciver();
    }

    public static  DetectManager getInstance(){
      return SingleHolder.instance;
    }

    /**
     启动MCU Server 探测
     */

    public  void startDetect(){
        // release() nulls context and netReceiver, so they must be set again here before
        // registering.
        context = AlroNorApplication.getIns(); //release 之后再次启动
        registNetMonitorReciver();
        // The receiver is already registered at this point, so network changes are still seen in
        // must-cloud mode; refreshDetectList then stops at its own must-cloud check.
        if(ServerConfig.isMustCloudMode(context)){
            //如果是必须走云，则不启动探测
            Log.i(TAG," current detect mode is must cloud, don't need start detect");
            return ;
        }
        initRefreshTask();
    }


    private  void registNetMonitorReciver(){
        // The null check keeps the receiver from being registered twice with the context.
        if(netReceiver == null){
            netReceiver = new NetworkMonitorReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(netReceiver, filter);
        }

        NetworkMonitorReceiver.addNetChangeListener(TAG, new NetworkMonitorReceiver.NetworkStateListener() {
            @Override
            public void onNetConnect(int connectionType) {
                Log.i(TAG," current network type is: "+connectionType);
                long currentTime = DateUtils.getCurrentMillis();
                // Example: events at 0 ms and 1500 ms mean the second is dropped, and one at 2500
                // ms is accepted; lastNetChangeTime is updated only for accepted events.
                if(currentTime - lastNetChangeTime < 2*1000){
                    //网络状态2秒内频繁变化时，不再调度探测列表
                    Log.e(TAG," network status changed too frequently !!");
                    return ;
                }
                lastNetChangeTime = currentTime;
               // Mobile and other connection types never start a refresh.
               final boolean networkAvaliable = (connectionType == ConnectivityManager.TYPE_WIFI || connectionType == ConnectivityManager.TYPE_ETHERNET);
                if (networkAvaliable) {
                    Log.i(TAG," network is avaliable");
                    refreshDetectList();
                }

            }

            @Override
            public void onNetDisConnect() {
                //如果网络中断，则不重置探测列表以及关闭心跳线程，等待恢复再进行相应的调度
                Log.i(TAG," current network changed to unavaliable!!!");
            }

        });
    }

    /**
     * The timer and both tasks are built and scheduled only while mTimer is null, so a second start
     * leaves the running ones be. clearTask nulls them so
     * resetTask gets fresh objects, because a cancelled TimerTask cannot be scheduled again.
     */
    private void  initRefreshTask(){
        if(mTimer == null){
            mTimer = new Timer();
            mTask = new TimerTask() {
                @Override
                public void run() {
                    Log.i(TAG," task run at current");
                    refreshDetectList();

                }
            };

            mHeartTask = new TimerTask() {
                @Override
                public void run() {
                    while (isHeartTaskPause){
                        try {
                            Thread.sleep(10*1000); //10秒
                        }catch (InterruptedException e){
                            e.printStackTrace();
                        }

                    }
                    Log.i(TAG," heart task to confirm detect result");
                    // Reads the field when it runs, so before any list has arrived
                    // sendDetectRequest returns at once and nothing is probed.
                    sendDetectRequest(detectList);
                }
            };

            // The first refresh comes one period after scheduling, not right away.
            mTimer.schedule(mTask,period,period);
            mTimer.schedule(mHeartTask,HEART_TASK_PERIOD,HEART_TASK_PERIOD);
        }

    }


    public  void refreshDetectList(){
        if(!AppConfig.isConnect){
            Log.i(TAG," net change to unavaliable, don't need refresh detectList");
            return ;
        }
        if(ServerConfig.isMustCloudMode(context)){
            Log.i(TAG," current detect mode is must cloud, don't need refresh detectList");
            return ;
        }
        long currentTime = DateUtils.getCurrentMillis();
        // The timer, the network listener and changeMcuConfig all share this throttle; a timer run
        // at 0 ms followed by a network change at 3000 ms skips the second, and it is skipped even
        // if the first request fails.
        if(currentTime - lastTaskTime < 5*1000){
            //由于可能存在网络抖动，在一定事件内不再去请求服务器获取最新探测列表
            Log.e(TAG," refesh detect list too frequently !!");
            return ;
        }
        lastTaskTime = currentTime;
        Log.i(TAG," refresh detect list !!");
        // The result comes back asynchronously through setDetectList; nothing is returned here.
        ThreadPoolUtill.getInstance().execute(new RequestDetectListTask(Urls.DETECT_LIST));
    }

    private void sendDetectRequest(JSONArray  detectList){
        if(detectList == null || detectList.length() == 0)return ;
        for (int i = 0; i < detectList.length(); i++) {
            JSONObject obj = detectList.optJSONObject(i);
            String domain = obj.optString("ServerHttpAddr");
            //生成探测的domain
            String url = domain+"/cs/v1/app/mcu/ms/detect/locale";
            ThreadPoolUtill.getInstance().execute(new DetectTask(url,domain));
        }
    }


    //判断是否在MCU环境下

    public boolean isInMCU(){
        // True only when at least one domain is confirmed and must-cloud mode is off, because
        // getIdentityList returns null in both of the other cases.
        return getIdentityList() != null;
    }

    //获取可用的MCU服务器的身份列表

    public  JSONArray getIdentityList(){
        if(identityList == null || identityList.size() == 0 )return null;
        if(ServerConfig.isMustCloudMode(context))return null;
        JSONArray idArray = new JSONArray();
        for(String domain:identityList.keySet()){
            idArray.put(identityList.get(domain));
        }
        return idArray;
    }

    //获取可用的domain

    public JSONArray getSuccessDomainList(){
        // Unlike getIdentityList, this does not check must-cloud mode, so it can return domains
        // while isInMCU is false.
        if(identityList == null || identityList.size() == 0 )return null;
        JSONArray domainArray = new JSONArray();
        for(String domain:identityList.keySet()){
            domainArray.put(domain);
        }
        return domainArray;

    }

    /**
     * Synchronized because DetectTask callbacks arrive from several pool threads at once.
     */
    synchronized  void detectSuccess(String identity,String domain){
        Log.i(TAG,"detect success identity: "+identity);
        Log.i(TAG,"detect success domain: "+domain);
        if(TextUtils.isEmpty(identity))return ;
        if(identityList == null)identityList = new ArrayMap<>();
        // Only the change from empty to non-empty posts true; a second server, or a repeat success
        // for the same domain, posts nothing.
        boolean needSendBack = (identityList.size() == 0);
        identityList.put(domain,identity);
        if (needSendBack)
            EventBus.getDefault().post(new DetectResult(true));
    }

    synchronized void detectFail(String domain){
        // When nothing is confirmed, every failure posts false again, so listeners can get
        // repeated false events.
        if(identityList == null || identityList.size() == 0){
            EventBus.getDefault().post(new DetectResult(false));
            return ;
        }
        identityList.remove(domain);
        // Removing the last confirmed domain posts false once; removing a domain that is not in
        // the map, while others remain, posts nothing.
        if(identityList.size() == 0){
            EventBus.getDefault().post(new DetectResult(false));
        }
    }

    /**
     * The new list is probed at once; only while period still equals DEFAULT_PERIOD does the timer
     * get rebuilt with the hourly period.
     */
    synchronized void setDetectList(JSONArray detectList){

        this.detectList = detectList;
        sendDetectRequest(detectList);
        // Neither clearTask nor release restores period, so after the first list this branch is
        // skipped for the rest of the process.
        if(period == DEFAULT_PERIOD)
              resetTask();
    }

    private void resetTask(){
        //收到探测列表后，将任务周期调整为1个小时做一次,并重启任务线程
        period = 60 * 60 *1000;
        // The heart task is rebuilt too, so its next probe comes 30 s after this reset.
        clearTask();
        initRefreshTask();
    }


    public void restartHeartTask(){
        Log.i(TAG," restart HeartTask !!");
        isHeartTaskPause = false;
    }

    public void pauseHeartTask(){
        Log.i(TAG," pause HeartTask !!");
        // Only the flag changes; mTask keeps running, but refreshDetectList returns early in
        // must-cloud mode.
        isHeartTaskPause = true;
    }


    public  void clearTask(){
        //关闭定时任务线程
        if(mTask != null) mTask.cancel();
        mTask = null;
        if(mHeartTask != null) mHeartTask.cancel();
        mHeartTask = null;
        // Timer.cancel drops scheduled runs but does not stop a run that is already in progress.
        if(mTimer != null)mTimer.cancel();
        mTimer = null;
    }


    public void release(){
        //释放资源，重置到初始化的状态
        if (context == null) return;
        context.unregisterReceiver(netReceiver);
        netReceiver = null;
        clearTask();
        if(identityList !=null){
            identityList.clear();
            // detectSuccess creates a new map if one arrives after this point.
            identityList = null;
        }
        detectList = null;
        context = null;
        ThreadPoolUtill.getInstance().restoreDefaultConfig(); //恢复线程池配置
    }


}
