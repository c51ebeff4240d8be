/*
 * Lombok-generated accessors hold a device's version, install URL and SIP server.
 */
package org.linphone.conference.data;

import lombok.Data;

@Data
public class DeviceConfigure {
    private String version;
    private String installUrl;
    private String sipServer;
}
