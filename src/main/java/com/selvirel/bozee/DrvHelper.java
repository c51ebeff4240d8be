/*
 * Adapts the USB display SDK to the DrvInterface contract used by upper layers. Init registers an
 * inner callback with the UsbDisplayHelper singleton and starts it. SDK events then come back
 * through that callback, which queues video frames into a PayLoadList and forwards cast and
 * USB-device events to the DrvCbs given by the caller. Upper layers pull video with GetVideoFrame,
 * which takes the next payload from that queue. The init and cast flags, the stored client IP and
 * the driver index are shared between the interface methods and the callback, and Init must run
 * before GetVideoFrame because the queue is created there.
 */
package com.selvirel.bozee;

import android.content.Context;
import android.util.Log;

import com.selvirel.Constants;
import com.selvirel.DrvCbs;
import com.selvirel.DrvInterface;
import com.selvirel.PayLoad;
import com.selvirel.PayLoadList;

public class DrvHelper implements DrvInterface{
    private final static String TAG = "bozee::DrvHelper";
    /**
     * Created on the first GetInstance call and reused afterwards.
     */
    private static DrvHelper m_instance;

    private static final String M_APP_NAME = "Enginth";
    private static final String M_APP_VERSION = "1.0";

    private Context m_appContext = null;
    private UsbDisplayHelper m_usbDisplayHelper = null;
    private usbDisplayCallback m_usbDisplayCb =  null;

    /**
     * Survives UnInit; Init replaces it only when handed a non-null callback.
     */
    private DrvCbs m_drvCbs = null;				//用来回调上层的


    private boolean m_initFlag = false;

    /**
     * Read by canCallCb; Init resets it to true and SetCanCast changes it at any time.
     */
    private boolean m_canCast = true;	//用于回调时判断要不要回调。

    /**
     * Set by onClientConnected and reset in UnInit; RequestKeyFrame and UpdateVideoResolution
     * compare it with the empty string before calling the SDK.
     */
    private String m_currentConnectedIp = "";

    /**
     * Given to Init and reported back in onCastStart and onCastEnd.
     */
    private int m_drvIndex = 0;

    private boolean isRightIp(String ip){	//留着吧，需要对比下ip。
        return m_currentConnectedIp.equals(ip);
    }

    /**
     * Gate for the frame, show, hide and resolution handlers: true only when m_drvCbs is set and
     * m_canCast is true.
     */
    private boolean canCallCb(String ip){	//入参未用，用于判断要不要跳转回调函数
        if(m_drvCbs == null) return false;
        if(m_canCast == false) return false;
        return true;
    }

    /**
     * Registered with UsbDisplayHelper in Init; as a non-static inner class it reads and writes
     * the enclosing DrvHelper's fields directly.
     */
    private class usbDisplayCallback implements UsbDisplayHelper.ISdkCallback {
        /**
         * Keeps the IP of the most recent connection; a later connection overwrites it and a
         * disconnect leaves it as is.
         */
        @Override
        public void onClientConnected(String ip) { m_currentConnectedIp = ip; }
        @Override
        public void onClientDisconnected(String ip) {}//空的。

        @Override
        public void onVideoFrame(String ip, byte []data, int length, int width) {

            // The frame is queued for GetVideoFrame to pull rather than pushed upward; when the
            // gate is closed the frame is dropped.
            if(canCallCb(ip)){
                PayLoad pl;

                pl = new PayLoad(data, length);		// convert to class
                m_videoPktList.put(pl);		// 放入队列哦
            }

        }

        @Override
        public void onClientRequestHide(String ip) {
            if(canCallCb(ip)){
                m_drvCbs.onCastEnd( m_drvIndex );
            }
        }

        @Override
        public void onClientNameUpdated(String ip, String name){}//空的

        @Override
        public void onClientTypeChanged(String ip, int type){}//空的


        @Override
        public void onAudioFrame(String ip, byte []data, int length, int width){
            if(canCallCb(ip)){

            }
        }

        @Override
        public void onAudioInfoUpdated(String ip, int sampleRates, int channels, int bitsPerSample){
            if(canCallCb(ip)){
                m_drvCbs.onAudioInfoUpdate( sampleRates, channels, bitsPerSample );
            }
        }

        @Override
        public void onClientResolutionChanged(String ip, int width, int height){

            // A resolution change is reported as a cast start, followed by the new size, so the
            // upper layer sees the cast begin before it is resized.
            if(canCallCb(ip)){
                m_drvCbs.onCastStart( m_drvIndex );
                m_drvCbs.onVideoResolutionChanged(width,height);
            }

        }

        @Override
        public void onClientRequestShow(String ip) {
            // The queue clear below runs whether or not the gate is open, so stale frames never
            // survive into a new show.
            if(canCallCb(ip)){

            }

            //每次开始显示前清空视频队列里的旧帧
            m_videoPktList.clearAll();

        }

        @Override
        public boolean isPermitToShow(String ip) {

            // Showing is allowed exactly when callbacks would be delivered, so SetCanCast(false)
            // also refuses to show.
            if(canCallCb(ip)){
                return true;
            }

            return false;

        }

        @Override
        public void onUsbDeviceAttached() {
            Log.e(TAG, "####@@@@####: onUsbDeviceAttached");
        }

        @Override
        public void onUsbDeviceDetached() {
            // 拔掉，回调上层
            Log.e(TAG, "####@@@@####: onUsbDeviceDetached");
            // Device events check only for a registered callback, not canCallCb, so they still
            // reach the upper layer after SetCanCast(false).
            if (null != m_drvCbs) {
                m_drvCbs.onUsbDeviceDetached();
            }
        }

