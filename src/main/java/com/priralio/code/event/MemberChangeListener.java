/*
 * Told which participants joined or left, as a list for each change.
 */
package com.priralio.code.event;

import java.util.List;

import org.linphone.conference.data.Participant;

public interface MemberChangeListener {

    void joinMember(List<Participant> members);

    void leaveMember(List<Participant> members);
}
