package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.linphone.conference.ConferenceManager;
import org.linphone.conference.VideoMeetRequester;
import org.linphone.conference.data.ConferenceData;
import org.linphone.conference.data.Participant;
import org.linphone.conference.data.Screen;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.innotrik.PstnDialerDialog;
import org.linphone.innotrik.PstnIncomingDialog;

/**
 * The direct call screen: CallVideoFragment's video windows, the member list, and the line (PSTN) call it can hold
 * (keypad dialog, incoming-line dialog, and a small float window with the line number and its timer).
 */
public class CallActivity extends Activity {
    private static CallActivity instance;
    /** The line call's number and the digits keyed during it, shown again when the keypad reopens. */
    public String number;
    public String holdNumber;
    private CallVideoFragment videoCallFragment;
    private VideoMemberAdapter memberAdapter;
    private ListView memberList;
    private TextView callStatus, floatNumber;
    private View floatWindow;
    private Chronometer chronometer;
    private PstnDialerDialog dialerDialog;
    /** One worker, so the screen and mute requests reach the server in order. */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    private VideoMeetRequester videoRequester = new VideoMeetRequester();
    private Handler handler = new Handler();
    private LinphoneCoreListenerBase mListener;

    public static CallActivity instance() {
        return instance;
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_call);
        callStatus = findViewById(R.id.call_status);
        memberList = findViewById(R.id.listview);
        memberAdapter = new VideoMemberAdapter(this);
        memberList.setAdapter(memberAdapter);
        floatWindow = findViewById(R.id.float_window);
        floatNumber = findViewById(R.id.float_number);
        chronometer = findViewById(R.id.chronometer);
        // The keypad's timer shows the line call's duration, which it hands to the history on hang-up.
        chronometer.setOnChronometerTickListener(c -> {
            if (dialerDialog != null && dialerDialog.mCallTimer != null) {
                dialerDialog.mCallTimer.setText(c.getText());
            }
        });
        floatWindow.setOnClickListener(v -> showDialer());
        findViewById(R.id.pstn_keypad).setOnClickListener(v -> showDialer());
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.fragment_video_container, new CallVideoFragment()).commit();
        }
        mListener = new LinphoneCoreListenerBase() {
            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
                if ((state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) && lc.getCallsNb() == 0) {
                    finish();
                }
            }
        };
        LinphoneManager.getLc().addListener(mListener);
    }

    @Override
    protected void onDestroy() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.removeListener(mListener);
        }
        chronometer.stop();
        service.shutdown();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public void bindVideoFragment(CallVideoFragment fragment) {
        videoCallFragment = fragment;
    }

    private void showDialer() {
        dialerDialog = new PstnDialerDialog();
        dialerDialog.show(getFragmentManager(), "pstn_dialer");
        floatWindow.setVisibility(View.GONE);
    }

    /** The keypad shrinks to a small window showing the line call, which opens the keypad again. */
    public void createFloatWindow(String number, String holdNumber) {
        this.number = number;
        this.holdNumber = holdNumber;
        floatNumber.setText(number);
        floatWindow.setVisibility(View.VISIBLE);
        dialerDialog = null;
    }

    /** A line call accepted from the incoming dialog: its timer starts and the keypad shows it. */
    public void pstnCall(Intent intent) {
        number = intent.getStringExtra("phoneNumber");
        holdNumber = null;
        startChronometer();
        showDialer();
    }

    public void handupPstn() {
        number = null;
        holdNumber = null;
        chronometer.stop();
        floatWindow.setVisibility(View.GONE);
        dialerDialog = null;
    }

    public void showPstnHintDialog() {
        new PstnIncomingDialog().show(getFragmentManager(), "pstn_incoming");
    }

    public void startChronometer() {
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    /** Long press on the big video: shows or hides the call's state and peer. */
    public void toggleCallStatus() {
        if (callStatus.getVisibility() == View.VISIBLE) {
            callStatus.setVisibility(View.INVISIBLE);
            return;
        }
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        callStatus.setText(call == null ? "" : call.getState() + " " + call.getRemoteContact());
        callStatus.setVisibility(View.VISIBLE);
    }

    /** A tap on the video closes the call state first, else shows or hides the member list. */
    public void autoHideButton() {
        if (callStatus.getVisibility() == View.VISIBLE) {
            callStatus.setVisibility(View.INVISIBLE);
        } else {
            memberList.setVisibility(memberList.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /** The screen changed: the member list shows the members in the conference. */
    public void updateUserName() {
        List<Participant> data = new ArrayList<>();
        ConferenceData conferenceData = ConferenceManager.ins().getConferenceData();
        if (conferenceData != null && conferenceData.participants != null) {
            for (Participant p : conferenceData.participants) {
                if (Participant.isInConference(p)) {
                    data.add(p);
                }
            }
        }
        memberAdapter.setData(data);
    }

    private List<String> media() {
        Screen screen = ConferenceManager.ins().getScreen();
        return screen == null || screen.getMedia() == null ? null : new ArrayList<>(screen.getMedia());
    }

    private void changeScreen(List<String> media) {
        String token = ConferenceManager.ins().getToken();
        service.submit(() -> {
            try {
                videoRequester.changeScreen(media, token);
            } catch (IOException e) {
                handler.post(() -> Toast.makeText(this, R.string.fail_op, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /** A small window goes to the big one: they trade places. */
    public void swapScreen(int index) {
        List<String> media = media();
        if (media == null || index <= 0 || index >= media.size()) {
            return;
        }
        Collections.swap(media, 0, index);
        changeScreen(media);
    }

    public void swapSelfLargeScreen() {
        List<String> media = media();
        String selfId = videoRequester.findParticipantId();
        if (media == null || media.isEmpty() || media.get(0).equals(selfId)) {
            return;
        }
        media.remove(selfId);
        media.add(0, selfId);
        changeScreen(media);
    }

    /** A member picked in the list goes to the big window. */
    public void select(Participant participant) {
        List<String> media = media();
        String id = participant.getUser().getId();
        if (media == null || (!media.isEmpty() && media.get(0).equals(id))) {
            return;
        }
        media.remove(id);
        media.add(0, id);
        changeScreen(media);
    }

    public void mute(String userId, boolean mute) {
        String token = ConferenceManager.ins().getToken();
        service.submit(() -> {
            try {
                // The requester takes the microphone state, the inverse of mute.
                videoRequester.mute(token, userId, !mute);
            } catch (IOException e) {
                Log.e("confdbg ", " call activity mute failed " + e);
                handler.post(() -> Toast.makeText(this, R.string.fail_mute, Toast.LENGTH_SHORT).show());
            }
        });
    }
}
