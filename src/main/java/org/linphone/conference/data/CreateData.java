/*
 * Holds the subject and device id for creating a conference, with accessors and constructors from
 * Lombok.
 */
package org.linphone.conference.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CreateData {
    private String subject;
    private String deviceId;
}
