/*
 * Static call-control helpers over the Linphone core and Android's AudioManager: camera switching
 * and preview, device rotation, speaker routing and volume, microphone mute, MCU status display
 * and headset detection. Helpers that use getLcIfManagerNotDestroyedOrNull do nothing when the
 * core is unavailable. The static currentVolume keeps the voice-call volume between a
 * toggleSpeaker(Context, false) call and the later true call.
 */
package com.priralio.code.util;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.view.SurfaceView;

import com.priralio.code.base.net.detectnetwork.DetectManager;
import com.priralio.code.base.net.detectnetwork.ServerConfig;
import com.priralio.code.ui.custome.StatusView;

import org.linphone.CallManager;
import org.linphone.LinphoneManager;
import org.linphone.conference.AlroNorApplication;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

public class ConferenceHelper {

    // 临时作为音量的备份
    private static int currentVolume = -1;

    /**
     * Toggles between camera index 0 and 1, asks CallManager to update the call, and then
     * reattaches the preview surface.
     */
    public static void switchCamera(SurfaceView surfaceView){
        int numberOfCameras = AndroidCameraConfiguration.retrieveCameras().length;
        // With fewer than two cameras there is nothing to toggle, so the call returns before
        // touching the core.
        if (numberOfCameras < 2) {
            Log.w("switchCamera", "There is only one camera on device!!!");
            return;
        }

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return;

        try{
            int index = lc.getVideoDevice();
            Log.i("switchCamera","get videoDeviceId is "+index);
            Log.i("switchCamera","get system device num is "+numberOfCameras);
            // Example: index 0 becomes 1, 1 becomes 0, and any other index, such as 2, becomes 0.
            lc.setVideoDevice(index==0?1:0);
            CallManager.getInstance().updateCall();
            updatePreviewVideo(surfaceView);
        }catch (ArithmeticException e){
            Log.e("switchCamera","Cannot swtich camera : no camera");
        }
    }

    /**
     * 设置相机预览窗口
     * @param previewSurface
     */
    public static void updatePreviewVideo(SurfaceView previewSurface){
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.setPreviewWindow(previewSurface);
        }
    }

    /**
     * 设置当前设备方向（屏幕方向）
     * @param rotation
     */
    public static void rotateDevice(int rotation){
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.setDeviceRotation(rotation);
        }
    }

    /**
     * 切换外音
     */
    public static void toggleSpeaker(boolean isSpeackerOn){
        AudioManager audioManager = (AudioManager) AlroNorApplication.getIns().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        Log.i("toggleSpeaker ","speaker enable to "+isSpeackerOn);
        // Switches the audio mode to in-call before routing, and uses the application context
        // rather than a caller's.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(isSpeackerOn);
    }

    /**
     * 切换外音：enable时恢复备份的通话音量，否则将通话音量逐级调到最小
     */
    public static void toggleSpeaker(Context context, boolean enable){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        if (currentVolume == -1){
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }
        Log.i("toggleSpeaker ","current voice "+currentVolume);
        if (enable) {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            currentVolume = -1;
        } else {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            // Runs maxVolume + 1 times (0 through maxVolume inclusive), one adjustVolume(-1) per
            // pass.
            for (int i=0; i<=maxVolume; i++){
                Log.i("toggleSpeaker ","sub voice -1");
                LinphoneManager.getInstance().adjustVolume(-1);
            }
        }
    }

    public static void makeSpeackerToMaxVolume(Context context){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Mirror of the lowering loop: maxVolume + 1 calls of adjustVolume(1).
        for (int i=0; i<=maxVolume; i++){
            Log.i("toggleSpeaker ","add voice +1 ");
            LinphoneManager.getInstance().adjustVolume(1);
        }
    }

    /**
     * 是否打开视频
     * @return
     */
    public static boolean isVideoEnabled(){
        // Uses getLc() rather than the null-checked getter; returns false when there is no current
        // call.
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        if (call != null){
            return call.getCurrentParams().getVideoEnabled();
        }else{
            return false;
        }
    }

    /**
     * Java层的静音，只是将audiomanager的静音属性值改变而已
     * @param context
     * @param enable
     */
    public static void toggleMicrophone(Context context, boolean enable){
        // true mutes and false unmutes; the AudioManager is not null-checked here.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(enable);
    }

    /**
     * c++层静音
     * @param isChecked
     */
    public static void toggleMicrophone(boolean isChecked) {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            // Polarity is inverted: true unmutes (muteMic(false)) and false mutes, the opposite of
            // the Context overload.
            lc.muteMic(!isChecked);
        }
    }

    public static void showStatusView(StatusView statusView){
        if (statusView == null) return;
        // Devices whose model name contains "5200" hide the battery indicator.
        if(Build.MODEL.contains("5200")){
            statusView.hideBatteryView();
        }
        // Status precedence: an active MCU connection comes first, then the must-MCU setting, and
        // otherwise cloud mode.
        if (DetectManager.getInstance().isInMCU()) {
            statusView.showMcuStatus(ServerConfig.STATUS_WITH_MCU);
        } else if (ServerConfig.isMustMcuMode(statusView.getContext())) {
            statusView.showMcuStatus(ServerConfig.STATUS_MUST_MCU);
        } else {
            statusView.showMcuStatus(ServerConfig.STATUS_WITH_CLOUD);
        }
    }

    public static boolean hasOutputAudioDevices(Context context){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return false;
        // On API 23+, reports true as soon as any output is Bluetooth SCO or A2DP, wired
        // headphones, a wired headset or a USB headset; built-in outputs alone give false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return  true;
                }
            }
            return false;
        }else{
            //noinspection deprecation
            if(audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()){
                Log.i("hute ","BluetoothA2dpOn");
                return true;
            }
            if(audioManager.isWiredHeadsetOn()){
                return true;
            }
        }
        return false;
    }
}
