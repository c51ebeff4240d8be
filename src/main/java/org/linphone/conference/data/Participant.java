/*
 * Describes a conference participant: user, device, mute and visibility flags, an int isInternalMs
 * value and a status. It also classifies that status as in or out of the conference.
 */
package org.linphone.conference.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Participant {

    @NonNull
    private User user;

    /**
     * Each constant carries a lowercase string, which the static helpers compare without regard to
     * case.
     */
    public enum Status {
        ONLINE("online"),
        OFFLINE("offline"),
        INVITING("inviting"),
        LEAVE("leave");

        private String status;

        Status(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }

    private Device device;

    private boolean mute;

    private boolean beSeen;

    private int isInternalMs;

    private Status status;

    /**
     * True only for ONLINE. The status must be set, since its string is read directly.
     */
    public static boolean isInConference(Participant p) {
        String status = p.getStatus().getStatus();
        if(status.equalsIgnoreCase("online")) return true;
        return false;
    }

    /**
     * True for LEAVE or OFFLINE. INVITING counts as neither in nor out, so this is not the
     * negation of isInConference.
     */
    public static boolean isOutConference(Participant p) {
        String status = p.getStatus().getStatus();
        if(status.equalsIgnoreCase("leave") || status.equalsIgnoreCase("offline")) return true;
        return false;
    }
}
