package org.linphone.conference.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The id equals the SIP phone of the device's profile.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Device {

    private String id;
}
