package com.selvirel;

/**
 * Cast and USB device events, as Selvirel forwards them to each registered listener.
 */
public interface SelvirelCbs
{
    void onCastStart();
    void onCastEnd();
    void onVideoResolutionChanged(int videoWidth, int videoHeight);
    void onAudioInfoUpdate(int frequencyInHz, int channelCount, int audioFormat);
    void onUsbDeviceReady();
    void onUsbDeviceConfigureSuccess();
    void onUsbDeviceConfigureFailed(int err);
    void onUsbDeviceDetached();
}
