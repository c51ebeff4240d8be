/*
 * Singleton that links a conference signalling socket to the Linphone SIP core. Text pushed from
 * the socket goes to handlers here: profile JSON becomes a stored SIP account, conference JSON is
 * kept as the current snapshot, and screen, whiteboard, desktop-share and call-end messages update
 * local flags or post EventBus events. The snapshot in currentData answers every participant query
 * (self, mute, names, creator). A fixed-rate timer and the 1-second throttle in
 * compareMemberChange report joins and leaves to one listener. init must run first, because
 * service, handler and the socket connection are only set there.
 */
package org.linphone.conference;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.priralio.code.base.AppConfig;
import com.priralio.code.base.net.ConferenceSocketClient;
import com.priralio.code.base.net.TokenManager;
import com.priralio.code.event.CallEndEvent;
import com.priralio.code.event.MemberChangeListener;
import com.priralio.code.event.WhiteBoardMessage;
import com.priralio.code.util.SPUtils;
import com.priralio.code.util.StringUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvirel.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneUtils;
import org.linphone.R;
import org.linphone.conference.data.Conference;
import org.linphone.conference.data.ConferenceData;
import org.linphone.conference.data.LoginStatus;
import org.linphone.conference.data.Participant;
import org.linphone.conference.data.Profile;
import org.linphone.conference.data.Screen;
import org.linphone.conference.data.UpgradeInfo;
import org.linphone.conference.data.User;
import org.linphone.conference.impl.ConferenceServiceImpl;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCoreException;
import org.linphone.mediastream.Log;

public class ConferenceManager {
    /**
     * Created eagerly, so the Handler in the constructor binds to the looper of the thread that
     * first loads this class. That thread must have a looper.
     */
    private static final ConferenceManager manager = new ConferenceManager();
    private Service service;
    private Handler handler;

    /**
     * Each of these four actions is broadcast by onStatus for the matching license status returned
     * from getAction.
     */
    public static final String LICENSE_USED = "license_used";
    public static final String LICENSE_INVALID_ACTION = "license_invalid_action";
    public static final String LICENSE_NOT_EXIST_ACTION = "license_not_exist_action";
    public static final String LICENSE_NOT_READ = "license_not_read";
    /**
     * Broadcast action sent by onConnectStateChange whenever the socket connection state changes.
     */
    public static final String NET_WORK = "NET_WORK_CHANGE_FOR_WEBSOCKET";
    public static final int CONF_NET_MODE_CLOUD = 0X0;
    public static final int CONF_NET_MODE_INTERNAL = 0X1;
    private ObjectMapper mapper = new ObjectMapper();
    private Profile profile;
    private Conference conference;
    private ConferenceService conferenceService = new ConferenceServiceImpl();
    /**
     * Created lazily by registInviteCallback. It stays null until the first callback is
     * registered, which is why callStart checks for null.
     */
    private HashMap<String, InviteCallback> inviteCallbackMap;

    private ScreenChangedEvent screenEvent;
    private TokenChangedListener tokenChangedListener;
    TestRunnable runnable;

    private Screen screen;
    /**
     * -1 means no access code has been set; clear restores this value.
     */
    private int conferenceAccessCode = -1;

    private ConferenceSocketClient client = new ConferenceSocketClient();
    /**
     * Guarded by its own lock. Notifiers copy the list first and call listeners outside the lock.
     */
    private final List<ConnectListener> connectListeners = new ArrayList<>();
    private boolean isVideoDummying = false;
    private Handler mSelvirelHander = null;
    private boolean mIsMiracasting = false;
    private Handler m_selfHandler = null;
    /**
     * what codes handled by m_selfHandler. Only the reset code is acted on; the release code is
     * never handled in this class.
     */
    private final int MSG_CONF_DELAY_RESET_NET = 306;
    private final int MSG_CONF_DELAY_RELESE_CALL = 307;

    /**
     * Previous snapshot used as the baseline for member diffs. It only advances when
     * compareMemberChange actually runs a diff, or on its first call.
     */
    private ConferenceData lastData;
    /**
     * Latest parsed conference snapshot. It backs all participant lookups, and null means no
     * conference is known.
     */
    private ConferenceData currentData;
    /**
     * Time in milliseconds of the last diff that ran. compareMemberChange uses it to allow at most
     * one diff per second.
     */
    private long lastRefreshTime = 0;

    private MemberChangeListener memberChangeListener;
    public boolean isBoardActive = false;
    public String boardUrl = null;
    public boolean isBoardCreator = false;
    private VideoMeetRequester videoMeetRequester;
    private boolean isDesktopShare;
    private String selfAccountUserName;
    private String myJoinNumber;
    private boolean inConferenceActivity;
    /**
     * Timer and task created by startCompareTask; stopCompareTask cancels both and sets them back
     * to null.
     */
    private Timer mTimer;
    private TimerTask compareTask;


