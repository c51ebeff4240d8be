/*
 * Follows the intranet media server from detection to meeting creation. network() feeds
 * connectivity changes the way Android delivers them, and mcuIcon() refreshes a StatusView and
 * reports which drawable its MCU icon was built from. The test walks the MCU setting from cloud
 * only, through the settings popup, to detection on Wi-Fi, then checks the created meeting marks
 * this device as using the internal media server with its camera off. It ends by removing the
 * server from the list and waiting for detection to drop it.
 */
package com.priralio.code.base.net.detectnetwork;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralio.code.base.AppConfig;
import com.priralio.code.base.net.TokenManager;
import com.priralio.code.third.WeChatOperation;
import com.priralio.code.ui.custome.StatusView;
import com.priralio.code.ui.setting.SettingsActivity;
import com.priralio.code.util.ConferenceHelper;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.R;
import org.linphone.conference.ConferencePreference;
import org.linphone.conference.VideoMeetRequester;
import org.linphone.conference.data.Participant;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

import standin.server.ConferenceServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intranet media server: detected through the server's lists, shown by the MCU icon, sent by create. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerDetectionTest {
    /**
     * The Robolectric application shared by all steps of the test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @AfterClass
    public static void stopServer() {
        ConferenceServerStandIn.stop();
        // The test sets isMobilePhone to true, and this static would otherwise carry into later
        // test classes.
        AppConfig.isMobilePhone = false;
    }

    /** The device's network goes (null) or comes back, as Android tells the app. */
    public static void network(NetworkInfo info) {
        Application app = RuntimeEnvironment.getApplication();
        // A null info leaves the device with no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the broadcast receivers before network() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int mcuIcon(StatusView status) {
        ConferenceHelper.showStatusView(status);
        ImageView icon = status.findViewById(R.id.img_status_mcu);
        // getCreatedFromResId gives the drawable's resource id, so callers compare it with
        // R.drawable constants.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detectedServerIsShownAndSentWithTheCameraDefaultOnCreate() throws Exception {
        ConferenceServerStandIn.start(); // here, not in @BeforeClass: its TLS must be made under the test's security providers
        StatusView status = new StatusView(app);
        network(null);
        ServerConfig.changeMcuConfig(app, ServerConfig.CONFIG_MUST_CLOUD);
        // No network and the cloud-only setting must show the icon without an MCU.
        assertEquals(R.drawable.ic_svg_without_mcu, mcuIcon(status));

        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // the server row is hidden (SettingsFragment), its click still opens the server choice
        settings.findViewById(R.id.item_server_setting).performClick();
        // The server choice opens as a popup window; the shadow application returns the latest
        // one.
        View choice = shadowOf(app).getLatestPopupWindow().getContentView();
        choice.findViewById(R.id.radio_server_mcu).performClick();
        choice.findViewById(R.id.text_confirm).performClick();
        // Choosing the MCU radio and confirming must update the settings row's label and switch
        // the icon to the must-MCU drawable.
        assertEquals("内网MCU", ((TextView) settings.findViewById(R.id.text_server_config)).getText().toString());
        assertEquals(R.drawable.ic_svg_must_mcu, mcuIcon(status));

        settings.changeFragment(R.string.preference_settings);
        // Idling lets the new fragment lay out its list, so findViewHolderForAdapterPosition does
        // not return null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView prefs = settings.findViewById(R.id.preference_list);
        prefs.findViewHolderForAdapterPosition(0).itemView.performClick();

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        network(wifi);
        // Polls up to 400 times, 50 ms apart, about 20 s; the loop itself never fails, the
        // assertion after it does.
        for (int i = 0; i < 400 && !DetectManager.getInstance().isInMCU(); i++) {
            Thread.sleep(50);
        }
        assertEquals(R.drawable.ic_svg_with_mcu, mcuIcon(status));
        DetectManager.getInstance().startDetect(); // a second start, after the list reset the tasks, keeps them running
        settings.changeFragment(R.string.develop_mode);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = settings.findViewById(R.id.recycle_content);
        // The third row of the developer-mode list must show the detected server's domain.
        TextView detected = rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_content);
        assertTrue(detected.getText().toString().contains(ConferencePreference.ins().getPriralioDomain()));

        AppConfig.isMobilePhone = true;
        // isMobilePhone is set first; the token then comes from the server for the given WeChat
        // code.
        WeChatOperation.getInstance().requestAccessToken(ConferenceServerStandIn.wechatCode("Dora"));
        String token = TokenManager.getInstance().getToken();
        VideoMeetRequester requester = new VideoMeetRequester();
        requester.createMeet("Weekly", token);
        // The meeting just created holds only this device, so the first participant is self.
        Participant me = requester.queryConference(token, false).participants.iterator().next();
        // 1 marks the internal media server as detected; isBeSeen false is the camera default sent
        // on create.
        assertEquals(1, me.getIsInternalMs());
        assertFalse(me.isBeSeen());

        ServerConfig.changeMcuConfig(app, ServerConfig.CONFIG_MUST_CLOUD);
        // Switching to cloud only clears isInMCU at once, and returning to the default restores it
        // without a new detection.
        assertFalse(DetectManager.getInstance().isInMCU());
        ServerConfig.changeMcuConfig(app, ServerConfig.CONFIG_DEFAULT_MCU);
        assertTrue(DetectManager.getInstance().isInMCU());

        // The listed media server is gone: a network change fetches the list again (at most every 5 s), its probe
        // fails, the detection drops it and the icon says so.
        ConferenceServerStandIn.mediaServers(Collections.singletonMap("https://" + ConferencePreference.ins().getPriralioDomain(), false));
        // Up to 200 rounds of a network change and a 100 ms sleep, about 20 s, enough to pass the
        // list refresh limit several times.
        for (int i = 0; i < 200 && DetectManager.getInstance().isInMCU(); i++) {
            network(wifi);
            Thread.sleep(100);
        }
        assertEquals(R.drawable.ic_svg_without_mcu, mcuIcon(status));
    }
}