        @Override
        public void onUsbDeviceReady() {
            // 插入，回调上层
            Log.e(TAG, "####@@@@####: onUsbDeviceReady");
            if (null != m_drvCbs) {
                m_drvCbs.onUsbDeviceReady();
            }
        }

        @Override
        public void onUsbDeviceGetVersionSuccess(String version){
            Log.e(TAG, "####@@@@####: onUsbDeviceGetVersionSuccess version = " + version);
            // A successful version read is reported upward as onUsbDeviceReady; the version string
            // goes only to the log.
            if (null != m_drvCbs) {
                m_drvCbs.onUsbDeviceReady();
            }
        }

        @Override
        public void onUsbDeviceConfigureSuccess(){
            Log.e(TAG, "####@@@@####: onUsbDeviceConfigureSuccess");
            if (null != m_drvCbs) {
                m_drvCbs.onUsbDeviceConfigureSuccess();
            }
        }

        @Override
        public void onUsbDeviceConfigureFailed(int errCode){
            Log.e(TAG, "####@@@@####: onUsbDeviceConfigureFailed errorCode = " + errCode);
            if (null != m_drvCbs) {
                m_drvCbs.onUsbDeviceConfigureFailed(errCode);
            }
        }
    }


    private PayLoadList m_videoPktList = null;		// 本次的输入帧队列
    private PayLoadList m_audioPktList = null;


    private DrvHelper(){

    }
    /**
     * The first call creates the instance; every later call returns that same object.
     */
    public static DrvHelper GetInstance(){	//静态函数，不创建对象直接调用。
        if(m_instance == null){
            m_instance = new DrvHelper();
        }

        return m_instance;
    }


    // 实现DrvInterface接口的几个函数
    @Override
    public void SetContext(Context context){
        m_appContext = context;
    }

    @Override
    public void Init(DrvCbs drvCallback, int drvIndex) {

        // A repeated Init without UnInit returns at once, so a new drvIndex or callback passed
        // then is ignored.
        if(m_initFlag == true) return;

        m_drvIndex = drvIndex;
        m_canCast = true;

        //取得USB显示单例，并注册本驱动的回调
        m_usbDisplayHelper = UsbDisplayHelper.getInstance();
        m_usbDisplayCb =  new usbDisplayCallback();

        if( m_usbDisplayCb != null){
            m_usbDisplayHelper.setSdkCallback(m_usbDisplayCb);
        }

        // 总之，这个CB，千万别在这里清空他啊
        if(drvCallback != null){
            m_drvCbs = drvCallback;
        }

        //不管上层的回调有没有赋值回来，都要做drv的事情。例如list
        m_videoPktList = new PayLoadList();					// 输入视频缓冲区
        // Together with the line above, the queues are recreated on each Init, discarding frames
        // from an earlier session.
        m_audioPktList = new PayLoadList();

        //下面真正开始执行这个驱动应该执行的函数。
        m_usbDisplayHelper.start(M_APP_NAME,M_APP_VERSION);

        m_initFlag = true;
    }

    @Override 	//各个模块Uninit的时候，需要去清理时才会调用的函数。
    public void UnInit() {
        // Calling UnInit when not initialised does nothing; it stops the SDK and clears the IP but
        // keeps m_drvCbs and the queues.
        if(m_initFlag == false) return;

        if(m_usbDisplayHelper != null){
            m_usbDisplayHelper.stop();
        }

        //内部对象的销毁
        m_currentConnectedIp = "";

        m_initFlag = false;
    }

    @Override
    public int GetDrvType() {	//用于区分，这是个 USB口
        return Constants.DrvType.DRV_TYPE_BOZEE;
    }

    @Override
    public int GetAudioFrame(byte[] out_buffer) {
        // Reports no audio data and leaves out_buffer unchanged.
        return 0;
    }

    @Override
    public int GetVideoFrame(byte[] out_buffer) {
        int ret = 0;
        // When get returns null the method returns 0 and leaves out_buffer as it was; otherwise
        // out_buffer must hold at least load.length bytes or arraycopy throws, e.g. a 4096-byte
        // frame fills indices 0 to 4095 and returns 4096.
        PayLoad load = m_videoPktList.get(60L);
        if (load != null) {
            System.arraycopy(load.payload, 0, out_buffer, 0, load.length);	//内存拷贝，从源数组拷到目的数组，拷贝length个数。
            ret = load.length;
        }
        return	ret;
    }

    @Override
    public void SetCanCast(boolean canCast){	//设置是否允许回调上层
        m_canCast = canCast;
    }

    @Override
    public void SetUsbDeviceConfig(String ssid, String password, String softApAddress){
        // Before Init has fetched the SDK instance this does nothing; afterwards the three values
        // go to requestConfig in the same order.
        if(m_usbDisplayHelper == null) return;
        //如果是参数配置，调用这个函数来
        Log.e(TAG, "####@@@@####: before requestConfig!");
        m_usbDisplayHelper.requestConfig(ssid,password,softApAddress);
    }

    @Override
    public int RequestKeyFrame(){
        // Returns 250 when no client IP is stored and 251 when Init has not run; otherwise the
        // native result passes through unchanged.
        if(m_currentConnectedIp == "" ) return 250;
        if(m_usbDisplayHelper == null) return 251;

        return m_usbDisplayHelper.requestKeyFrame(m_currentConnectedIp);
    }

    @Override
    public void UpdateVideoResolution(int width, int height){
        if(m_currentConnectedIp == "" ) return ;
        if(m_usbDisplayHelper == null) return ;

        // The width and height go to updateTargetFrameRate for the stored client, and its int
        // result is discarded.
        m_usbDisplayHelper.updateTargetFrameRate(m_currentConnectedIp,width,height);
    }

    @Override
    public void CloseCast(){

    }

    private void tmpSleep(int ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ie) { ie.printStackTrace(); }
    }
}
