/*
 * Tracks one conference and its participants in a sorted concurrent map keyed by user id. Adding a
 * participant whose user id is already present swaps the stored entry for a new Participant built
 * from the incoming one's fields. Removing an unknown id changes nothing.
 */
package org.linphone.conference.data;

import java.util.concurrent.ConcurrentSkipListMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OnlineConference {
    @NonNull
    private Conference conference;

    @NonNull
    private ConcurrentSkipListMap<String, Participant> participants;

    public void addParticipant(@NonNull Participant participant) {

        User user = participant.getUser();
        Device device = participant.getDevice();

        // Entries are keyed by user id, so a user holds at most one entry. A later add for the
        // same user, from any device, replaces the earlier one.
        if(participants.containsKey(user.getId())) {
            participants.replace(user.getId(),
                    new Participant(user,
                            device,
                            participant.isMute(),
                            participant.isBeSeen(),
                            participant.getIsInternalMs(),
                            participant.getStatus()));
        }
        else {
            participants.put(user.getId(), participant);
        }
    }

    public void delParticipant(@NonNull String participantId) {

        // Absent ids return early without touching the map.
        if(!participants.containsKey(participantId)) return;
        participants.remove(participantId);
    }
}
