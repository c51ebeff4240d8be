/*
 * Holds a device IP lookup that returns null for every call.
 */
package com.priralio.code.util;

public class NetworkHelper {

    public static String getDeviceIp() {
        return null;
    }
}
