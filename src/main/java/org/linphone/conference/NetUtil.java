package org.linphone.conference;

import javax.net.ssl.SSLSocketFactory;

public class NetUtil {

    /**
     * The factory QrCodeRequeter builds (default trust anchors), or the platform default if that
     * fails, so OkHttp never gets null.
     */
    public static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory factory = QrCodeRequeter.createSSLSocketFactory();
        return factory != null ? factory : (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
