/*
 * Lombok data holder for a SIP server, phone, password and name.
 */
package org.linphone.conference.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Profile {
    private String sipServer;
    private String phone;
    private String password;
    private String name;
}
