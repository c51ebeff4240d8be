/*
 * Java front end to the native USB display libraries. A static block loads the native libraries
 * when the class is first initialised, and a single shared instance holds one ISdkCallback. Public
 * methods forward commands and their arguments to matching native methods, returning native int
 * results where there are any. Private fire methods relay each event to the registered callback,
 * skipping delivery when none is set. start and stop are guarded by an atomic flag so the native
 * start and stop run only on an actual state change.
 */
package com.selvirel.bozee;

import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

public class UsbDisplayHelper {

    static {
        // Loaded in this order during class initialisation; if either library cannot be found,
        // UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("UsbDisplay-sdk");
        System.loadLibrary("UsbDisplay-lib");
    }

    /**
     * Filled lazily by getInstance; volatile so a written reference is visible to other threads.
     */
    private static volatile UsbDisplayHelper sInstance;

    public static UsbDisplayHelper getInstance() {
        if (sInstance == null) {
            sInstance = new UsbDisplayHelper();
        }
        return sInstance;
    }

    /**
     * Client events carry the client IP; the USB device events carry none.
     */
    public interface ISdkCallback {
        void onClientConnected(String ip);
        void onClientDisconnected(String ip);
        void onClientNameUpdated(String ip, String name);
        void onClientTypeChanged(String ip, int type);
        void onClientResolutionChanged(String ip, int width, int height);
        void onClientRequestShow(String ip);
        void onClientRequestHide(String ip);
        /**
         * The only callback that returns a value; see the private isPermitToShow below for the
         * default when no callback is set.
         */
        boolean isPermitToShow(String ip);
        void onVideoFrame(String ip, byte[] data, int length, int width);
        void onAudioFrame(String ip, byte[] data, int length, int width);
        void onAudioInfoUpdated(String ip, int sampleRates, int channels, int bitsPerSample);
        void onUsbDeviceAttached();
        void onUsbDeviceDetached();
        void onUsbDeviceReady();
        void onUsbDeviceGetVersionSuccess(String version);
        void onUsbDeviceConfigureSuccess();
        void onUsbDeviceConfigureFailed(int errorCode);
    }


    /**
     * True between a nativeStart and the matching nativeStop.
     */
    private AtomicBoolean mStarted = new AtomicBoolean(false);
    private ISdkCallback mSdkCallback = null;
    private int isFirst = 0;

    private UsbDisplayHelper() {
        super();
    }

    /**
     * Holds one receiver at a time, so a new call replaces the previous one; passing null stops
     * delivery of all events.
     */
    public void setSdkCallback(ISdkCallback callback) {
        mSdkCallback = callback;
    }

    private void fireOnClientConnected(String ip) {
        if (null != mSdkCallback) {
            mSdkCallback.onClientConnected(ip);
        }
    }

    private void fireOnClientDisconnected(String ip) {
        if (null != mSdkCallback) {
            mSdkCallback.onClientDisconnected(ip);
        }
    }

    private void fireOnClientNameUpdated(String ip, String name) {
        if (null != mSdkCallback) {
            mSdkCallback.onClientNameUpdated(ip, name);
        }
    }

    private void fireOnClientTypeUpdated(String ip, int type) {
        if (null != mSdkCallback) {
            mSdkCallback.onClientTypeChanged(ip, type);
        }
    }

    private void fireOnClientResolutionChanged(String ip, int width, int height) {
        if(mSdkCallback != null){
            mSdkCallback.onClientResolutionChanged(ip, width, height);
        }
    }

    private void fireOnClientRequestShow(String ip) {
        if(mSdkCallback != null){
            mSdkCallback.onClientRequestShow(ip);
        }
    }

    private void fireOnClientRequestHide(String ip) {
        if(mSdkCallback != null){
            mSdkCallback.onClientRequestHide(ip);
        }
    }

    private boolean isPermitToShow(String ip){
        if(mSdkCallback != null){
            return mSdkCallback.isPermitToShow(ip);
        }else{
            // With no callback registered, showing is allowed by default.
            return true;
        }
    }

