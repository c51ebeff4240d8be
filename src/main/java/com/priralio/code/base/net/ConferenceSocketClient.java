/*
 * Keeps a device logged in to a conference server and passes the server's messages to
 * ConferenceManager. Once LinphoneService is ready, a single-thread executor loads or fetches a
 * device token over HTTPS using the license UUID. It then checks that a QR code bitmap exists for
 * that token and opens a WebSocket that carries the token as a header. Text frames are routed by
 * prefix to ConferenceManager handlers. When the current socket closes or fails, another attempt
 * is queued, but 403 and 409 server replies stop the attempts and report the license state. A
 * thread started in the constructor checks the token's expiry each minute and renews the token
 * while connected.
 */
package com.priralio.code.base.net;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priralio.code.util.SPUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.linphone.LinphoneService;
import org.linphone.conference.AndroidUtil;
import org.linphone.conference.ConferenceManager;
import org.linphone.conference.ConferencePreference;
import org.linphone.conference.ConstData;
import org.linphone.conference.LicenseReader;
import org.linphone.conference.QrCodeRequeter;
import org.linphone.conference.ServerException;
import org.linphone.conference.SystemPropertiesProxy;
import org.linphone.conference.data.LoginStatus;
import org.linphone.conference.data.Token;
import org.linphone.mediastream.Log;

public class ConferenceSocketClient {
    private final String TAG = "####@@@@: ";
    /**
     * Every connect attempt runs on this one thread, so attempts never overlap and each waits
     * behind any attempt already queued.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private ScheduledExecutorService schedule = Executors.newSingleThreadScheduledExecutor();
    /**
     * Held token, null until the first fetch. forceRequestToken, the renewal thread, getToken and
     * refreshBitmap (after a 401) all replace it, from different threads.
     */
    private Token token;
    private WebSocket webSocket;
    /**
     * Created on the first establishWebsocket call and reused for every later socket, which is why
     * its callbacks check isCurrentSocket.
     */
    private WebSocketListener socketListener;
    /**
     * Used only for WebSocket connections. It has three-second connect, read and write timeouts
     * and sends a ping every ten seconds to keep the socket active.
     */
    private OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .readTimeout(3, TimeUnit.SECONDS).writeTimeout(3, TimeUnit.SECONDS).connectTimeout(3, TimeUnit.SECONDS)
            .pingInterval(10, TimeUnit.SECONDS)
            .build();
    private ObjectMapper mapper = new ObjectMapper();
    private ConferenceManager conferenceManager;
    private LoginStatus status;
    private Service service;
    /**
     * Serves as both the SharedPreferences file name and the key under which the raw token JSON is
     * saved.
     */
    private static final String login_token = "token";
    private ScheduledFuture<?> future;
    /**
     * Parses token expiry strings of the form year-month-day hour:minute:second followed by a zone
     * name such as GMT.
     */
    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
    /**
     * Token string for which a QR bitmap was last found. While the current token equals it,
     * refreshBitmap does no lookup.
     */
    private String oldTokenWithBitmap;
    /**
     * True from onOpen until doReconnect or a ServerException in doConnect. The renewal thread
     * renews the token only while this is true.
     */
    private boolean isConnect=false;
    private String m_historyIp=null; //历史ip
    private String m_currentIp=null; //当前ip
    private boolean m_needRecover=false;
    /**
     * Loop condition of the renewal thread, set true just before the thread starts.
     */
    private boolean m_rfTokenStarted=false;
    private rfTokenThread m_rfTokenThread = null;

