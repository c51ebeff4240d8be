/*
 * Routes each incoming conference update by conference id. If the held ConferenceData has the same
 * id, the update path runs. Otherwise any held conference is closed by its old id and the create
 * path runs. Once something is held, both the held and the incoming data must have a non-null
 * conference, and the held id must be non-null for the equals check.
 */
package org.linphone.conference.impl;

import org.linphone.conference.ConferenceService;
import org.linphone.conference.data.Conference;
import org.linphone.conference.data.ConferenceData;

/**
 * 监听会议的创建,关闭,更新
 */
public class ConferenceServiceImpl implements ConferenceService {
    private ConferenceData conferenceData;

    @Override
    public void onConference(ConferenceData conferenceData) {
        if (isSameConference(conferenceData)) {
            updateConference(conferenceData);
        } else {
            createConference(conferenceData);
        }
    }

    private void createConference(ConferenceData conferenceData) {
        if (this.conferenceData != null) {
            String oldId = this.conferenceData.getConference().getId();
            closeConference(oldId);
        }
        doCreateConference(conferenceData);
    }

    private boolean isSameConference(ConferenceData newConference) {
        if (conferenceData == null) {
            return false;
        }
        Conference oldConf = conferenceData.getConference();
        Conference newConf = newConference.getConference();
        return oldConf.getId().equals(newConf.getId());
    }

    private void doCreateConference(ConferenceData conferenceData) {

    }

    private void updateConference(ConferenceData newConference) {

    }

    private void closeConference(String conferenceId) {

    }


}
