/*
 * Runs the home screen for creating or joining a video meeting. The create and join buttons first
 * pass an internal-server check and a camera-permission check. Server requests then run one at a
 * time on a single-thread executor, and each reports back as a message code to a handler that
 * shows toasts or dialogs. A create or join also starts a six-second timer that shows a failure
 * toast unless an incoming invite cancels it first. After the view is built, and when the network
 * returns, the screen asks whether this account is still in a conference and exits it; a flag in
 * AppConfig limits this to one attempt.
 */
package com.priralio.code.ui.start;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priralio.code.base.AppConfig;
import com.priralio.code.base.net.detectnetwork.DetectManager;
import com.priralio.code.base.net.detectnetwork.DetectResult;
import com.priralio.code.base.net.detectnetwork.ServerConfig;
import com.priralio.code.permission.PermissionsUtils;
import com.priralio.code.ui.custome.StatusView;
import com.priralio.code.ui.pop.AlertPopWindow;
import com.priralio.code.ui.setting.SettingsActivity;
import com.priralio.code.util.ConferenceHelper;
import com.priralio.code.util.PxDpUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.linphone.R;
import org.linphone.conference.ConferenceManager;
import org.linphone.conference.ConnectListener;
import org.linphone.conference.AlroNorApplication;
import org.linphone.conference.NetworkSubscriber;
import org.linphone.conference.ServerException;
import org.linphone.conference.VideoMeetRequester;
import org.linphone.conference.data.ConferenceData;
import org.linphone.conference.data.Profile;
import org.linphone.core.LinphoneCall;
import org.linphone.innotrik.JoinMeetingActivity;
import org.linphone.mediastream.Log;

