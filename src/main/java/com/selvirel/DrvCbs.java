/*
 * Events a driver reports through the DrvCbs object handed to DrvInterface.Init: USB state,
 * configuration results, cast start/end, and video and audio format changes.
 */
package com.selvirel;

public interface DrvCbs
{
     void onUsbDeviceDetached();
     void onVideoResolutionChanged(int width, int height);
     void onAudioInfoUpdate(int sampleBit, int channelNum, int sampleRate);
     void onCastStart(int projectType);
     void onCastEnd(int reason) ;
     void onUsbDeviceConfigureSuccess();
     void onUsbDeviceConfigureFailed(int errorCode);
     void onUsbDeviceReady();
}
