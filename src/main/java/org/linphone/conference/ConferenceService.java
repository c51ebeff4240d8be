/*
 * Callback that receives conference data delivered to its implementer.
 */
package org.linphone.conference;

import org.linphone.conference.data.ConferenceData;

public interface ConferenceService {
    public void onConference(ConferenceData data);
}