    /**
     * Renewal loop. With no token it sleeps 10 seconds. Otherwise it parses the expiry and sleeps
     * a minute while more than 20 minutes remain. Inside that window it fetches a new token and
     * its bitmap if connected, then sleeps a minute before checking again.
     */
    private class rfTokenThread extends Thread {
        @Override
        public void run() {
            long nowTime;
            long tokenTime;
            while(m_rfTokenStarted){
                if(token==null){
                    tmpSleep(10000);
                    continue;
                }
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                try{
                    tokenTime=(df.parse(token.getExpire())).getTime();
                    nowTime = System.currentTimeMillis();
                    // Example: an expiry 30 minutes away gives 30 - 20 = 10 minutes, so the loop
                    // waits. At 15 minutes away the result is -5 minutes and renewal runs.
                    if((tokenTime - nowTime - 20*60*1000)>0){
                        tmpSleep(60*1000);
                        continue;
                    }
                    // While disconnected nothing is renewed here; the loop checks again a minute
                    // later.
                    if(isConnect()){
                        Log.i(TAG,"before do refresh token");
                        // Forcing the reload bypasses the cached token, saves the new JSON and
                        // notifies ConferenceManager. refreshBitmap then looks up the QR code for
                        // the new token string.
                        token = requestToken(true);
                        refreshBitmap();
                        Log.i(TAG,"after do refresh token");
                    }
                }catch (ParseException e){
                    Log.e(TAG,"parse TimeZone error ",e);
                }catch (IOException ex){
                    Log.e(TAG,"requestToken  error ",ex);
                }catch (IllegalAccessException exx){
                    Log.e(TAG,"refreshBitmap  error ",exx);
                }
                tmpSleep(60*1000);
            }
        }
    }

