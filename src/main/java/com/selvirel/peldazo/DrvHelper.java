/*
 * Bridges a native screen-receiving library to the app's driver interface. It initialises the
 * native side, advertises the receiver over DNS-SD, and turns native event messages into cast
 * start, cast end and resolution callbacks. A single instance keeps the current connection and
 * video stream ids; they are set when a video stream starts and cleared when that same stream
 * stops. Frame reads go to the native library but return 0 unless casting is allowed and the
 * matching stream or player is active. SetContext must come before Init for the service to be
 * advertised.
 */
package com.selvirel.peldazo;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.peldazo.wirelessdisplay.GeneralConst;
import com.peldazo.wirelessdisplay.ScreenPushNative;
import com.selvirel.Constants;
import com.selvirel.DrvCbs;
import com.selvirel.DrvInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DrvHelper implements DrvInterface {

    public static final String TAG = "peldazo::DrvHelper";

    private static final int ENCODER_RC_CRF		= 55;
    private static final int ENCODER_RC_ABR		= 56;
    private static final int ENCODER_RC_CQP		= 57;

    private static final int ENCODER_1080 = 5;
    private static final int ENCODER_720 = 6;

    private static DrvHelper m_instance = null;
    /**
     * Single background thread, so native initialisation runs off the caller's thread and in
     * submission order.
     */
    private ExecutorService  m_asyncExec = null;
    private Context          m_appContext = null;
    /**
     * Master switch; when false, most native messages are ignored and frame reads return 0.
     */
    private  boolean  m_canCast = true;
    private DrvCbs    m_drvCbs = null ;
    private  boolean  m_initFlag = false;
    private  boolean  m_existAudioThread = false;
    private  boolean  m_existVideoThread = false;
    private boolean        m_revcAudio = false;
    private boolean        m_revcVideo = false;
    /**
     * -1 means no active connection; UpdateVideoResolution and CloseCast then do nothing.
     */
    private int            m_currentConnId = -1;
    /**
     * Becomes 0 in Init and -1 after the stream stops; RequestKeyFrame and GetVideoFrame pass it
     * to the native side as it stands.
     */
    private int            m_currentVideoId = -1;
    private PeldazoMsgHander m_peldazoMsgHd = null;
    private final String    mServerType = "_eshow._tcp";
    private static final int DNS_SERVER_PORT = 9999;
    private NsdManager       mNsdManager;
    private int m_drvIndex = 0;

    /**
     * Room for one 1920x1080 frame at three bytes per pixel.
     */
    private static final int VIDEO_BUFFER_SIZE = 1920 * 1080 * 3;
    private static final int AUDIO_BUFFER_SIZE = 1920;
    private static final int MAX_MEDIA_CHANNEL_NUM = 1;
    private static final int MAX_CONNECTION_NUM = 4;
    private static final int JNI_DEBUG_MOD_ON = 1;
    private static final int JNI_STATUS_SHARE_V = 3;
    private static final int JNI_STATUS_CLOSE_V = 4;
    private static final int JNI_STATUS_SHARE_A = 5;
    private static final int JNI_STATUS_CLOSE_A = 6;
    private  byte[]         m_videoBuf = null;
    private  byte[]         m_audioBuf = null;

    private DrvHelper() {
        m_asyncExec = Executors.newSingleThreadExecutor();
    }

    /**
     * Registers a DNS-SD service of type _eshow._tcp with the given name and port; the listener
     * only logs the results.
     */
    private void  startNSDServer(Context context, String name, int port){
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo serviceInfo  = new NsdServiceInfo();

        serviceInfo.setServiceName(name);
        serviceInfo.setPort(port);
        serviceInfo.setServiceType(mServerType);

        mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, new NsdManager.RegistrationListener(){
            @Override public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // 服务注册失败
                Log.e(TAG, "onRegistrationFailed: errorCode = " + errorCode );
            }

            @Override public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "onUnregistrationFailed: " );
            }

            @Override public void onServiceRegistered(NsdServiceInfo NsdServiceInfo) {
                // 服务注册成功
                Log.e(TAG, "onServiceRegistered: info: " + NsdServiceInfo.toString() );
                Log.e(TAG, "onServiceRegistered: port = " + NsdServiceInfo.getPort() );
            }

            @Override public void onServiceUnregistered(NsdServiceInfo arg0) {
                // 服务注销
                Log.d(TAG, "onServiceUnregistered: " );
            }
        });
    }

    private boolean canCallCb(int connId) {
        if (connId != m_currentConnId) return false;
        if (m_drvCbs == null) return false;
        if (! m_canCast) return false;

        return true;
    }

    /**
     * Gate for native messages: a callback sink must be set and casting must be allowed.
     */
    private boolean canProcMsg() {
        if (m_drvCbs == null) return false;
        if (! m_canCast) return false;

        return true;
    }

    /**
     * Audio reads also need an active player, which SV_HD_CREATE_PLAYER_NTFY sets.
     */
    private boolean canRevcAudioPkt() {
        if (m_drvCbs == null) return false;
        if (! m_canCast) return false;

        if (! m_revcAudio) return false;

        return true;
    }

    /**
     * Video reads also need an active video stream, which SV_HD_CONN_VIDEO_START sets.
     */
    private boolean canRevcVideoPkt() {
        if (m_drvCbs == null) return false;
        if (! m_canCast) return false;

        if (! m_revcVideo) return false;

        return true;
    }

    private class callMAINInitialize implements Runnable {
        @Override public void run() {
            // Asks the native side for one media channel and up to four connections; the result is
            // only logged.
            int result = ScreenPushNative.MAINInitialize(MAX_MEDIA_CHANNEL_NUM, MAX_CONNECTION_NUM);
            Log.e(TAG, "MAINInitialize: ret = " + result);
        }
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static DrvHelper GetInstance(){
        if (m_instance == null){
            m_instance = new DrvHelper();
        }

        return m_instance ;
    }

    @Override
    public void SetContext(Context context) {
        m_appContext = context;
    }

    @Override
    public void Init(DrvCbs cbs, int index) {
        // A second Init without UnInit is ignored, so the callback sink and index from the first
        // call are kept.
        if (m_initFlag) return;
        m_drvIndex = index;
        m_videoBuf = new byte[VIDEO_BUFFER_SIZE];
        m_audioBuf = new byte[AUDIO_BUFFER_SIZE];

        ScreenPushNative.nativeMAINSetPrintLog(JNI_DEBUG_MOD_ON);

        // Queued on the executor, so native initialisation may still be running when Init returns.
        m_asyncExec.submit(new callMAINInitialize());

        m_peldazoMsgHd = new PeldazoMsgHander();
        // The no-argument Handler binds to the calling thread's Looper, so Init must run on a
        // Looper thread, and native events are handled there.
        ScreenPushNative.SetHandler(m_peldazoMsgHd);

        // A null cbs keeps any earlier sink; with no sink, every message and frame read is
        // ignored.
        if (cbs != null) m_drvCbs = cbs;

        m_currentConnId = -1;
        m_currentVideoId = 0;

        if (m_appContext != null) {
            // Runs only if SetContext was called earlier; the service name and port are fixed.
            startNSDServer(m_appContext, "Enginth", DNS_SERVER_PORT);
            Log.e(TAG, "after call startNSDServer m_appContext = " + m_appContext);
        }
        m_initFlag = true;
    }

    @Override
    public void UnInit() {
        if (! m_initFlag) return;

        // Frame reads stop before the native library is destroyed.
        m_revcVideo = false;
        m_revcAudio = false;
        ScreenPushNative.nativeMAINStopAllMedia();
        ScreenPushNative.nativeMAINDestroy();

        // Clearing the connection turns UpdateVideoResolution and CloseCast into no-ops, and the
        // cleared init flag lets Init run again with new buffers and a new handler.
        m_currentConnId = -1;
        m_initFlag = false;
    }

    @Override
    public void SetCanCast(boolean canCast) {
        m_canCast = canCast;
    }

    /**
     * Argument order differs by message. Video start and stop put video_id in arg1 and conn_id in
     * arg2, while the audio and encoder messages put conn_id in arg1.
     */
    private class PeldazoMsgHander extends Handler
    {
        @Override public void handleMessage(Message msg)
        {
            switch (msg.what){
            case GeneralConst.SV_HD_CONN_ONLINE_STATE:
                {
                    if (! canProcMsg()) return;

                    Log.d(TAG, "SV_HD_CONN_ONLINE_STATE: conn_id: " + msg.arg1
                        +", stat: " + msg.arg2 + ", ipAddr: " + msg.obj);

                }break;
            case GeneralConst.SV_HD_CONN_AUDIO_START:
                {
                    if (! canProcMsg()) return;

                    int conn_id = msg.arg1;
                    int audio_id = msg.arg2;

                    Log.d(TAG, "SV_HD_CONN_AUDIO_START:" + "video_id=" + audio_id + ",conn_id=" + conn_id);

                }break;
            case GeneralConst.SV_HD_CONN_AUDIO_STOP:
                {
                    if (! canProcMsg()) return;

                    int conn_id = msg.arg1;
                    int audio_id = msg.arg2;

                    Log.d(TAG, "SV_HD_CONN_AUDIO_STOP:" + "video_id=" + audio_id+ ",conn_id=" + conn_id);
                }break;
            case GeneralConst.SV_HD_CONN_VIDEO_START: {
                    int video_id = msg.arg1;
                    int conn_id = msg.arg2;

                    Log.d(TAG, "SV_HD_CONN_VIDEO_START: conn_id: " + conn_id +", video_id: " + video_id);

                    // Video start is logged even when messages are gated. The new stream replaces
                    // any current one, JNI_STATUS_CLOSE_A is sent for its connection, and the sink
                    // is told casting started.
                    if (canProcMsg()){
                        m_currentConnId = conn_id;
                        m_currentVideoId = video_id;
                        m_revcVideo = true;
                        ScreenPushNative.nativeMAINConnOpt(conn_id, JNI_STATUS_CLOSE_A);
                        m_drvCbs.onCastStart(m_drvIndex);
                    }
                }break;
            case GeneralConst.SV_HD_CONN_VIDEO_STOP:
                {
                    if (! canProcMsg()) return;

                    int video_id = msg.arg1;
                    int conn_id = msg.arg2;

                    Log.d(TAG, "SV_HD_CONN_VIDEO_STOP:" + "video_id=" + video_id + ",conn_id=" + conn_id);

                    // A stop for any other connection or stream is only logged, so a stale stop
                    // cannot end the current cast.
                    if (conn_id == m_currentConnId && video_id == m_currentVideoId){
                        m_currentConnId = -1;
                        m_currentVideoId = -1;
                        m_revcVideo = false;
                        m_drvCbs.onCastEnd(m_drvIndex);
                    }
                }break;
            case GeneralConst.SV_HD_CONN_RESET_ENCODER_RESULT:
                {
                    if (! canProcMsg()) return;

                    int conn_id = msg.arg1;
                    int result = msg.arg2;

                    Log.d(TAG, "RESET_ENCODER_RESULT: conn_id=" + conn_id + ",result=" + result);
                }break;
            case GeneralConst.SV_HD_VIDEO_RESOLUTION_CHANGED:
                {
                    if (! canProcMsg()) return;

                    // The video id arrives boxed in obj as an Integer, unlike the other messages.
                    int video_id = (Integer)(msg.obj);
                    int width = msg.arg1;
                    int height = msg.arg2;

                    Log.d(TAG, "RESOLUTION_CHANGED: video_id=" + video_id + ",res=" + width + "x" + height);

                    // Only resolution changes for the current stream reach the callback.
                    if (video_id == m_currentVideoId)
                        m_drvCbs.onVideoResolutionChanged(width, height);
                }break;
            case GeneralConst.SV_HD_CREATE_PLAYER_NTFY:{
                    if (! canProcMsg()) return;

                    // Player notifications toggle audio reads and are not tied to a connection id.
                    m_revcAudio = true;
            }break;
            case GeneralConst.SV_HD_DESTROY_PLAYER_NTFY:{
                    if (! canProcMsg()) return;

                    m_revcAudio = false;
            }break;

            }
        }

    }

    /**
     * Maps the app's resolution constant to the native encoder code. Only RESOLUTION_TYPE_720
     * gives ENCODER_720; every other value gives ENCODER_1080.
     */
    public int resolutionMapping(int res){
        int retValue = ENCODER_1080;
        if (res == Constants.Resolution.RESOLUTION_TYPE_720)
            retValue = ENCODER_720;
        else
            retValue = ENCODER_1080;
        return retValue;
    }

    @Override
    public int RequestKeyFrame() {
        Log.i(TAG, "RequestKeyFrame m_currentVideoId = " + m_currentVideoId);
        // After a stream stops, this passes -1.
        return ScreenPushNative.nativeMAINReqPFU(m_currentVideoId);
    }

    private void  tmpSleep(int ms){
        try{
            Thread.sleep(ms);
        }
        catch(InterruptedException e){
            e.printStackTrace();
        }
    }

    @Override
    public int GetVideoFrame(byte[] buffer) {
        if (! canRevcVideoPkt()) return 0;

        // Copies the next frame of the current stream into buffer and returns its length; 0 is
        // also returned when reads are gated.
        return ScreenPushNative.GetVideoFrame(buffer, m_currentVideoId);
    }

    @Override
    public int GetAudioFrame(byte[] buffer) {
        if (! canRevcAudioPkt()) return 0;

        return ScreenPushNative.GetAudioFrame(buffer);
    }

    @Override
    public int GetDrvType() {
        return Constants.DrvType.DRV_TYPE_PELDAZO;
    }

    @Override
    public void UpdateVideoResolution(int frameRate, int resolution) {
        if (m_currentConnId == -1) return;

        int res = resolutionMapping(resolution);
        // The frame rate is capped at 30, and the next argument is three times the capped rate. A
        // request for 60 sends 30 and 90; a request for 25 sends 25 and 75. The rate control mode
        // is always ENCODER_RC_ABR.
        if (frameRate > 30) frameRate = 30;

        ScreenPushNative.nativeResetConnectEncoder(m_currentConnId, res, frameRate, 3 * frameRate, ENCODER_RC_ABR, 1024);
    }

    @Override
    public void CloseCast() {
        if (m_currentConnId == -1) return;
        // Sends JNI_STATUS_CLOSE_V for the current connection; the ids stay set until an
        // SV_HD_CONN_VIDEO_STOP message for this stream arrives.
        ScreenPushNative.nativeMAINConnOpt(m_currentConnId, JNI_STATUS_CLOSE_V);
    }

    @Override
    public void SetUsbDeviceConfig(String ssid, String password, String softApAddress) {

    }

}
