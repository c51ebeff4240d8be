/*
 * Holds one conference's id, access code, subject, creator and validity; Lombok bases equality and
 * hashing on id alone.
 */
package org.linphone.conference.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
public class Conference {
    public String id;
    private int accessCode;
    private String subject;
    private String creatorId;
    public boolean valid;
}
