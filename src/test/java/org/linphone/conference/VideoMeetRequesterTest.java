/*
 * Robolectric test of VideoMeetRequester against ConferenceServerStandIn. A first user signs in
 * and creates a meeting, and a second create from that user must fail with code 409. A second user
 * then finds the meeting by its access code, joins it, and must appear exactly once among two
 * participants. Each sign-in passes a code from the server class to WeChatOperation, after which
 * TokenManager yields that user's token and device id.
 */
package org.linphone.conference;

import com.priralio.code.base.AppConfig;
import com.priralio.code.base.net.TokenManager;
import com.priralio.code.third.WeChatOperation;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.conference.data.ConferenceData;
import org.linphone.conference.data.Participant;
import org.robolectric.RobolectricTestRunner;

import standin.server.ConferenceServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Creating and joining a meeting through the app's requester, against the conference server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoMeetRequesterTest {
    @Before
    public void setUp() throws Exception {
        // The mobile-phone flag is set before the server starts, and both are undone in tearDown.
        AppConfig.isMobilePhone = true;
        ConferenceServerStandIn.start();
    }

    @AfterClass
    public static void tearDown() {
        AppConfig.isMobilePhone = false;
        ConferenceServerStandIn.stop();
    }

    private static String signIn(String name) {
        WeChatOperation.getInstance().requestAccessToken(ConferenceServerStandIn.wechatCode(name));
        // The token is read straight after this sign-in, before another signIn can change what
        // TokenManager returns.
        return TokenManager.getInstance().getToken();
    }

    @Test
    public void createThenJoinByAccessCode() throws Exception {
        VideoMeetRequester requester = new VideoMeetRequester();
        String alice = signIn("Alice");
        requester.createMeet("Weekly", alice);
        ConferenceData created = requester.queryConference(alice, false);
        assertEquals("Weekly", created.conference.getSubject());
        try {
            requester.createMeet("Again", alice);
            fail("a device already in a meeting created another");
        } catch (ServerException e) {
            // 409 is the HTTP conflict status, returned because Alice is still in the meeting she
            // created.
            assertEquals(409, e.getCode());
        }

        String bob = signIn("Bob");
        // Bob's device id is captured while he is signed in, so his participant entry can be
        // matched below.
        String bobDevice = TokenManager.getInstance().getDeviceId();
        // The access code is numeric and is passed to the search as its decimal string.
        ConferenceData found = requester.searchAccessCode(String.valueOf(created.conference.getAccessCode()), bob);
        requester.JoinConference(found.conference.getId(), bob);
        ConferenceData joined = requester.queryConference(bob, false);
        assertEquals(created.conference.getId(), joined.conference.getId());
        assertEquals(2, joined.participants.size());
        int bobs = 0;
        for (Participant p : joined.participants) {
            // Counts participants whose device id is Bob's, so a result of exactly 1 means the
            // join added him once and only once.
            bobs += bobDevice.equals(p.getDevice().getId()) ? 1 : 0;
        }
        assertEquals(1, bobs);
    }
}
