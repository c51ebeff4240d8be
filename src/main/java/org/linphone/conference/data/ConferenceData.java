/*
 * The type the requester maps conference responses into: the conference itself, its participants,
 * and a profile of mute, screen, broadcast and whiteboard settings.
 */
package org.linphone.conference.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ConferenceData {

    public Conference conference;

    public Collection<Participant> participants;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public class ConferenceProfile {
        Mute mute;
        Screen screen;
        Broadcast broadcast;
        WhiteBoard whiteBoard;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Mute {
        /**
         * Mute and Broadcast start inactive with an empty exclude list, so a response that lacks
         * these fields keeps those defaults.
         */
        boolean active = false;
        List<String> exclude = new ArrayList<>();
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Broadcast {
        boolean active = false;
        List<String> exclude = new ArrayList<>();
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class WhiteBoard {
        public boolean active = false;
        public String controllerId;
    }

    public ConferenceProfile profile;
}
