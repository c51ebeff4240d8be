/*
 * Lists the device's non-loopback IPv4 addresses by walking every network interface. The two
 * public methods filter that list: one takes the first entry and the other the first one ending in
 * ".1". A single shared instance holds no state, so every call scans the interfaces again.
 */
package org.linphone.dongle.utils;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's own IPv4 addresses.
 */
public class NetworkUtils {

    private static final NetworkUtils instance = new NetworkUtils();

    public static NetworkUtils getInstance(Context context) {
        // Every caller gets the same object, whatever context is passed.
        return instance;
    }

    /**
     * @return the first non-loopback IPv4 address, or null
     */
    public String getNetworkIP() {
        // The first address in interface enumeration order. If there are several networks, which
        // one wins depends on that order.
        List<String> addresses = localIPv4Addresses();
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    /**
     * @return the local IPv4 address ending in ".1" (this device as hotspot gateway), or null
     */
    public String localAddressEndWithDotOne() {
        for (String address : localIPv4Addresses()) {
            if (address.endsWith(".1")) return address;
        }
        return null;
    }

    private List<String> localIPv4Addresses() {
        List<String> result = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Only IPv4 addresses are kept; IPv6 and 127.x addresses are skipped.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        result.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            e.printStackTrace();
        }
        return result;
    }
}