public class TelMainFragment extends Fragment implements View.OnClickListener, ConferenceManager.InviteCallback,
        NetworkSubscriber.NetAvaliableCallback {
    private static final String TAG = "TelMainFragment";
    /**
     * Message codes for the handler. NOT_EXIST has the same value, 404, as the server error it is
     * compared with, so one constant serves both uses; 409 is only compared against
     * ServerException.getCode().
     */
    private static final int CREATE_SUCCESS = 2;
    private static final int CREATE_FAIL = 3;
    private static final int JOIN_EXIST_CONFERENCE = 5;
    private static final int JOIN_FAIL = 4;
    private static final int OP_FAIL = 6;
    private static final int IN_CONFERENCE = 7;
    private static final int HIDE_PROGRESS = 8;
    private static final int NOT_EXIST = 404;
    private static final int CODE_CFONFERENCE_EXIST = 409;
    /**
     * Action codes go to showAlert, are stored in the pop window and come back through its
     * listeners to confirmAction.
     */
    private static final int ACTION_CREATE = 20;
    private static final int ACTION_JOIN = 21;
    private static final int ACTION_EXCHANGE_MCU_CONFIG = 22;
    private static final int ACTION_MUST_MCU_CONFIG = 23;

    /**
     * With a single thread, create, query, close and exit requests run in submission order and
     * never overlap.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    private TextView mUsername;
    private ProgressDialog progress;
    private StatusView statusView;
    /**
     * Filled in by QueryInConferenceRunnable and read later by joinLastConference and
     * exitConference; it stays null until that query returns a conference.
     */
    private String exitConferenceId;
    /**
     * The handler uses the looper of the thread that constructs the fragment. Worker runnables
     * post results here, so the view and dialog work happens on that thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A request still running when the view went away must not toast or open a dialog.
            if (getActivity() == null) {
                return true;
            }
            // The create ended without an invite, so its invite timeout must not fire as well.
            if ((msg.what == CREATE_FAIL || msg.what == JOIN_EXIST_CONFERENCE) && inviteTimeoutRunnable != null) {
                handler.removeCallbacks(inviteTimeoutRunnable);
                inviteTimeoutRunnable = null;
            }
            if (msg.what == CREATE_FAIL) {
                failProgress(R.string.create_meeting_fail);
            } else if (msg.what == JOIN_EXIST_CONFERENCE) {
                showJoinConferenceDialog();
            } else if (msg.what == JOIN_FAIL) {
                failProgress(R.string.join_meeting_fail);
            } else if (msg.what == NOT_EXIST) {
                failProgress(R.string.conference_not_exist);
            } else if (msg.what == OP_FAIL) {
                failProgress(R.string.fail_op);
            } else if (msg.what == IN_CONFERENCE) {
                showInConferenceDialog();
            }else if (msg.what == HIDE_PROGRESS) {
                hideProgress();
            }
            return true;
        }
    });
    private NetworkSubscriber networkSubscriber;
    private View networkHint;
    private InviteTimeOutRunnable inviteTimeoutRunnable;
    private AlertPopWindow alertPopWindow;
    private RelativeLayout createBtn;
    private RelativeLayout joinBtn;
    /**
     * Set to true in onStop, and nothing in this class sets it back. After the first stop, both
     * the delayed query and the network-return query are skipped.
     */
    private boolean hasStoped;
    private VideoMeetRequester videoRequester;

    private ConnectListener connectListener = new ConnectListener() {
        @Override
        public void onProfileUpdate() {
            // Posting to the handler moves the label refresh onto the handler's thread, whatever
            // thread delivered the callback.
            handler.post(() -> TelMainFragment.this.getProfile());
        }

        @Override
        public void onServerRestarted() {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_tel_main, container,false);

        createBtn = (RelativeLayout)view.findViewById(R.id.create_meet);
        createBtn.setOnClickListener(this);

        joinBtn = (RelativeLayout)view.findViewById(R.id.join_meet);
        joinBtn.setOnClickListener(this);

        mUsername = (TextView)view.findViewById(R.id.user_uuid);
        statusView = view.findViewById(R.id.status_home);
        ImageButton settings = (ImageButton) view.findViewById(R.id.settings);
        settings.setOnClickListener(this);
        // The settings button is wired but hidden, so its case in onClick runs only if something
        // makes the button visible.
        settings.setVisibility(View.GONE);

        videoRequester = new VideoMeetRequester();

        networkHint = view.findViewById(R.id.network_hint);
        View networkHint2 = view.findViewById(R.id.network_hint2);
        networkHint.setOnClickListener(this);
        // The subscriber toggles the two hint views as connectivity changes and calls
        // onNetAvaliable when the network becomes usable.
        networkSubscriber = new NetworkSubscriber(getActivity(), networkHint, networkHint2);
        networkSubscriber.subscribeNetworkEvent();
        networkSubscriber.setNetAvaliableCallback(this);

        // Both registrations are undone in onDestroyView; the invite callback is keyed by TAG, so
        // the same TAG must be used there.
        ConferenceManager.ins().addConnectListener(connectListener);
        ConferenceManager.ins().registInviteCallback(TAG, this);

        //3s后查询
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TelMainFragment.this.queryExitConference();
            }
        }, 3000);
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DetectResult detectResult) {
        if (detectResult != null) {
            ConferenceHelper.showStatusView(statusView);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if a subscriber is registered twice, so this call must stay paired with
        // the unregister in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        hasStoped = true;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the name label and status view each time the screen returns to the foreground.
        getProfile();
        ConferenceHelper.showStatusView(statusView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_meet:
                // A true result means an alert was shown instead; confirming it calls
                // createMeeting through confirmAction.
                if(interceptByMcuConfig(ACTION_CREATE)) break;
                createMeeting();
                break;
            case R.id.join_meet:
                if(interceptByMcuConfig(ACTION_JOIN)) break;
                goToJoinMeetingActivity();
                break;
            case R.id.settings:
                SettingsActivity.start(getActivity());
                break;
        }
    }

    @Override
    public void onNetAvaliable() {
        // Stops the network-return query from running for a screen that has already gone to the
        // background.
        if (hasStoped) {
            Log.i("hute ", "main page has stoped, don't need to query current device in conference");
            return;
        }
        queryExitConference();
    }

    /**
     * Returns true only when an alert was shown. It returns false if cloud mode is forced, if the
     * user chose not to be warned again, or if DetectManager reports the device is inside the
     * internal network. Otherwise it shows an alert: for forced internal mode the alert offers a
     * config change, and for any other case it asks the user to confirm the original action.
     */
    private boolean interceptByMcuConfig(int action){
        if(ServerConfig.isMustCloudMode(getActivity())){
            Log.i("hute ", "current mode is must CLOUD, no tips");
            return false;
        }

        if(ServerConfig.ALERT_NOT_ANY_MORE == ServerConfig.getWithoutMcuAlretConfig(getActivity())){
            Log.i("hute ", "current alert mode is ALERT_NOT_ANY_MORE");
            return false;
        }

        if(!DetectManager.getInstance().isInMCU()){
            if(ServerConfig.isMustMcuMode(getActivity())){
                Log.i("hute ", "current mode is must MCU, so intercept");
                // This alert carries ACTION_EXCHANGE_MCU_CONFIG, so confirming only switches the
                // config and does not rerun the create or join.
                showAlert(ACTION_EXCHANGE_MCU_CONFIG,"当前设置为会议必须进行在内网服务器，是否切换为默认探测模式");
                return true;
            }else{
                Log.i("hute ", "current detect result is empty, so show alert");
                showAlert(action,"当前设备不在内网环境，会议通过云服务器召开，请确认是否继续当前操作");
                return true;
            }
        }

        return false;
    }

    /**
     * The progress dialog is shown before the request is submitted so the user cannot tap twice.
     * The timer is started last, so its six seconds count from submission.
     */
    private void createMeeting() {
        if(!hasCameraPermission()){
            return;
        }
        String name = ConferenceManager.ins().getName();

        if (TextUtils.isEmpty(name)) {
            // A blank profile name falls back to the no_name string, which is sent as the meeting
            // subject.
            name = getString(R.string.no_name);
        }
        String token = ConferenceManager.ins().getToken();
        showProgress();
        service.submit(new CreateRunnable(name, token));
        startInviteTimeoutTimer(CREATE_FAIL);
    }

    /**
     * Runs on the handler after the timer delay. The stored code chooses between the create and
     * join failure toasts, and any other code does nothing.
     */
    class InviteTimeOutRunnable implements Runnable {

        private int operationCode;
        public InviteTimeOutRunnable(int operationCode){
            this.operationCode = operationCode;
        }

        @Override
        public void run() {
            if(operationCode == CREATE_FAIL){
                failProgress(R.string.create_meeting_fail);
            }else if(operationCode == JOIN_FAIL){
                failProgress(R.string.join_meeting_fail);
            }
        }

    }

    private void goToJoinMeetingActivity(){
        if(!hasCameraPermission()){
            return;
        }
        // Opens a separate screen for entering the meeting to join; no request is made here.
        getActivity().startActivity(new Intent(getActivity(), JoinMeetingActivity.class));
    }

    /**
     * Returns the permission state from before the request. When permission is missing, the caller
     * stops even if the user then grants it, and the user has to tap again.
     */
    private boolean hasCameraPermission(){
        boolean hasCameraPersmission = PermissionsUtils.hasPermission(getActivity() , Manifest.permission.CAMERA);
        if(!hasCameraPersmission){
            Log.e("hute ","app without camera permission, request again!!");
            PermissionsUtils.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1000001);
        }
        return hasCameraPersmission;
    }

    /**
     * Maps outcomes to handler codes. A server 404 becomes NOT_EXIST, any other server error or IO
     * failure becomes JOIN_FAIL, and a null result or missing conference becomes NOT_EXIST.
     * Otherwise it sends the join request on this worker thread.
     */
    private class QueryConferenceRunnable implements Runnable {

        @Override
        public void run() {
            String account = ConferenceManager.ins().getToken();
            ConferenceData data;
            try {
                data = videoRequester.queryConference(account, false);
            } catch (ServerException e) {
                Log.e("hute ", AlroNorApplication.errInfo(e));
                if (e.getCode() == NOT_EXIST) {
                    handler.sendEmptyMessage(NOT_EXIST);
                } else {
                    handler.sendEmptyMessage(JOIN_FAIL);
                }
                return;
            } catch (IOException e) {
                Log.e("hute ", AlroNorApplication.errInfo(e));
                handler.sendEmptyMessage(JOIN_FAIL);
                return;
            }

            if (data == null || data.getConference() == null) {
                handler.sendEmptyMessage(NOT_EXIST);
                return;
            }
            String conferenceId = data.getConference().getId();

            sendJoinRequest(conferenceId, account);
        }
    }

    /**
     * Example: if the server answers 409, JOIN_EXIST_CONFERENCE is queued before HIDE_PROGRESS.
     * The handler therefore cancels the timer and opens the join-or-delete dialog, then removes
     * the progress dialog.
     */
    private class CreateRunnable implements Runnable {
        String subject;
        String token;

        public CreateRunnable(String subject, String token) {
            this.subject = subject;
            this.token = token;
        }

        @Override
        public void run() {
            try {
                videoRequester.createMeet(subject, token);
                handler.sendEmptyMessage(HIDE_PROGRESS);
            } catch (ServerException e) {
                Log.e("hute ", AlroNorApplication.errInfo(e));
                if (e.getCode() == CODE_CFONFERENCE_EXIST ) {
                    handler.sendEmptyMessage(JOIN_EXIST_CONFERENCE);
                    handler.sendEmptyMessage(HIDE_PROGRESS);
                } else {
                    handler.sendEmptyMessage(CREATE_FAIL);
                }
                return;
            } catch (IOException e) {
                Log.e("hute ", AlroNorApplication.errInfo(e));
                handler.sendEmptyMessage(CREATE_FAIL);
            }
        }
    }

    /**
     * Looks up the account's conference and hangs it up. Success only hides the progress dialog,
     * and a missing conference becomes NOT_EXIST.
     */
    private class CloseConferenceRunnable implements Runnable {

        @Override
        public void run() {
            String token = ConferenceManager.ins().getToken();
            ConferenceData data = null;

            try {
                data = videoRequester.queryConference(token, false);
                if (data == null || data.getConference() == null) {
                    handler.sendEmptyMessage(NOT_EXIST);
                    return;
                }
                videoRequester.hangUpConference(data.getConference().getId(), token);
            } catch (IOException e) {
                Log.e("hute close conference failed, ", AlroNorApplication.errInfo(e));
                handler.sendEmptyMessage(OP_FAIL);
                return;
            }
            handler.sendEmptyMessage(HIDE_PROGRESS);
        }
    }

    /**
     * Passes true to queryConference, unlike the join path, then exits the found conference using
     * AppConfig.sipNum. Failures are only logged and send no message, so nothing appears on
     * screen.
     */
    private class QueryInConferenceRunnable implements Runnable {

        @Override
        public void run() {
            String account = ConferenceManager.ins().getToken();
            ConferenceData data;
            try {
                Log.i("queryExitConference ", "query current device in conference send in TelFragment");
                data = videoRequester.queryConference(account, true);
                exitConferenceId = data.getConference().getId();
                videoRequester.exitConference(exitConferenceId, AppConfig.sipNum, account);
            } catch (ServerException e) {
                Log.e("hute ", AlroNorApplication.errInfo(e));
            } catch (IOException e) {
                Log.e("hute ", AlroNorApplication.errInfo(e));
            }
        }
    }

    /**
     * Reached from the existing-conference dialog. It follows the same progress, submit and timer
     * order as createMeeting, but with the join failure code.
     */
    private void accessConference() {
        showProgress();
        service.submit(new QueryConferenceRunnable());
        startInviteTimeoutTimer(JOIN_FAIL);
    }
    private void deleteConference(){
        showProgress();
        service.submit(new CloseConferenceRunnable());
    }

    /**
     * Each guard logs and returns. The flag is set before the task is submitted, so a later
     * network return cannot queue a second query even if the first one fails.
     */
    private void queryExitConference() {
        if (hasStoped) {
            Log.i("queryExitConference ", "main page has stoped, queryExitConference intercepted");
            return;
        }
        if(ConferenceManager.ins().isEmptyProfile()){
            Log.i("queryExitConference ", "profile not update, queryExitConference intercepted");
            return;
        }
        if(ConferenceManager.ins().isInConferenceActivity()){
            Log.i("queryExitConference ", "meeting in ConferenceActivity, queryExitConference intercepted");
            return;
        }
        if(AppConfig.verifyFirstLuanchInConference){
            Log.i("queryExitConference ", "queryExitConference already finish");
            return;
        }
        AppConfig.verifyFirstLuanchInConference = true;

        service.submit(new QueryInConferenceRunnable());
    }

    private void getProfile() {
        Profile profile = ConferenceManager.ins().getProfile();
        // The label is always made visible; a null profile, a null name or an empty name all show
        // no_name.
        if (profile != null && profile.getName() != null && !profile.getName().isEmpty()) {
            mUsername.setVisibility(View.VISIBLE);
            mUsername.setText(profile.getName());
        } else {
            mUsername.setVisibility(View.VISIBLE);
            mUsername.setText(R.string.no_name);
        }
    }

    private void showProgress() {
        // Dismisses any earlier dialog first, so the field never loses track of a dialog that is
        // still on screen.
        hideProgress();

        progress = ProgressDialog.show(getActivity(), null, null);
        ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.colorE));
        // An alpha of 200 out of 255 leaves the full-screen background slightly see-through.
        colorDrawable.setAlpha(200);

        progress.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progress.getWindow().setBackgroundDrawable(colorDrawable);
        progress.setContentView(R.layout.progress_dialog);
        progress.show();
    }

    private void failProgress(int msg) {
        hideProgress();
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    private void successProgress() {
        // Waits one second before hiding, after an invite has arrived.
        handler.postDelayed(() -> this.hideProgress(), 1000);
    }

    private void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * The negative button hangs up the conference that already exists, and the positive button
     * joins it through accessConference.
     */
    private void showJoinConferenceDialog() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.confirm_in_conference).setCancelable(true).setTitle(R.string.hint).setNegativeButton(R.string.delete_conference, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            deleteConference();
        }).setPositiveButton(R.string.accept, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            accessConference();
        }).create().show();
    }

    /**
     * Blocks on the network in whatever thread calls it. Success sends no message; the progress
     * dialog is closed by the invite callback or by the timer.
     */
    private void sendJoinRequest(String conferenceId, String account) {
        if (TextUtils.isEmpty(conferenceId)) {
            handler.sendEmptyMessage(NOT_EXIST);
            return;
        }
        try {
            videoRequester.JoinConference(conferenceId, account);
        } catch (IOException e) {
            Log.e("hute ", AlroNorApplication.errInfo(e));
            handler.sendEmptyMessage(JOIN_FAIL);
        }
    }
    /**
     * Unlike accessConference, this starts no invite timer and calls sendJoinRequest directly on
     * the dialog's click thread, using exitConferenceId.
     */
    private void joinLastConference() {
        showProgress();
        String token = ConferenceManager.ins().getToken();
        sendJoinRequest(exitConferenceId, token);
    }
    private void exitConference(){
        // Any exception, including one caused by a null id, is caught and logged, so the user gets
        // no feedback either way.
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String account = ConferenceManager.ins().getToken();
                    videoRequester.exitConference(exitConferenceId, AppConfig.sipNum, account);
                } catch (Exception e) {
                    Log.e("hute ", "exit conference failed, exception = " + e.toString());
                }
            }
        });
    }

    /**
     * Cancels any pending timer first, so at most one timeout is queued at a time. The newest
     * operation code decides which toast appears after 6000 ms.
     */
    private void startInviteTimeoutTimer(int operationCode){
        if(inviteTimeoutRunnable != null){
            handler.removeCallbacks(inviteTimeoutRunnable);
            inviteTimeoutRunnable = null;
        }
        inviteTimeoutRunnable = new InviteTimeOutRunnable(operationCode);
        handler.postDelayed(inviteTimeoutRunnable,6000);
    }
    /**
     * Shown only when the handler receives IN_CONFERENCE. One button exits the last found
     * conference and the other rejoins it.
     */
    private void showInConferenceDialog(){
        Log.e("hute"," current device has the metting in progress!!!");
        new AlertDialog.Builder(getActivity()).setMessage("您有正在进行的会议，是否继续会议").setCancelable(true).setTitle(R.string.hint).setNegativeButton("退出会议", (dialogInterface, i) -> {
            dialogInterface.dismiss();
            exitConference();
        }).setPositiveButton("继续会议", (dialogInterface, i) -> {
            dialogInterface.dismiss();
            joinLastConference();
        }).create().show();
    }
    private void showAlert(int actionType, String content){
        String negativeStr = null;
        // Only create and join get a third button. For other actions its label stays null.
        if(actionType == ACTION_CREATE || actionType == ACTION_JOIN){
            negativeStr = "确认并不再提示";
        }
        alertPopWindow = new AlertPopWindow.AlertBuilder(getActivity())
                .setContentViewId(R.layout.pop_alert)
                .setTitleText("温馨提示")
                .setTextContent(content)
                .setTextConfirm("确认")
                .setNegativeText(negativeStr)
                .setCancelText("取消")
                .setWidth(PxDpUtils.getScreenWidth(getActivity())*3/4)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setConfirmListener(new AlertPopWindow.ConfirmListener() {
                    @Override
                    public void confirm(int actionType, View view) {
                        alertPopWindow.dismiss();
                        confirmAction(actionType);
                    }
                })
                .setNegativelListener(new AlertPopWindow.NegativeClickListener() {
                    @Override
                    public void negativeClick(int actionType, View view) {
                        alertPopWindow.dismiss();
                        if(actionType == ACTION_CREATE || actionType == ACTION_JOIN){
                            // Saving ALERT_NOT_ANY_MORE makes interceptByMcuConfig return false at
                            // its second check from now on, and the action then continues.
                            ServerConfig.setWithoutMcuAlretConfig(getActivity(), ServerConfig.ALERT_NOT_ANY_MORE);
                            confirmAction(actionType);
                        }
                    }
                }).build();
        // The stored action type is what both listeners receive, which is how confirmAction knows
        // what to rerun.
        alertPopWindow.updateActionType(actionType);
        alertPopWindow.show(createBtn, Gravity.CENTER);
    }
    /**
     * Reruns create or join after the user accepts the alert. For a config change it switches to
     * the default mode without running any action.
     */
    private void confirmAction(int actionType){
        switch (actionType) {
            case ACTION_CREATE:
                createMeeting();
                break;
            case ACTION_JOIN:
                goToJoinMeetingActivity();
                break;
            case ACTION_EXCHANGE_MCU_CONFIG:
                ServerConfig.changeMcuConfig(getActivity(), ServerConfig.CONFIG_DEFAULT_MCU);
                break;
        }
    }

    @Override
    public void inviteArrived(LinphoneCall call) {
        if(inviteTimeoutRunnable != null){
            handler.removeCallbacks(inviteTimeoutRunnable);
            inviteTimeoutRunnable = null;
        }
        successProgress();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ConferenceManager.ins().removeConnectListener(connectListener);
        ConferenceManager.ins().unRegistInviteCallback(TAG);
        // Clears the pending three-second query, the invite timer and any queued result messages,
        // so none of them run after the view is gone.
        handler.removeCallbacksAndMessages(null);
        if(networkSubscriber !=null){
            networkSubscriber.unSubscribeNetworkEvent();
        }
        if(statusView!=null){
            statusView.release();
        }
        // Dismissing here keeps a progress dialog from outliving the fragment's view.
        hideProgress();
    }
}
