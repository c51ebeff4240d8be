/* Stand-in of the linphone engine's address type: only its transports are used. */
package org.linphone.core;

public interface LinphoneAddress {
    enum TransportType {
        LinphoneTransportUdp, LinphoneTransportTcp
    }
}
