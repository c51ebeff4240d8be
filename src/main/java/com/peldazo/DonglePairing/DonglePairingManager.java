/*
 * Pairs a USB dongle, found by vendor and product id, with a network host by writing the host ip,
 * ssid, password and channel frequency into a fixed 1024-byte bulk packet. bg_paring stores the
 * parameters in mBjPairParm and starts a permission thread. If permission is already held, that
 * thread starts the pairing thread itself; otherwise it asks UsbManager, and the broadcast
 * receiver starts the pairing thread once the grant arrives. The outcome reaches the listener
 * through PairingResultCallback, normally on the pairing thread. The receiver registered in the
 * constructor stays registered until Destroy.
 */
package com.peldazo.DonglePairing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class DonglePairingManager {
    public static final String TAG = "DonglePairingManager";
    /**
     * Used both as the action of the PendingIntent given to requestPermission and as the
     * receiver's filter; the two must match for a grant to reach onReceive.
     */
    private static final String ACTION_USB_PERMISSION="com.android.example.USB_PERMISSION";
    /**
     * Both background threads use this pair to pick the dongle from the attached devices.
     */
    public static final int PELDAZO_DONGLE_VID = 0x15A2;
    public static final int PELDAZO_DONGLE_PID = 0xBD82;    
    UsbManager mUsbManager;
    PendingIntent mPermissionIntent;
    /**
     * Written by bg_paring and read once by the pairing thread; a second bg_paring before that
     * read replaces the parameters the thread will send.
     */
    DonglePairingParm mBjPairParm;
    private OnPairingResultListener mOnPairingResultListener;
    private Context mContext;
    /**
     * PairingResultCallback acts only on these two codes and ignores any other value.
     */
    private static final int ACTION_PAIRED_FAIL= -1;
    private static final int ACTION_PAIRED_SUCCESS = 0;
    public DonglePairingManager (Context context){
        mContext = context;
        mUsbManager=(UsbManager)mContext.getSystemService(Context.USB_SERVICE);;
        // When the user answers the permission prompt, UsbManager fires this broadcast with the
        // device and the granted flag added as extras.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,new Intent(ACTION_USB_PERMISSION),0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        mContext.registerReceiver(mUsbPermissionReceiver, filter);
    }

    private BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A denied grant or a missing device extra ends here, and no listener method
                    // is called.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            // The device extra only gates the start; the pairing thread searches
                            // the device list again by vendor and product id.
                            new BgUsbPairingThread().start();
                        }
                    }
                }
            }
        }
    
    };

    /**
     * Call once, when pairing is done; a second call fails because mContext is already null.
     */
    public void Destroy(){
        mContext.unregisterReceiver(mUsbPermissionReceiver);
        mContext = null;
    }

    /**
     * True only means the permission thread was started, not that pairing worked. A null parm
     * reports failure at once, on the caller's thread.
     */
    public boolean bg_paring(UsbDevice device, DonglePairingParm parm){
        if (parm == null) {
            PairingResultCallback(ACTION_PAIRED_FAIL);
            return false;
        }
            
        mBjPairParm = parm;
        new BgGetUsbPermissionThread().start();
        return true;
    };


    /**
     * Runs on whichever thread reports, so listener methods usually run off the main thread.
     */
    private void PairingResultCallback(int res){
        if (mOnPairingResultListener == null)
            return;

        if (res == ACTION_PAIRED_SUCCESS){
            Log.d(TAG, "OnPairingSuccess callback");
            mOnPairingResultListener.OnPairingSuccess();
        }else if (ACTION_PAIRED_FAIL == res){
            Log.d(TAG, "OnPairingFail callback");
            mOnPairingResultListener.OnPairingFail();
        }
    }

    /**
     * Set this before bg_paring, since a result reported while no listener is set is dropped.
     */
    public void setPairingResultListener(OnPairingResultListener listener){
        mOnPairingResultListener =listener;
    }
    
    /**
     * Two exchanges. First a state query whose reply must carry 0x11 at byte 15, then the pairing
     * packet, whose reply with 0x13 at byte 15 counts as success. An early return before the
     * second reply calls no listener method, except for a channel with no frequency, which fails.
     * The claimed interface is released and the connection closed however the exchange ends.
     */
    private class BgUsbPairingThread extends Thread {
        public void run()
        {
            // header of the state query packet
            byte[] read_head = {(byte)0xAA,(byte)0xBB, (byte)0xCC,(byte)0xDD,(byte)0x03,(byte)0x00,(byte)0x00 ,(byte)0x00,(byte)0x10,(byte)0x00,(byte)0x01,(byte)0x00,(byte)0x00 ,(byte)0x00,(byte)0x00,(byte)0x10,};
            // Every transfer is 1024 bytes, and the bytes past the fields written below stay zero
            // from allocation.
            byte[] arrayBuffer_read=new  byte[1024];
            byte[] usbIntfSendBuffer =new  byte[1024];
            UsbDevice mUSBDevice = null;
            UsbDeviceConnection mUsbDeviceConnection;

            // The header fills bytes 0–15, and byte 15 (0x10) is the command byte that step 2
            // changes to 0x12.
            System.arraycopy(read_head, 0, usbIntfSendBuffer, 0, read_head.length);
            // If several dongles match, the last one in the map's iteration wins. No match ends
            // the thread silently.
            for(UsbDevice item : mUsbManager.getDeviceList().values()){
                if(PELDAZO_DONGLE_VID == item.getVendorId() && PELDAZO_DONGLE_PID == item.getProductId()){
                    mUSBDevice = item;
                }
            }

            if(mUSBDevice == null){
                return;
            }

            for(int i=0;i<1024;i++){
                arrayBuffer_read[i] = 0x00;
            }
            if(mUSBDevice.getInterfaceCount()<=0){
                return;
            }
            UsbInterface mInterface = mUSBDevice.getInterface(0);
            UsbEndpoint mEndpointIn = null;
            UsbEndpoint mEndpointOut = null;
            // The last IN endpoint and the last OUT endpoint of interface 0 are the ones used.
            for(int i=0;i<mInterface.getEndpointCount();i++){
                if(mInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)
                    mEndpointIn = mInterface.getEndpoint(i);
                if(mInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT)
                    mEndpointOut = mInterface.getEndpoint(i);
            }
            if(mInterface != null  && mEndpointOut != null && mEndpointIn != null)
            {
                mUsbDeviceConnection = mUsbManager.openDevice(mUSBDevice);
                if(mUsbDeviceConnection == null){

                    return;
                }else
                {
                    Log.i(TAG, "openDevice success!");
                    // With force set to true, Android detaches any kernel driver bound to the
                    // interface before claiming it.
                    mUsbDeviceConnection.claimInterface(mInterface, true);
                }
                try {

                // The query is sent four times regardless of outcome, and each failed send adds a
                // 1 s pause. If all four fail, that takes about 16 s (4 × (3 s timeout + 1 s))
                // before the read is still attempted.
                for(int i=0;i<4;i++){
                    if(mUsbDeviceConnection.bulkTransfer(mEndpointOut, usbIntfSendBuffer, 1024, 3000)<0){
                        try{
                            Thread.sleep(1000);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                // A single read with a 6 s timeout; if it fails, the thread pauses 1 s and ends.
                if(mUsbDeviceConnection.bulkTransfer(mEndpointIn, arrayBuffer_read, 1024, 6000)<0){
                    try{
                        Thread.sleep(1000);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    return;
                } 
                Log.i(TAG, "entry step 2! arrayBuffer_read:");
                // The reply must echo the first five header bytes of the query.
                if((byte)0xAA == arrayBuffer_read[0] && (byte)0xBB == arrayBuffer_read[1] && (byte)0xCC == arrayBuffer_read[2] && (byte)0xDD == arrayBuffer_read[3] && (byte)0x03 == arrayBuffer_read[4])
                {
                    if((byte)0x11 != arrayBuffer_read[15]){
                        Log.i(TAG, "read state failed! read[15] = " + arrayBuffer_read[15]);
                        return;
                    }else 
                        Log.i(TAG, "read state success! read[15] = " + arrayBuffer_read[15]);        
                }else 
                {
                    Log.i(TAG, "read head failed!");
                    return;
                }

                // pairing packet: host ip at 16, ssid at 32, password at 64, frequency at 96
                usbIntfSendBuffer[15]=0x12;
                // The shared field is read once here, so all the checks and writes below use one
                // object.
                DonglePairingParm bjParm = mBjPairParm;
                if (null == bjParm)
                    return;                
                Log.i(TAG, "bg_pairing\uff1a host ip:" + bjParm.Hostip);
                // A shorter ip is zero padded to byte 31. For example, a 12-character ip fills
                // bytes 16–27, and bytes 28–31 are zeroed.
                if (bjParm.Hostip.length() > 16)
                    return;
                for (int i = 0 ; i < bjParm.Hostip.length(); i++){
                    // Each char is stored as its low 8 bits.
                    usbIntfSendBuffer[16 + i] = (byte)bjParm.Hostip.charAt(i);
                }
                for (int i = 0 ; i < 16 - bjParm.Hostip.length(); i++){
                    usbIntfSendBuffer[16 + bjParm.Hostip.length() + i] = 0;
                }
                if (bjParm.ssid == null)
                    return;
                // An ssid of exactly 32 characters fills bytes 32–63, leaving no zero after it.
                if (bjParm.ssid.length() > 32)
                    return;
                for (int i = 0; i < bjParm.ssid.length(); i++){
                    usbIntfSendBuffer[32 + i] = (byte)bjParm.ssid.charAt(i);
                }
                for (int i = 0 ; i < 32 - bjParm.ssid.length(); i++){
                    usbIntfSendBuffer[32 + bjParm.ssid.length() + i] = 0;
                }
                if (bjParm.password == null)
                    return;

                // The same 32-byte rule as the ssid, here for bytes 64–95.
                if (bjParm.password.length() > 32)
                    return;
                for (int i = 0; i < bjParm.password.length(); i++){
                    usbIntfSendBuffer[64 + i] = (byte)bjParm.password.charAt(i);
                }
                for (int i = 0 ; i < 32 - bjParm.password.length(); i++){
                    usbIntfSendBuffer[64 + bjParm.password.length() + i] = 0;
                }
                // Valid channels give four-digit MHz values, written as ASCII to bytes 96–99. For
                // example channel 6 gives 2437, channel 36 gives 5180 and channel 165 gives 5825.
                // Any other channel has no frequency and fails the pairing.
                int raw_freq = convertChannelToFrequency(bjParm.channel);
                // The converter's 0xFFFFFFFF is the int -1, so this test catches it.
                if (raw_freq < 0) {
                    PairingResultCallback(ACTION_PAIRED_FAIL);
                    return;
                }
                // Every accepted channel maps to a value from 2412 to 5825, so exactly four digits
                // are copied.
                String channel_str =Integer.toString(raw_freq);
                for (int i = 0; i < 4; i++){
                    usbIntfSendBuffer[96 + i] = (byte)channel_str.charAt(i);
                }
                // Bytes 100–111 are zeroed, ending the frequency field.
                for (int i = 0 ; i < 12; i++){
                    usbIntfSendBuffer[100 + i] = 0;
                }
                // Header byte 8 is changed from the query's 0x10 to 117 for the pairing packet.
                usbIntfSendBuffer[8] = (byte)117;
                // The four sends' results are not checked, so a failed write shows up only through
                // the reply below.
                for(int i=0;i<4;i++){
                    mUsbDeviceConnection.bulkTransfer(mEndpointOut, usbIntfSendBuffer, 1024, 3000);
                }
                Log.i(TAG, "write  0x12, try to read buffer...");
                // arrayBuffer_read is not cleared. If this read writes nothing, byte 15 still
                // holds 0x11 from the first reply, and the check below reports failure.
                mUsbDeviceConnection.bulkTransfer(mEndpointIn, arrayBuffer_read, 1024, 3000);

                if((byte)0xAA == arrayBuffer_read[0] && (byte)0xBB == arrayBuffer_read[1] && (byte)0xCC == arrayBuffer_read[2] && (byte)0xDD == arrayBuffer_read[3] && (byte)0x03 == arrayBuffer_read[4])
                {
                    if((byte)0x13 != arrayBuffer_read[15])
                    {
                        PairingResultCallback(ACTION_PAIRED_FAIL);
                    }else {

                        PairingResultCallback(ACTION_PAIRED_SUCCESS);
                    }                    

                }else {

                    PairingResultCallback(ACTION_PAIRED_FAIL);
                }
                } finally {
                    // This runs for every return after the claim, including the early returns in
                    // step 2.
                    mUsbDeviceConnection.releaseInterface(mInterface);
                    mUsbDeviceConnection.close();
                }
            }
        }
    }

    /**
     * Every attached device is logged. Any exception is printed and swallowed, so no listener
     * method is called.
     */
    private class BgGetUsbPermissionThread extends Thread{
        public void run(){
            try{
                UsbDevice mUSBDevice = null;
                for(UsbDevice item : mUsbManager.getDeviceList().values()){
                    Log.e("device", "vid:" + item.getVendorId() + "   pid:" + item.getProductId() + "   " + item.getDeviceName());
                    if(PELDAZO_DONGLE_VID == item.getVendorId() && PELDAZO_DONGLE_PID == item.getProductId()){
                        mUSBDevice = item;
                    }
                }
    
                if(mUSBDevice == null){
                    return;
                }
    
                // With permission already held, no prompt or broadcast is needed, and pairing
                // starts directly.
                if(mUsbManager.hasPermission(mUSBDevice)){
                    new BgUsbPairingThread().start();
                }else {
                    mUsbManager.requestPermission(mUSBDevice, mPermissionIntent);
                }
            } catch(Exception e){
                e.printStackTrace();
            }

        }
    }
    
    /**
     * On 2.4 GHz, the frequency is 2412 plus 5 per channel above 1; for example, channel 11 gives
     * 10 × 5 + 2412 = 2462. On 5 GHz, it is 5170 plus 5 per channel above 34; for example, channel
     * 149 gives 115 × 5 + 5170 = 5745.
     */
    private static int convertChannelToFrequency( int channel ) {
    	  if (   channel >= 1 && channel <= 14 ) {
    	      return (channel - 1) * 5 + 2412;
    	  }
    	  if( channel >= 36 && channel <= 165) {
    	      return (channel - 34) * 5 + 5170;
    	  }
    	  // As an int, this literal is -1.
    	  return 0xFFFFFFFF;
    }    
}
