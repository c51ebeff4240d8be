package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.linphone.conference.data.Participant;
import org.linphone.innotrik.PstnIncomingDialog;

/**
 * The direct call screen hosting CallVideoFragment, with the line (PSTN) call it can hold. Only the members
 * its callers use; the screen itself (layout, buttons, member list) is written with the call-screen job.
 */
public class CallActivity extends Activity {
    private static CallActivity instance;
    /** The line call's number and the digits keyed during it, shown again when the keypad reopens. */
    public String number;
    public String holdNumber;
    private CallVideoFragment videoCallFragment;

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
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public void bindVideoFragment(CallVideoFragment fragment) {
        videoCallFragment = fragment;
    }

    public void createFloatWindow(String number, String holdNumber) {
        this.number = number;
        this.holdNumber = holdNumber;
    }

    public void pstnCall(Intent intent) {
        number = intent.getStringExtra("phoneNumber");
        holdNumber = null;
    }

    public void handupPstn() {
        number = null;
        holdNumber = null;
    }

    public void showPstnHintDialog() {
        new PstnIncomingDialog().show(getFragmentManager(), "pstn_incoming");
    }

    public void startChronometer() {
    }

    public void toggleCallStatus() {
    }

    public void autoHideButton() {
    }

    public void updateUserName() {
    }

    public void swapScreen(int index) {
    }

    public void swapSelfLargeScreen() {
    }

    public void select(Participant participant) {
    }

    public void mute(String userId, boolean mute) {
    }
}