    private ConferenceManager() {
        // Server JSON may carry fields the data classes lack, so unknown properties are ignored
        // instead of failing the whole parse.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        videoMeetRequester = new VideoMeetRequester();
        m_selfHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == MSG_CONF_DELAY_RESET_NET)
                {
                    Log.i("&&@@&&: ", "MSG_CONF_DELAY_RESET_NET");
                    // Retry loop: while the socket is down, the reset is tried again every 5
                    // seconds until reset_network succeeds.
                    if(!reset_network())
                    {
                        Log.i("&&@@&&: ", "MSG_CONF_DELAY_RESET_NET delay 5 s!");
                        m_selfHandler.sendEmptyMessageDelayed(MSG_CONF_DELAY_RESET_NET, 5000);
                    }
                }
            }
        };
    }
    /**
     * Toggles SIP network reachability off and then on so the core re-registers and re-establishes
     * calls. It does nothing and returns false while the socket client is disconnected, which lets
     * callers schedule a retry.
     */
    private boolean reset_network()
    {
        if(!client.isConnect())
        {
            Log.e("&&@@&&: ", "client is not connected!");
            return false;
        }
        Log.i("&&@@&&: ", "setSipNetworkReachable to false");
        LinphoneManager.getLc().setSipNetworkReachable(false);
        Log.i("&&@@&&: ", "setSipNetworkReachable to true");
        LinphoneManager.getLc().setSipNetworkReachable(true);
        return true;
    }
    public void reinviteCall(boolean isMediaLost) {
        if(m_selfHandler == null)
        {
            Log.e("&&@@&&: ", "m_selfHandler is null !");
            return ;
        }
        // On media loss the reset is always deferred by 3 seconds rather than tried at once. After
        // that, m_selfHandler keeps retrying every 5 seconds until the socket is connected.
        if(isMediaLost) {
            Log.i("&&@@&&: ", "is isMediaLost!");
            m_selfHandler.sendEmptyMessageDelayed(MSG_CONF_DELAY_RESET_NET, 3000);
            return;
        }
        else
        {
            // Without media loss the reset is tried at once, and a 3 second delayed retry is
            // scheduled only if the socket is down.
            if(!reset_network())
            {
                m_selfHandler.sendEmptyMessageDelayed(MSG_CONF_DELAY_RESET_NET, 3000);
            }
        }
    }



    public void init(Service service, Handler handler) {
        Log.i("confmgr ", "init conference manager.");
        ConferencePreference.ins().init(service);
        // Gives the token manager this singleton so token changes can be reported back through
        // onTokenChange.
        TokenManager.getInstance().setConferenceManager(manager);
        this.handler = handler;
        this.service = service;
        // Starts the socket connection. Conference messages then arrive through the on* and
        // handle* methods of this manager.
        client.connectToServer(manager, service);
    }

    public static ConferenceManager ins() {
        return manager;
    }

    /**
     * Returns false when parsing fails or yields null, and any exception in the rest of the method
     * also ends in false. Listeners are told about the new profile before the SIP account is
     * touched.
     */
    public boolean onProfile(String profile) {
        try {
            Profile profileObj = mapper.readValue(profile, Profile.class);
            if (profileObj == null) {
                return false;
            }
            this.profile = profileObj;
            onProfileUpdate();
            Log.e("confmgr", "profile = " + this.profile.getPhone() + "@" + this.profile.getSipServer());
            selfAccountUserName = profileObj.getPhone();
            // The phone number doubles as the device id: isSelf, isSelfDevice and addSelf compare
            // device ids against selfAccountUserName.
            AppConfig.sipNum = selfAccountUserName;
            MessengerBinding.updateUuid(AlroNorApplication.getIns(), selfAccountUserName);
            Log.i("confmgr ", "set selfAccountUserName = " + selfAccountUserName);
            // During an active call the SIP account is left alone, so the account change cannot
            // drop the call. The profile is still stored and true is returned.
            if(isInConference())
            {
                Log.i("confmgr", "call numbers =   "  + LinphoneManager.getLc().getCallsNb());
                return true;
            }
            return updateUserInfo(profileObj, profile);
        } catch (Exception ex) {
            Log.e("confmgr", "read profile failed " + AlroNorApplication.errInfo(ex));
        }
        return false;
    }

    /**
     * With no accounts it creates one. Otherwise it compares the new profile with the one saved as
     * "UserInfo" and only refreshes registration when account, password and server match. A
     * negative count falls through and just returns true.
     */
    private boolean updateUserInfo(Profile profileObj, String json) {
        int count = LinphonePreferences.instance().getAccountCount();
        if (count == 0) {
            //首次登入,创建账号
            createSipAccount(profileObj, json);
            return true;
        } else if (count > 0) {
            String profileJson = SPUtils.getString(
                    AlroNorApplication.getIns(), "UserInfo");
            Log.i("confmgr ", " old user profile Info saved = " + (profileJson != null));
            Profile profile = null;
            try {
                profile = mapper.readValue(profileJson,
                        Profile.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Fallback values from account 0 of the preferences, used when no saved profile can be
            // read.
            String oldAcount = LinphonePreferences.instance().getAccountUsername(0);
            String oldDomain = LinphonePreferences.instance().getAccountDomain(0);
            String oldPasswd = LinphonePreferences.instance().getAccountPassword(0);
            if (profile != null) {
                oldAcount = profile.getPhone();
                oldDomain = profile.getSipServer();
                oldPasswd = profile.getPassword();
            }
            String newSipServer = profileObj.getSipServer();
            String newPasswd = profileObj.getPassword();
            // The server is matched by prefix, so a new server "host:5070" against an old domain
            // "host" counts as unchanged and only triggers a refresh. The account name is compared
            // with selfAccountUserName, which onProfile has just set to the new phone.
            if (selfAccountUserName != null && selfAccountUserName.equals(oldAcount) && newPasswd != null
                    && newPasswd.equals(oldPasswd) && newSipServer != null
                    && newSipServer.startsWith(oldDomain)) {

                Log.i("confmgr ", "account and password and domain not change, only refresh register");
                LinphoneManager.getLc().refreshRegisters();
                return true;
            } else {
                // Any change removes the existing account before creating the new one.
                LinphonePreferences.instance().clearAccount();
                createSipAccount(profileObj, json);
            }
        }
        return true;
    }

    private void createSipAccount(Profile obj, String json) {
        //creating Account
        SPUtils.putString(
                AlroNorApplication.getIns(), "UserInfo", json);
        final LinphoneAddress.TransportType transport = LinphoneAddress.TransportType.LinphoneTransportTcp;
        String displayName = LinphoneUtils.getDisplayableUsernameFromAddress(obj.getPhone());
        String userName = LinphoneUtils.getDisplayableUsernameFromAddress(obj.getSipServer());
        String sipAccount = "sip:" + displayName + "@" + userName;
        String domain = null;
        String realm = null;
        Log.i("confmgr ", "create an SipAccount: " + sipAccount);
        // Example: server "host:5070" gives realm "host". The builder below still receives
        // "host:5070" as the domain, and the split port is not used.
        if(userName.contains(":")){
            String[] str = userName.split(":");
            domain = str[0];
            String port = str[1];
            realm = domain;
        } else {
            domain = userName;
            realm = domain;
        }
        // the domain keeps the port, the realm is the bare host
        LinphonePreferences.AccountBuilder builer = new LinphonePreferences.AccountBuilder(
                LinphoneManager.getLc()).setUsername(displayName)
                .setDomain(userName).setRealm(realm)
                .setUserId(obj.getPhone())
                .setDisplayName(obj.getPhone())
                .setPassword(obj.getPassword());
        if (transport != null) {
            builer.setTransport(transport);
        }
        try {
            // A failure here is only logged. The caller still reports success and the saved
            // "UserInfo" stays in place.
            builer.saveNewAccount();
        } catch (LinphoneCoreException e) {
            Log.e(e);
        }
    }

    /**
     * Counts any call, not just the current one. It also returns false when the Linphone manager
     * is not yet instantiated, whereas inConference assumes the core exists.
     */
    private boolean isInConference() {
        return LinphoneManager.isInstanciated() && LinphoneManager.getLc() != null
                && LinphoneManager.getLc().getCallsNb() > 0;
    }

    public void Upgrade(String json) {
        // Upgrades are refused during a call, and the message is dropped rather than queued for
        // later.
        if(isInConference())
        {
            Log.i("confmgr", "is in calling, not upgrade.");
            return;
        }
        try {
            UpgradeInfo upgradeInfo = mapper.readValue(json, UpgradeInfo.class);
            UpgradeService upgradeService = new UpgradeService(service, upgradeInfo);
            upgradeService.upgrade();
        } catch (IOException e) {
            Log.e("confmgr", "read Upgrade failed " + e.toString());
        }
    }

    public void preview() {
        Log.i("confmgr", "preview");
        // Posted to the handler given to init, so the preview is shown on that handler's thread.
        handler.post(() -> LinphoneActivity.instance().displayPreview());
    }

    public void handleWhiteBoardMsg(String json){
        if(StringUtils.isEmpty(json)){
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            // A missing "active" field reads as false. The URL is replaced only when the board is
            // active, so an inactive message reposts the previous URL.
            isBoardActive = object.optBoolean("active");
            if(isBoardActive){
                boardUrl = object.optString("url");
            }
            // The trailing 1 marks this event as coming from a whiteboard message; handleBoardInfo
            // posts 0 for board state derived from conference data.
            EventBus.getDefault().post(new WhiteBoardMessage(isBoardActive, boardUrl,1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: currentData is replaced before the diff and the board check, because both
     * read the new snapshot. A parse failure is only logged and leaves currentData unchanged.
     */
    public void onConference(String json) {
        try {
            ConferenceData dataObject = mapper.readValue(json, ConferenceData.class);
            conferenceService.onConference(dataObject);
            currentData = dataObject;
            compareMemberChange(dataObject);
            handleBoardInfo();
            if (screenEvent != null) {
                // The listener is handed the last layout received from selectScreen, not anything
                // parsed from this conference message.
                screenEvent.notify(screen);
            }
        } catch (IOException ex) {
            Log.e("confmgr ", ex.toString());
        }
    }

    private void handleBoardInfo() {
        ConferenceData.WhiteBoard whiteBoard = getWhiteBoardInfo();
        if(whiteBoard == null){
            return;
        }
        isBoardActive = whiteBoard.active;
        // Without a controller id the active flag is updated but no URL is built and no event is
        // posted.
        if(TextUtils.isEmpty(whiteBoard.controllerId)){
            return;
        }
        // The URL is a fixed host plus the conference id. The master path is used when this device
        // controls the board and the assist path otherwise.
        if(isSelfDevice(whiteBoard.controllerId)){
            isBoardCreator = true;
            boardUrl = "https://vboard.whiteboard-host.example/confBoard/tenant/master/" + getConferenceId();
        } else {
            isBoardCreator = false;
            boardUrl = "https://vboard.whiteboard-host.example/confBoard/tenant/assist/" + getConferenceId();
        }
        EventBus.getDefault().post(new WhiteBoardMessage(isBoardActive, boardUrl,0));
    }

    /**
     * Diffs the previous and new participant lists by user id and reports joins and leaves to the
     * listener. It is synchronized because it is called both from onConference and from the
     * compare timer thread.
     */
    private synchronized void compareMemberChange(ConferenceData data) {
        // The first snapshot only becomes the baseline: nothing is reported for members present at
        // that time.
        if (lastData == null || lastData.participants == null) {
            lastData = data;
            return;
        }
        if (data == null || data.participants == null) {
            return;
        }

        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Throttled to one diff per second. A skipped call keeps the old baseline, so the timer in
        // startCompareTask later diffs the same change against it and nothing is lost.
        if (currentTime - lastRefreshTime < 1000) {
            return;
        }
        ArrayList<Participant> joinMember = new ArrayList<>();
        ArrayList<Participant> leaveMember = new ArrayList<>();
        Collection<Participant> lastParticipants = new ArrayList<>();
        lastParticipants.addAll(lastData.participants);
        Collection<Participant> newParticipants = new ArrayList<>();
        newParticipants.addAll(data.participants);

        // A new participant is a join if no previous entry has its id, or if it is in the
        // conference now but was not before. If the id appears more than once in the old list, the
        // last matching entry decides.
        for (Participant newParticipant : newParticipants) {
            String uID = newParticipant.getUser().getId();
            boolean flag = true;
            for (Participant lastParticipant : lastParticipants) {
                if (uID.equals(lastParticipant.getUser().getId())) {
                    // was out before and is in now: still counts as joined
                    if (Participant.isInConference(newParticipant) && !Participant.isInConference
                            (lastParticipant)) {
                        flag = true;
                        continue;
                    }
                    // A user who went from in to out is a leave. The previous entry is reported,
                    // because it still holds that user's last in-conference state.
                    if (Participant.isOutConference(newParticipant) &&
                            Participant.isInConference
                            (lastParticipant)) {
                        Log.i("confmgr", "成员离会： " + lastParticipant.getUser().getNickName());
                        leaveMember.add(lastParticipant);
                        flag = false;
                        continue;
                    }
                    // Same user with no change of in or out state: neither joined nor left.
                    flag = false;
                }
            }
            if (flag) {
                Log.i("confmgr", "成员入会： " + newParticipant.getUser().getNickName());
                joinMember.add(newParticipant);
            }
        }

        // The baseline advances even when no listener is set, so changes made with no listener are
        // never reported later.
        lastRefreshTime = currentTime;
        lastData = data;
        if (memberChangeListener == null) {
            return;
        }
        if (joinMember.size() > 0) {
            memberChangeListener.joinMember(joinMember);
        }
        if (leaveMember.size() > 0) {
            memberChangeListener.leaveMember(leaveMember);
        }
    }

    public void setMemberChangeListener(MemberChangeListener memberChangeListener) {
        this.memberChangeListener = memberChangeListener;
    }

    /**
     * Looks up by user id and treats unknown data or an unknown user as muted.
     */
    public boolean isMute(String mediaId) {
        if (currentData == null) {
            return true;
        }
        Collection<Participant> participants = currentData.participants;
        if (participants == null) {
            return true;
        }
        for (Participant participant : participants) {
            if (mediaId.equals(participant.getUser().getId())) {
                return participant.isMute();
            }
        }
        return true;
    }

    public void addSelf() {
        if (conference == null) {
            Log.e("confmgr ", "onlineConference is null.");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("conferenceId", conference.getId());
        map.put("deviceId", selfAccountUserName);
        try {
            // The message is the command name directly followed by a JSON object with conferenceId
            // and deviceId, with no separator.
            client.send("DeviceJoinConference" + mapper.writeValueAsString(map));
        } catch (JsonProcessingException e) {
            Log.e("confmgr ", e.toString());
        }
    }

    /**
     * Joins this device to the conference once the stream to the joined number runs. Example:
     * remote user "81234" makes it check whether myJoinNumber ends in "1234", because the first
     * character is dropped.
     */
    public void streamRunning(String sipNumber) {
        Log.i("confmgr ", "sip number = " + sipNumber);
        String targetNumber = LinphoneUtils.getUsernameFromAddress(sipNumber);
        if (myJoinNumber != null && myJoinNumber.endsWith(targetNumber.substring(1))) {
            addSelf();
        }
    }

    public void callStart(LinphoneCall call) {
        Log.i("confmgr ", "sip number callStart " + call.getRemoteContact());
        if (inviteCallbackMap != null) {
            Set<String> set = inviteCallbackMap.keySet();
            // Every registered callback receives the call. HashMap order means no callback is
            // guaranteed to go first.
            for (String key : set) {
                inviteCallbackMap.get(key).inviteArrived(call);
            }
        }
    }

    public void callEnd(String sipNumber) {
        Log.i("confmgr ", "sip number callEnd " + sipNumber);
    }

    public void selectScreen(String arrangement) {
        try {
            Log.i("confmgr", "screen: " + arrangement);
            screen = mapper.readValue(arrangement, Screen.class);
            if (screenEvent != null) {
                screenEvent.notify(screen);
            }
            // Each new layout re-evaluates the video dummy, so the own stream moving into or out
            // of the large screen starts or pauses the selvirel cast.
            toggleInVideoDummy();
        } catch (IOException ex) {
            Log.e("confmgr", "read selectScreen failed " + ex.toString());
        }
    }

    public Screen getScreen() {
        return this.screen;
    }

    /**
     * Only one screen listener is kept: a new one replaces the previous one and is also passed to
     * the runnable if one exists.
     */
    public void addListener(ScreenChangedEvent screenEvent) {
        this.screenEvent = screenEvent;
        if (runnable != null) {
            runnable.setEvent(this.screenEvent);
        }
    }

    /**
     * Null when there is no snapshot or it has no profile. handleBoardInfo then leaves the board
     * flags unchanged.
     */
    public ConferenceData.WhiteBoard getWhiteBoardInfo(){
        if(this.currentData == null || currentData.profile == null){
            return null;
        }
        return this.currentData.profile.getWhiteBoard();
    }

    public void removeListener() {
        this.screenEvent = null;
    }

    public void addConnectListener(ConnectListener connectListener) {
        if (connectListener != null) {
            synchronized (connectListeners) {
                connectListeners.add(connectListener);
            }
        }
    }

    public void removeConnectListener(ConnectListener connectListener) {
        if (connectListener != null) {
            synchronized (connectListeners) {
                connectListeners.remove(connectListener);
            }
        }
    }

    /**
     * Called when the server answers 403 and tells every connect listener that the server
     * restarted.
     */
    public void on403() {
        List<ConnectListener> temp;
        synchronized (connectListeners) {
            // A copy is taken so listeners may add or remove themselves during the callback
            // without a concurrent modification and without the lock being held.
            temp = new ArrayList<>(connectListeners);
        }
        for (ConnectListener listener : temp) {
            listener.onServerRestarted();
        }
    }

    private void onProfileUpdate() {
        List<ConnectListener> temp;
        synchronized (connectListeners) {
            temp = new ArrayList<>(connectListeners);
        }
        for (ConnectListener listener : temp) {
            listener.onProfileUpdate();
        }
    }

    //media id就是人的id
    public Participant getParticipantByMediaId(String mediaId) {
        if (currentData == null) {
            return null;
        }
        // Unlike isMute, this assumes the snapshot has a participant collection. It returns the
        // first participant whose user id matches.
        Collection<Participant> participants = currentData.getParticipants();
        for (Participant participant : participants) {
            if (mediaId.equals(participant.getUser().getId())) {
                return participant;
            }
        }
        return null;
    }

    /**
     * Returns "error" when no snapshot exists, and the given id itself when no participant
     * matches, so callers always get a displayable string.
     */
    public String findName(String mediaId) {
        if (currentData == null) {
            return "error";
        }
        Collection<Participant> participants = currentData.getParticipants();
        for (Participant participant : participants) {
            if (mediaId.equals(participant.getUser().getId())) {
                return participant.getUser().getNickName();
            }
        }
        return mediaId;
    }

    /**
     * All-mute state comes from the conference profile, not from the individual participants, and
     * a missing profile or mute block reads as not muted.
     */
    public boolean isAllMute() {
        if (currentData == null) {
            return false;
        }
        if (currentData.profile == null) {
            return false;
        }
        ConferenceData.Mute mute = currentData.profile.getMute();
        return mute != null && mute.isActive();
    }

    /**
     * True only when a participant has this user id and is on this device. With no snapshot it
     * answers true, so isSelfInLargeScreen treats any stream as the own stream until conference
     * data arrives.
     */
    public boolean isSelf(String mediaId) {
        if (currentData == null) {
            return true;
        }
        Collection<Participant> participants = currentData.getParticipants();
        for (Participant participant : participants) {
            try {
                if (mediaId.equals(participant.getUser().getId()) &&
                        participant.getDevice().getId().equals(selfAccountUserName)) {
                    Log.i("confmgr", "yes , is yourself!!!!!");
                    return true;
                }
            } catch (Exception e) {
                Log.e("confmgr", "isSelf", AlroNorApplication.errInfo(e));
            }
        }
        return false;
    }

    /**
     * Needs a snapshot to exist even though the comparison uses only the device id and
     * selfAccountUserName.
     */
    public boolean isSelfDevice(String deviceId) {
        if (currentData == null) {
            return false;
        }
        if(TextUtils.isEmpty(deviceId)){
            return false;
        }
        if (deviceId.equals(selfAccountUserName)) {
            Log.i("confmgr", "is self device");
            return true;
        }
        return false;
    }

    public boolean isSelfParticipant(Participant participant) {
        if (participant == null || participant.getDevice() == null) {
            return false;
        }
        String deviceId = participant.getDevice().getId();
        if (deviceId.equals(selfAccountUserName)) {
            return true;
        }
        return false;
    }

    /**
     * Each call reads the token fresh from TokenManager; nothing is cached here.
     */
    public String getToken() {
        String token = TokenManager.getInstance().getToken();
        Log.e("confmgr ", "token = " + token);
        return token;

    }

    public ConferenceData getConferenceData() {
        return currentData;
    }

    public Participant getSelf() {
        return getParticipantsByDeviceId(selfAccountUserName);
    }

    /**
     * Returns an empty list without a snapshot. If reading any participant throws, the ids
     * collected up to that point are returned.
     */
    public List<String> getOnlineParticipantIds() {
        if (currentData == null) {
            return Collections.emptyList();
        }
        List<String> ids = new ArrayList<>();
        Collection<Participant> participants = currentData.getParticipants();
        try {
            for (Participant participant : participants) {
                if (Participant.Status.ONLINE.equals(participant.getStatus())) {
                    ids.add(participant.getUser().getId());
                }
            }
        } catch (Exception e) {
            Log.e("confmgr", " getOnlineParticipantIds", AlroNorApplication.errInfo(e));
        }
        return ids;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Prefers an ONLINE participant on the device. Otherwise it returns the last matching entry.
     * Example: entries A (offline), B (offline) and C (online) for one device give C; without C
     * they give B. An exception ends the loop and keeps the match found so far.
     */
    public Participant getParticipantsByDeviceId(String deviceId) {
        if (currentData == null || currentData.getParticipants() == null) {
            return null;
        }
        ArrayList<Participant> participants = new ArrayList<>(currentData.getParticipants());
        Participant participant = null;
        try {
            for (int i = 0; i < participants.size(); i++) {
                Participant temp = participants.get(i);
                if (temp.getDevice().getId().equals(deviceId)) {
                    participant = temp;
                    if (temp.getStatus() == Participant.Status.ONLINE) {
                        return temp;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("confmgr", " getParticipantsByDeviceId", AlroNorApplication.errInfo(ex));
        }
        return participant;
    }

    public String selfName() {
        Participant participant = getParticipantsByDeviceId(selfAccountUserName);
        if (participant == null) {
            // Falls back to a localized "self" label, which needs init to have set the service.
            return service.getString(R.string.self);
        } else {
            return participant.getUser().getNickName();
        }
    }

    public boolean selfMute() {
        Participant participant = getParticipantsByDeviceId(selfAccountUserName);
        if (participant == null) {
            // An unknown self counts as muted, the same default as isMute.
            return true;
        } else {
            return participant.isMute();
        }
    }

    /**
     * The dummy flag is set even without a current call. Selvirel starts only when the own stream
     * is in the large screen. A failed screen push is only logged, and strenth is only logged.
     */
    public void startSelfVideoDummy(int strenth) {
        isVideoDummying = true;
        LinphoneCall curCall = LinphoneManager.getLc().getCurrentCall();
        if (curCall != null && isSelfInLargeScreen()) {
            // This flag is written but isMiracasting reports isVideoDummying instead.
            mIsMiracasting = true;
            sendSelvirelStart();
        }
        if (curCall != null) {
            try {
                // The server is told that the own screen is pushed even when the own stream is not
                // in the large screen.
                videoMeetRequester.screenPush(getToken(), getConferenceId(), true);
            } catch (Exception e) {
                Log.i("confmgr startSelfVideoDummy e = " + e);
            }
        }
        Log.i("confmgr startSelfVideoDummy videoId = " + strenth);
    }

    public void setSelvirelMsgHd(Handler hdl) {
        mSelvirelHander = hdl;
    }

    public boolean isMiracasting() {
        return isVideoDummying;
    }

    /**
     * The four selvirel messages differ only in their what code, which the handler set through
     * setSelvirelMsgHd interprets. Nothing is sent before such a handler is set.
     */
    private void sendSelvirelStart() {
        if (mSelvirelHander == null) {
            return;
        }

        Message msg = new Message();
        msg.what = Constants.MsgType.MST_TYPE_CONFERENCE_CAST_START;
        msg.obj = null;

        mSelvirelHander.sendMessage(msg);
    }

    private void sendSelvirelVideoPlayRestore() {
        if (mSelvirelHander == null) {
            return;
        }

        Message msg = new Message();
        msg.what = Constants.MsgType.MST_TYPE_CONFERENCE_CAST_RESTORE;
        msg.obj = null;

        mSelvirelHander.sendMessage(msg);
    }

    private void sendSelvirelVideoPlayPause() {
        if (mSelvirelHander == null) {
            return;
        }

        Message msg = new Message();
        msg.what = Constants.MsgType.MST_TYPE_CONFERENCE_CAST_PAUSE;
        msg.obj = null;

        mSelvirelHander.sendMessage(msg);
    }

    private void sendSelvirelEnd() {
        if (mSelvirelHander == null) {
            return;
        }

        Message msg = new Message();
        msg.what = Constants.MsgType.MST_TYPE_CONFERENCE_CAST_END;
        msg.obj = null;

        mSelvirelHander.sendMessage(msg);
    }

    /**
     * The decode type, the selvirel end message and the end of the screen push told to the server
     * need a current call, but the dummy flag is cleared in any case.
     */
    public void stopSelfVideoDummy(int strenth) {
        LinphoneCall curCall = LinphoneManager.getLc().getCurrentCall();
        if (curCall != null) {
            // Decode type 0 puts the large window back into native mode before the cast end
            // message is sent.
            curCall.setBigWindowDecType(0); //set 0 for native mode
            mIsMiracasting = false;
            sendSelvirelEnd();
            try {
                videoMeetRequester.screenPush(getToken(), getConferenceId(), false);
            } catch (Exception e) {
                Log.i("confmgr stopSelfVideoDummy e = " + e);
            }
        }
        isVideoDummying = false;
        Log.i("confmgr stopSelfVideoDummy videoId = " + strenth);
    }

    /**
     * Syncs the current call with the dummy state. If dummying and the own stream is in the large
     * screen, the cast starts; otherwise the cast pauses and native decoding returns. Without
     * dummying, native decoding is simply set. Nothing happens without a current call.
     */
    public void toggleInVideoDummy() {
        LinphoneCall curCall = LinphoneManager.getLc().getCurrentCall();
        if (curCall != null) {
            if (isVideoDummying) {
                if(isSelfInLargeScreen()) {
                    sendSelvirelStart();
                    Log.i("confmgr ", "open video dummy");
                } else {
                    sendSelvirelVideoPlayPause();
                    curCall.setBigWindowDecType(0);
                }
            } else {
                curCall.setBigWindowDecType(0); // set 0 for native mode
            }
        }
    }

    /**
     * The first media entry in the layout is treated as the large screen, and ownership is decided
     * through isSelf.
     */
    private boolean isSelfInLargeScreen() {
        if (screen == null) {
            Log.w("confmgr", "screen info is empty");
            return false;
        }
        List<String> medias = screen.getMedia();
        if (medias == null || medias.isEmpty()) {
            Log.i("confmgr", "medias or ssrcs null, ssrcs" + medias);
            return false;
        }
        return ins().isSelf(medias.get(0));
    }

    public void forceRefreshToken() {
        TokenManager.getInstance().refreshToken();
    }

    public String getName() {
        return profile != null ? profile.getName() : null;
    }

    public boolean inConference() {
        return LinphoneManager.getLc().getCurrentCall() != null;
    }

    /**
     * Statuses other than the four license ones map to a null action in getAction and are still
     * broadcast that way.
     */
    public void onStatus(LoginStatus status) {
        Intent intent = new Intent(getAction(status));
        service.sendBroadcast(intent);
    }

    public LoginStatus getStatus() {
        if (client == null) {
            return LoginStatus.GET_TOKEN;
        }
        return client.getStatus();
    }

    private String getAction(LoginStatus status) {
        if (status == LoginStatus.LICENSE_INVALID) {
            return LICENSE_INVALID_ACTION;
        }
        if (status == LoginStatus.LICENSE_NOT_EXIST) {
            return LICENSE_NOT_EXIST_ACTION;
        }
        if (status == LoginStatus.LICENSE_NOT_READ) {
            return LICENSE_NOT_READ;
        }
        if (status == LoginStatus.LICENSE_USED) {
            return LICENSE_USED;
        }
        return null;
    }

    /**
     * Returns -1 without a snapshot, the same "none" value as conferenceAccessCode.
     */
    public int getAccessCode() {
        if (currentData != null) {
            return currentData.conference.getAccessCode();
        }
        return -1;
    }

    public void onConnectStateChange() {
        Intent intent = new Intent(NET_WORK);
        service.sendBroadcast(intent);
    }

    public boolean isConnect() {
        return client.isConnect();
    }

    /**
     * Delegates to the socket client, which schedules the reconnect after the given delay.
     */
    public void doReConnect(int delay) {
        client.doReconnect(delay);
    }

    /**
     * Null without a snapshot; the whiteboard URL and screen push calls then carry a null id.
     */
    public String getConferenceId() {
        if (currentData != null) {
            return currentData.conference.getId();
        }
        return null;
    }

    public void registerToken(TokenChangedListener changedListener) {
        this.tokenChangedListener = changedListener;
    }

    public void onTokenChange() {
        if (tokenChangedListener != null) {
            tokenChangedListener.tokenChange();
        }
    }

    /**
     * Compares the conference creator id with the user id of the participant on this device, found
     * by the license uuid rather than by selfAccountUserName.
     */
    public boolean isCreator() {
        if (currentData == null) {
            return false;
        }
        boolean result = false;
        String creatorId = currentData.getConference().getCreatorId();
        String uid = findParticipantId();
        if (creatorId.equals(uid)) {
            result = true;
            Log.e("confmgr ", "creatorID = " + creatorId + " uid = " + uid);
        }
        return result;
    }

    /**
     * Unlike isCreator, this assumes a snapshot exists and only checks the participant for null.
     */
    public boolean isCreatorParticipant(Participant participant) {
        if (participant == null) {
            return false;
        }
        boolean result = false;
        String creatorId = currentData.getConference().getCreatorId();
        User user = participant.getUser();
        if (creatorId.equals(user.getId())) {
            result = true;
            Log.i("confmgr ", "isCreatorParticipant creatorID = " + creatorId +
                    " particaipant = " + user.getId() + " nickName = " + user.getNickName());
        }
        return result;
    }

    public String findParticipantId() {
        // The device is found by the license uuid, so this lookup depends on that uuid matching a
        // participant's device id.
        String deviceId = LicenseReader.ins().getUuid();
        Participant participant = getParticipantsByDeviceId(deviceId);
        if (participant == null) {
            return "";
        }
        return participant.getUser().getId();
    }

    public interface InviteCallback {
        void inviteArrived(LinphoneCall call);
    }

    public void showOrHideSmallWindows() {
        if (screenEvent != null) {
            screenEvent.showOrHideSmallWindows();
        }
    }

    //都不在会议中,才能建立会议
    public void handleCallCreate(String json) {
        // A known snapshot means this device is already in a conference, so a create request is
        // dropped; clear must have run before a new conference can be created.
        if (currentData != null) {
            Log.e("confmgr ", "handleCallCreate intercepted because current device in conference");
            return;
        }
        if(TextUtils.isEmpty(json)){
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Only the subject is taken from the nested "conference" object; creation itself is a
            // request made with the current token.
            String subject = jsonObject.optJSONObject("conference").optString("subject");
            videoMeetRequester.createMeet(subject, getToken());
        } catch (JSONException e) {
            Log.e("confmgr ", "handleCallCreate invalid json formate");
            e.printStackTrace();
        } catch (IOException io) {
            Log.e("confmgr ", "handleCallCreate request occur exception");
            io.printStackTrace();
        }
    }

    public void handleCallJoin(String json) {
        if (currentData != null) {
            Log.e("confmgr ", "handleCallJoin intercepted because current device in conference");
            return;
        }
        if(TextUtils.isEmpty(json)){
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String accessCode = jsonObject.optJSONObject("conference").optString("confCode");
            // Joining has two steps: the access code is resolved to conference data, and then that
            // conference id is joined. A null search result or an empty id stops before the join.
            ConferenceData conferenceData = videoMeetRequester.searchAccessCode(
                    accessCode, getToken());
            if(conferenceData == null){
                return;
            }
            String confId = conferenceData.getConference().getId();
            Log.i("confmgr ", "handleCallJoin for " + confId);
            if(!TextUtils.isEmpty(confId)){
                videoMeetRequester.JoinConference(confId, getToken());
            }
        } catch (JSONException e) {
            Log.e("confmgr ", "handleCallJoin invalid json formate");
            e.printStackTrace();
        } catch (IOException io) {
            Log.e("confmgr ", "handleCallJoin request occur exception");
            io.printStackTrace();
        }
    }


    // 会议中,并且是当前会议,才能退出会议
    public void handleCallEnd(String json) {
        try {
            // The message is parsed before the snapshot check, so malformed JSON is logged even
            // when no conference is active.
            ConferenceData conferenceData = mapper.readValue(json, ConferenceData.class);
            if (currentData == null) {
                Log.e("confmgr ", "handleCallEnd intercepted because current without any conference");
                return;
            }
            String confId = conferenceData.getConference().getId();
            if(TextUtils.isEmpty(confId)){
                return;
            }
            int accessCode = conferenceData.getConference().getAccessCode();
            // An end event is posted only when the id matches the current conference, so ends for
            // other conferences are ignored.
            if (confId.equals(currentData.getConference().getId())) {
                EventBus.getDefault().post(new CallEndEvent(confId,accessCode));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void handleDesktopShare(String json) {
        // Share messages are ignored unless startCompareTask has marked the conference activity
        // active.
        if(!isInConferenceActivity()){
            return;
        }
        if(TextUtils.isEmpty(json)){
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            String conferenceId = object.optJSONObject("conference").optString("id");
            String currentConferenceId = currentData.getConference().getId();
            if (!currentConferenceId.equals(conferenceId)) {
                Log.i("confmgr ", "handleDesktopShare intercepted because not current conference");
                return;
            }
            // The share flag follows start and end for any device in this conference. The device
            // check below only decides whether details are logged.
            String flag = object.optString("flag");
            if ("start".equals(flag)) {
                isDesktopShare = true;
            } else if ("end".equals(flag)) {
                isDesktopShare = false;
            }
            String deviceId = object.optString("desktopShareDeviceId");
            if (!selfAccountUserName.equals(deviceId)) {
                Log.i("confmgr ", "handleDesktopShare intercepted because not current device");
                return;
            }
            Log.i("confmgr ", "handleDesktopShare conferenceId = " + conferenceId);
            Log.i("confmgr ", "handleDesktopShare deviceId = " + deviceId);
            Log.i("confmgr ", "handleDesktopShare flag = " + flag);
        } catch (JSONException e) {
            Log.e("confmgr ", "handleDesktopShare invalid json formate");
            e.printStackTrace();
        }
    }

    public boolean isEmptyProfile() {
        return profile == null;
    }

    public String getAccount(){
        return profile != null? profile.getPhone() : "no account";
    }


    /**
     * Reads are synchronized but setConferenceAccessCode is not.
     */
    public synchronized int getConferenceAccessCode() {
        return conferenceAccessCode;
    }

    public void setConferenceAccessCode(int conferenceAccessCode) {
        Log.e("confmgr ", "setConferenceAccessCode accessCode = " + conferenceAccessCode);
        this.conferenceAccessCode = conferenceAccessCode;
    }

    public void setSelfAccountUserName(String userName) {
        Log.i("confmgr ", "setSelfAccountUserName = " + userName);
        this.selfAccountUserName = userName;
    }

    public boolean isInConferenceActivity() {
        return inConferenceActivity;
    }

    public boolean isDesktopShare() {
        return isDesktopShare;
    }

    /**
     * A second registration under the same key replaces the earlier callback.
     */
    public void registInviteCallback(String key, InviteCallback callback){
        if(inviteCallbackMap == null){
            inviteCallbackMap = new HashMap<>();
        }
        inviteCallbackMap.put(key, callback);
    }

    public void unRegistInviteCallback(String key){
        if(inviteCallbackMap == null){
            return;
        }
        inviteCallbackMap.remove(key);
    }

    /**
     * Marks the conference activity active and diffs every 1.2 seconds, starting at once. The diff
     * runs only when the snapshot's hash differs from the baseline, which catches changes skipped
     * by the throttle. Timers are stopped only through clear.
     */
    public void startCompareTask() {
        inConferenceActivity = true;
        mTimer = new Timer();
        compareTask = new TimerTask() {
            @Override
            public void run() {
                if (lastData != null && currentData != null) {
                    if (lastData.hashCode() != currentData.hashCode()) {
                        Log.i("confmgr ", "compare task excute to notify member change");
                        compareMemberChange(currentData);
                    }
                }
            }
        };
        mTimer.scheduleAtFixedRate(compareTask, 0, 1200);
    }
    private void stopCompareTask(){
        if(compareTask!=null){
            compareTask.cancel();
        }
        compareTask = null;
        if(mTimer!=null){
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * Resets only per-conference state. Screen, profile, selfAccountUserName and the video dummy
     * flag are kept across conferences.
     */
    public void clear(){
        stopCompareTask();
        this.currentData = null;
        this.lastData = null;
        this.memberChangeListener = null;
        conferenceAccessCode = -1;
        boardUrl = null;
        isBoardActive = false;
        isBoardCreator = false;
        isDesktopShare = false;
        inConferenceActivity = false;
    }
}