    private void fireOnVideoFrame(String ip, byte []data, int length, int width) {
        if(mSdkCallback != null){
            mSdkCallback.onVideoFrame(ip, data, length, width);
        }
    }

    private void fireOnAudioFrame(String ip, byte []data, int length, int width) {
        if(mSdkCallback != null){
            mSdkCallback.onAudioFrame(ip, data, length, width);
        }
    }

    private void fireOnAudioInfoUpdated(String ip, int sampleRates, int channels, int bitsPerSample) {
        if(mSdkCallback != null){
            mSdkCallback.onAudioInfoUpdated(ip, sampleRates,channels,bitsPerSample);
        }
    }

    private void fireOnUsbDeviceAttached() {
        if(mSdkCallback != null){
            mSdkCallback.onUsbDeviceAttached();
        }
    }

    private void fireOnUsbDeviceDetached() {
        if(mSdkCallback != null){
            mSdkCallback.onUsbDeviceDetached();
        }
    }

    private void fireOnUsbDeviceReady() {
        if(mSdkCallback != null){
            mSdkCallback.onUsbDeviceReady();
        }
    }

    private void fireOnUsbDeviceGetVersionSuccess(String version) {
        if(mSdkCallback != null){
            mSdkCallback.onUsbDeviceGetVersionSuccess(version);
        }
    }

    private void fireOnUsbDeviceConfigureSuccess() {
        if(mSdkCallback != null){
            mSdkCallback.onUsbDeviceConfigureSuccess();
        }
    }

    private void fireOnUsbDeviceConfigureFailed(int errCode) {
        if(mSdkCallback != null){
            mSdkCallback.onUsbDeviceConfigureFailed(errCode);
        }
    }

    public void start(String appName, String appVersion) {
        // compareAndSet makes repeated starts no-ops until stop: start, start calls nativeStart
        // once, while start, stop, start calls it twice; the arguments of an ignored call are
        // lost.
        if (mStarted.compareAndSet(false, true)) {
            nativeStart(appName, appVersion);
        }
    }

    public void stop() {
        // Stopping when not started skips nativeStop, so extra stop calls are harmless.
        if(mStarted.compareAndSet(true, false)) {
            nativeStop();
        }
    }

    public void touchClient(String ip, int action, int id, int x, int y , MotionEvent event) {
        nativeTouchClient(ip, action, id, x, y, event);
    }

    public void update(String title, String message) {
        nativeUpdate(title, message);
    }

    public void requestVersion(){
        nativeRequestVersion();
    }

    /**
     * The three strings reach native unchanged; DrvHelper passes SSID, password and soft AP
     * address in that order.
     */
    public void requestConfig(String name, String param1, String param2){
        nativeRequestConfig(name,param1,param2);
    }

    public void requestUpgrade (String path){
        nativeRequestUpgrade(path);
    }

    public void restart(){
        nativeRestart();
    }

    /**
     * Passes the client IP and size to native and returns its int result unchanged.
     */
    public int  updateTargetFrameRate(String ip, int width, int height) {
        return nativeUpdateTargetFrameRate(ip, width, height);
    }

    public int requestKeyFrame(String ip){
        return nativeRequestKeyFrame(ip);
    }

    /**
     * Implemented in the libraries loaded by the static block; a missing native symbol raises
     * UnsatisfiedLinkError when it is first called.
     */
    private native void nativeStart(String appName, String appVersion);

    private native void nativeStop();

    private native void nativeTouchClient(String ip, int action, int id, int x, int y, MotionEvent event);

    private native void nativeUpdate(String title, String message);

    private native void nativeRequestVersion();

    private native void nativeRequestConfig(String name,String param1, String param2);

    private native void nativeRequestUpgrade(String path);

    private native void nativeRestart();

    private native int nativeUpdateTargetFrameRate(String ip, int width, int height);

    private native int nativeRequestKeyFrame(String ip);

}
