/*
 * Contract for a cast-device driver. Init registers the DrvCbs callbacks and a resolution type,
 * and video and audio frames are copied into caller-supplied byte arrays with int results.
 */
package com.selvirel;

import android.content.Context;

public interface DrvInterface {

    void SetContext(Context context);
    void Init(DrvCbs cbs,int resolutionType);
    void UnInit();
    void SetCanCast(boolean isCanCast);
    int GetVideoFrame(byte[] data);
    int GetAudioFrame(byte[] data);
    int RequestKeyFrame();
    int GetDrvType();
    void CloseCast();
    void UpdateVideoResolution(int videoWidth, int videoHeight);
    void SetUsbDeviceConfig(String ssid, String password, String SoftApAddress);
}
