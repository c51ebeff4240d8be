/*
 * Robolectric shadow of UsbDeviceConnection that plays the dongle's side of the pairing exchange.
 * An OUT transfer is checked for a five-byte header and a command byte at offset 15; command 0x10
 * queues reply 0x11, and command 0x12 parses the settings and queues 0x13 or 0x14 by accept. The
 * next IN transfer returns that reply in a 16-byte frame and clears it. All state is static and
 * volatile, so the test thread reads what the app's transfers wrote, and device() resets it for
 * each test.
 */
package com.peldazo.DonglePairing;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.charset.StandardCharsets;

/** Test shadow playing the receiving dongle's side of the bulk pairing exchange. */
@Implements(UsbDeviceConnection.class)
public class PeldazoDongle extends ShadowUsbDeviceConnection {
    public static volatile boolean accept = true;
    public static volatile String ip, ssid, password, mhz;
    public static volatile boolean closed;
    /**
     * -1 means no reply is queued; an IN transfer then fails with -1.
     */
    private static volatile int reply = -1;

    public static UsbDevice device() {
        UsbInterface intf = new UsbInterface(0, 0, "bulk", 0xFF, 0, 0);
        // Endpoint address 0x81 has the USB direction bit set and is the IN endpoint; 0x01 is OUT.
        intf.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1024, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 1024, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "cfg", 0, 0);
        config.setInterfaces(new UsbInterface[] {intf});
        // Resets every field except accept, which the test sets itself.
        reply = -1;
        ip = ssid = password = mhz = null;
        closed = false;
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x15A2, 0xBD82, 0, 0, 0, "dongle", "dongle", "1.0",
                new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    /**
     * Reads at most size bytes from from, stopping at the first zero byte, as ASCII; "room-ap" in
     * a 32-byte zero-padded slot gives "room-ap", and a slot with no zero yields all size bytes.
     */
    private static String field(byte[] b, int from, int size) {
        int n = 0;
        while (n < size && b[from + n] != 0) n++;
        return new String(b, from, n, StandardCharsets.US_ASCII);
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // Computed for both directions but used only for OUT; any buffer reaching here needs at
        // least 16 bytes.
        boolean header = (buffer[0] & 0xFF) == 0xAA && (buffer[1] & 0xFF) == 0xBB
                && (buffer[2] & 0xFF) == 0xCC && (buffer[3] & 0xFF) == 0xDD && buffer[4] == 3;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (header && buffer[15] == 0x10) reply = 0x11;
            if (header && buffer[15] == 0x12) {
                // Settings layout: address at 16 to 31, SSID at 32 to 63, password at 64 to 95 and
                // frequency at 96 to 99, so a 0x12 frame needs at least 100 bytes.
                ip = field(buffer, 16, 16);
                ssid = field(buffer, 32, 32);
                password = field(buffer, 64, 32);
                mhz = field(buffer, 96, 4);
                reply = accept ? 0x13 : 0x14;
            }
            // Every OUT transfer reports the full length as sent, including unknown commands.
            return length;
        }
        if (reply < 0) return -1;
        byte[] head = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, 3};
        System.arraycopy(head, 0, buffer, 0, head.length);
        buffer[15] = (byte) reply;
        // The reply is consumed, so a second read with no new command returns -1.
        reply = -1;
        // Always 16, whatever length the caller asked for.
        return 16;
    }
}