    /**
     * Each instance starts its own renewal thread here, before connectToServer supplies the
     * service that requestToken needs. The thread just sleeps while token is null.
     */
    public ConferenceSocketClient() {
        // Lets Token parse server JSON that has fields Token does not declare.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        if (m_rfTokenThread != null) {
            return ;
        }
        m_rfTokenThread = new rfTokenThread();
        m_rfTokenThread.setName("rf token thread");
        m_rfTokenStarted = true;
        m_rfTokenThread.start();
    }

    /**
     * Must run before any token work, because requestToken reads preferences through the service
     * and notifies the manager. The first attempt runs on the executor once LinphoneService
     * reports ready, polled every 30 ms, and does not force a token reload.
     */
    public void connectToServer(ConferenceManager manager, Service service) {
        this.conferenceManager = manager;
        this.service = service;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                while (!LinphoneService.isReady()) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                }
                doConnect(false);
            }
        });
    }

    private String get(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        Call call = new OkHttpClient.Builder().build().newCall(request);
        Response response = call.execute();
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("请求有错：" + response);
        }
        return response.body().string();
    }

    /**
     * Blocking GET that sends the license text, device type and serial number as headers. A failed
     * or bodiless reply becomes a ServerException carrying the HTTP code, which doConnect uses to
     * choose between license handling and a retry.
     */
    private String getWithDeviceType(String url, String deviceType) throws IOException {
        Log.e("hute ", "deviceType " + deviceType);
        Request request = new Request.Builder().url(url)
                .addHeader("License", LicenseReader.ins().readToString())
                .addHeader("DeviceType", deviceType)
                .addHeader("DeviceSN", Build.SERIAL)
                .build();
        Call call = new OkHttpClient.Builder().build().newCall(request);
        Response response = call.execute();
        if (!response.isSuccessful() || response.body() == null) {
            throw new ServerException(response.code(), "请求有错：" + response);
        }
        return response.body().string();
    }

    /**
     * Without forceReload, a token cached under LOGIN_TOKEN_JSON is returned if its owner equals
     * the license UUID; a different owner or an empty cache falls through to the server. The
     * server reply is saved to the token preferences, passed to TokenManager and announced through
     * onTokenChange before the returned Token is parsed from it.
     */
    public Token requestToken(boolean forceReload) throws IOException {
        SharedPreferences preferences = service.getSharedPreferences(login_token, Context.MODE_PRIVATE);
        if (!forceReload) {
            String savedToken = SPUtils.getString(service, "LOGIN_TOKEN_JSON"); // TokenManager's cache
            if (!savedToken.isEmpty()) {
                Token d=mapper.readValue(savedToken, Token.class);
                if (d.getOwner() != null && d.getOwner().equals(LicenseReader.ins().getUuid())) {
                    Log.i("hute ", "saved token loaded");
                    return d;
                } else {
                    Log.w("hute license changed, request token from server.");
                }
            }
        }
        // The URL is the https scheme, the proxy domain, then /devices/, the license UUID and
        // /token.
        String tokenUrl = ConstData.Protocol.https.value() + ConferencePreference.ins().getProxyDomain() + "/devices/{deviceId}/token";
        String tokenJson = getWithDeviceType((tokenUrl.replace("{deviceId}", LicenseReader.ins().getUuid())), getDeviceType());
        Log.i("hute ", "token received");
        preferences.edit().putString(login_token, tokenJson).apply(); // 持久化数据到手机本地
        // TokenManager holds the token the REST requests send, so it gets the same one.
        TokenManager.getInstance().tokenResponse(tokenJson);
        conferenceManager.onTokenChange();
        return mapper.readValue(tokenJson, Token.class);
    }

    /**
     * Returns the first non-loopback address whose text has no colon, which skips IPv6 addresses,
     * walking interfaces in the order the system lists them. It returns null when there is no such
     * address or any exception is thrown.
     */
    private String getLocalIp(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipaddress = inetAddress.getHostAddress().toString();
                        Boolean isIPv4 = ipaddress.indexOf(':') < 0;
                        if (isIPv4) {
                            return ipaddress;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    private class RetryInterceptor implements Interceptor {
        private int retryNum = 0;
        private int maxRetry;

        public RetryInterceptor(int maxRetry) {
            this.maxRetry = maxRetry;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response r = chain.proceed(request);
            //网络请求不成功时进行重试
            while (!r.isSuccessful() && retryNum < maxRetry) {
                retryNum++;
                r = chain.proceed(request);
            }
            return r;
        }
    }

    //延时时间
    private void tmpSleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries a custom system property, then ro.product.model, then Build.MODEL, moving on only when
     * the previous value is null or empty. It ends with "unknown", so the DeviceType header is
     * never empty.
     */
    private String getDeviceType() {
        String deviceType = SystemPropertiesProxy.getProp(service, "system.yinluo.device.name");
        if (deviceType == null || deviceType.isEmpty()) {
            deviceType = SystemPropertiesProxy.getProp(service, "ro.product.model");
        }
        if (deviceType == null || deviceType.isEmpty()) {
            deviceType = Build.MODEL;
        }
        if (deviceType == null || deviceType.isEmpty()) {
            deviceType = "unknown";
        }
        return deviceType;
    }

    private void doConnect() {
        doConnect(false);
    }

    /**
     * One connect attempt. A missing license gets one init try, then a token and bitmap are
     * ensured and the socket is requested. Server codes 403 and 409 mark the license invalid or in
     * use and stop. Other server codes, IO errors, a missing QR code and IllegalStateException
     * queue a retry with code 0, which does not force a token reload.
     */
    private void doConnect(boolean forceReload) {
        try {
            // The pause is taken on every attempt, so retries after a failure are spaced at least
            // five seconds apart.
            sleepFiveSeconds();
            // With no license after one init attempt, the client reports it and gives up. No
            // reconnect is scheduled, so nothing retries until connectToServer is called again.
            if (!LicenseReader.ins().isExist()) {
                LicenseReader.ins().init();
                if (!LicenseReader.ins().isExist()) {
                    handleNotExist(false);
                    return;
                }
            }
            //保证token有效，并以此为条件建立websocket
            forceRequestToken(forceReload);
            //启动websocket，获得数据
            establishWebsocket(token);


        } catch (ServerException e) {
            Log.e(ConstData.TAG, "doConnect", e);
            // Cleared so the renewal thread stops renewing until a socket opens again.
            isConnect=false;
            if (e.getCode() == 403) {
                handleAuth403();
            } else if (e.getCode() == 409) {
                handleAuth409();
            } else {
                doReconnect(0);
            }
        } catch (IOException e) {
            doReconnect(0);
        } catch (IllegalAccessException e) {
            Log.e(ConstData.TAG, "doConnect", e);
            doReconnect(0);
        } catch (IllegalStateException e) {
            Log.e(ConstData.TAG, "doConnect", e);
            doReconnect(0);
        }
    }

    //保证token有效，并以此为条件建立websocket
    public void forceRequestToken(boolean forceReload) throws IOException, IllegalAccessException {
        if (token == null || forceReload) {
            token = requestToken(forceReload);
            setStatus(LoginStatus.GET_TOKEN);
        }

        refreshBitmap();
        setStatus(LoginStatus.VALID_TOKEN);
    }

    /**
     * Reports LICENSE_USED and uninitialises the license; doConnect queues no retry after this.
     */
    private void handleAuth409() {
        setStatus(LoginStatus.LICENSE_USED);
        conferenceManager.onStatus(LoginStatus.LICENSE_USED);
        LicenseReader.ins().unInit();
    }

    private void handleLicenseRight() {
        setStatus(LoginStatus.LICENSE_NOT_READ);
        conferenceManager.onStatus(LoginStatus.LICENSE_NOT_READ);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the 409 path but reports LICENSE_INVALID; doConnect queues no retry after it.
     */
    private void handleAuth403() {
        setStatus(LoginStatus.LICENSE_INVALID);
        conferenceManager.onStatus(LoginStatus.LICENSE_INVALID);
        LicenseReader.ins().unInit();
    }

    private void sleepFiveSeconds() {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Reports LICENSE_NOT_EXIST and pauses half a second. With shouldReload true it throws
     * IllegalStateException, which doConnect turns into a retry. doConnect itself passes false, so
     * the attempt stops.
     */
    private void handleNotExist(boolean shouldReload) {
        setStatus(LoginStatus.LICENSE_NOT_EXIST);
        conferenceManager.onStatus(LoginStatus.LICENSE_NOT_EXIST);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (shouldReload) {
            throw new IllegalStateException("license not exist");
        }
    }

    /**
     * Only records and logs the value. Callers that need listeners informed call
     * conferenceManager.onStatus themselves.
     */
    private void setStatus(LoginStatus status) {
        this.status = status;
        Log.i("hute status = " + status);
    }

    public LoginStatus getStatus() {
        return status;
    }

    private synchronized void scheduleToken() {
        if (future != null) {
            future.cancel(false);
        }
        if (token == null) {
            Log.e("hute", "scheduleToken token null");
            return;
        }
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        long expireTime = 0;
        long now = 0;
        try {
            expireTime = df.parse(token.getExpire()).getTime();
            now = System.currentTimeMillis();
        } catch (ParseException e) {
            Log.e("hute", "parse error ", e);
            return;
        }
        long delay = expireTime - now - 5 * 60 * 1000; //提早5分钟
        if (delay <= 0) {
            delay = 10 * 60 * 1000;//十分钟间隔
        }
        Log.i("hute", "schedule delay " + delay);
        future = schedule.schedule(() -> {
            try {
                Log.i("hute", "schedule time + " + new Timestamp(System.currentTimeMillis()).toGMTString() +
                        "token time = " + token.getExpire());
                token = requestToken(true);
                scheduleToken();
                refreshBitmap();
            } catch (IOException e) {
                Log.e("hute", "schedule", e);
                scheduleToken();
            } catch (IllegalAccessException e) {
                Log.e("hute", "schedule", e);
                scheduleToken();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Looks up a QR bitmap only when the token string differs from the last one that had a bitmap.
     * If no bitmap is found it throws IllegalAccessException so the caller's attempt fails, first
     * fetching a new token when the lookup failed with 401 so the retry uses it. On success it
     * remembers the token string and calls conferenceManager.on403().
     */
    private void refreshBitmap() throws IOException, IllegalAccessException {
        String tokenUrl = token.getToken();
        if (!isSameToken(tokenUrl, oldTokenWithBitmap)) {
            QrCodeRequeter qrCodeRequeter = new QrCodeRequeter(service);
            if (qrCodeRequeter.findBitmap(tokenUrl, true) == null) {
                if (401 == qrCodeRequeter.getErrorCode()) {
                    this.token = requestToken(true);
                }
                throw new IllegalAccessException("can not find qrcode");
            }
            oldTokenWithBitmap = tokenUrl;
            conferenceManager.on403();
        }
    }

    /**
     * A null token never matches, so it always triggers a lookup.
     */
    private boolean isSameToken(String token, String oldTokenWithBitmap) {
        return token != null && token.equals(oldTokenWithBitmap);
    }

    //建立websocket
    private synchronized void establishWebsocket(Token token) {
        if (socketListener == null) {
            socketListener = new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    Log.i(ConstData.TAG, "connect success");
                    setStatus(LoginStatus.WEB_SOCKET);
                    isConnect=true;
                    //设置连接状态为successt
                    conferenceManager.onConnectStateChange();

                    String localIp=getLocalIp();
                    if(localIp != null){
                        Log.e(TAG, "localIp = " + localIp);
                        if(m_currentIp == null){
                            m_currentIp = localIp;
                        }else{
                            m_historyIp = m_currentIp;
                            m_currentIp = localIp;
                            Log.i(TAG, "m_historyIp = " + m_historyIp + " m_currentIp = " + m_currentIp);
                            if((m_historyIp.equals(m_currentIp))){
                                ConferenceManager.ins().reinviteCall(false);
                            }
                        }
                    }

                }

                //发送信息
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    // A profile message carries the account password, so only its kind is logged.
                    Log.i(ConstData.TAG, "server message = " + (text != null && text.startsWith("profile") ? "profile" : text));
                    // Checked first, so frames from a replaced socket are dropped before any
                    // routing.
                    if (!isCurrentSocket(webSocket)) {
                        //如果是过期的socket收到的回调，忽略
                        Log.e(ConstData.TAG, "onMessage intercepted becuase it's belong to old socket");
                        return;
                    }
                    if (text == null || text.isEmpty()) {
                        return;
                    }
                    // Only the first matching prefix is handled, and unmatched frames are ignored.
                    // preview must be the whole frame, while ShowOrHideSmallWindows only has to
                    // start it.
                    if (text.startsWith("Conference")) {
                        // Each prefix is dropped by length before the payload is handed on:
                        // "DesktopShare" is 12 characters, "Conference", "CallCreate" and
                        // "WhiteBoard" are 10, "CallJoin" is 8, "CallEnd", "profile" and "version"
                        // are 7, and "Screen" is 6. Renaming a prefix means changing its offset
                        // too.
                        String conferenceJson = text.substring(10);
                        conferenceManager.onConference(conferenceJson);
                    } else if (text.startsWith("DesktopShare")) {
                        conferenceManager.handleDesktopShare(text.substring(12));
                    } else if (text.startsWith("CallCreate")) {
                        conferenceManager.handleCallCreate(text.substring(10));
                    } else if (text.startsWith("CallJoin")) {
                        conferenceManager.handleCallJoin(text.substring(8));
                    } else if (text.startsWith("CallEnd")) {
                        conferenceManager.handleCallEnd(text.substring(7));
                    } else if (text.startsWith("profile")) {
                        String profileJson = text.substring(7);
                        // SUCCESS is set only when the manager accepts the profile.
                        if (conferenceManager.onProfile(profileJson)) {
                            setStatus(LoginStatus.SUCCESS);
                        }
                    }else if(text.startsWith("WhiteBoard")){
                        String whiteBoardJsonMsg = text.substring(10);
                        conferenceManager.handleWhiteBoardMsg(whiteBoardJsonMsg);
                    }else if (text.equals("preview")) {
                        conferenceManager.preview();
                    }
                    else if (text.startsWith("version")) {
                        String versionString = text.substring(7);
                        conferenceManager.Upgrade(versionString);

                    }
                    else if (text.startsWith("Screen")) {
                        //设置窗口分布
                        String msg = text.substring(6);
                        conferenceManager.selectScreen(msg);
                    }
                    else if (text.startsWith("ShowOrHideSmallWindows")) {
                        //显示隐藏小窗口请求
                        conferenceManager.showOrHideSmallWindows();
                    }

                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    if (!isCurrentSocket(webSocket)) {
                        //如果是过期的socket收到的回调，忽略
                        Log.e(ConstData.TAG, "onMessage intercepted becuase it's belong to old socket");
                        return;
                    }

                    // Frames from the current socket go to the base listener's empty handler, so
                    // binary data is not acted on.
                    super.onMessage(ConferenceSocketClient.this.webSocket, bytes);
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    super.onClosing(webSocket, code, reason);
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    Log.e(ConstData.TAG, " onClosed code = " + code + "/reason = " + reason);
                    if (!isCurrentSocket(webSocket)) {
                        //如果是过期的socket收到的回调，忽略
                        Log.e(ConstData.TAG, "onClosed intercepted becuase it's belong to old socket");
                        return;
                    }
                    // The close code decides the reload: 401 or 403 forces a new token, and
                    // anything else, for example 1000, reuses the held one.
                    doReconnect(code);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
                    Log.e(ConstData.TAG, " onFailure ", t);
                    if (!isCurrentSocket(webSocket)) {
                        //如果是过期的socket收到的回调，忽略
                        Log.e(ConstData.TAG, "onFailure intercepted becuase it's belong to old socket");
                        return;
                    }
                    // A failure without an HTTP response counts as 200, so it retries without a
                    // token reload; a handshake rejected with 401 or 403 forces one.
                    doReconnect(response == null ? 200 : response.code());
                }
            };
        }
        String url = getNewestUrl();
        Log.i(ConstData.TAG, " do connect " + url);
        Log.i(ConstData.TAG, " token set");
        Request request = new Request.Builder().addHeader("DeviceToken", "" + token.getToken())
                .addHeader("VERSION", "" + AndroidUtil.getAppVersionCode(service))
                .url(url)
                .build();
        // establishWebsocket and isCurrentSocket share this object's lock. A callback that checks
        // isCurrentSocket therefore waits until this assignment is done and then sees the new
        // socket as current.
        webSocket = mOkHttpClient.newWebSocket(request, socketListener);
    }

    /**
     * Compares hash codes with the latest socket; null on either side means not current.
     */
    private synchronized boolean isCurrentSocket(WebSocket webSocket) {
        boolean isCurrent = webSocket != null && this.webSocket!=null  && webSocket.hashCode() == this.webSocket.hashCode();
        if (isCurrent){
            Log.i(ConstData.TAG, " callback belong to current socket " + webSocket.hashCode());
        }
        return isCurrent;
    }

    /**
     * Marks the client disconnected and notifies the manager at once, then queues doConnect behind
     * any pending attempt on the executor. Only codes 401 and 403 force a token reload, and
     * doConnect's own retries pass 0.
     */
    public void doReconnect(int code) {
        isConnect = false;
        //设置连接状态为disconnect
        conferenceManager.onConnectStateChange();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doConnect(code == 401 || code == 403);
            }
        });
    }

    private String getNewestUrl() {
        return ConstData.Protocol.wss.value() + ConferencePreference.ins().getProxyDomain() + "/websocket";
    }

    /**
     * Only logs when no socket has been created yet. Otherwise the command goes to the latest
     * socket, which may still be connecting.
     */
    public void send(String command) {
        if (webSocket == null) {
            Log.e(ConstData.TAG, "web socket is null.");
            return;
        }
        webSocket.send(command);
    }

    /**
     * Returns the held token, or fills it through requestToken without forcing, which may use the
     * cached one. connectToServer must have run first because requestToken needs the service.
     */
    public Token getToken() throws IOException {
        if (token != null) {
            return token;
        }
        token = requestToken(false);
        return token;
    }



    public boolean isConnect(){
        return isConnect;
    }

}
