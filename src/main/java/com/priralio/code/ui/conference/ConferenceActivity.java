/*
 * Runs the full-screen in-call screen of a video conference on a remote-control device. The screen
 * hosts a VideoFragment for the video tiles and adds two side menus, a member list, a QR-code
 * panel, a media-statistics panel and a web whiteboard on top of it. Server requests for mute,
 * screen layout, whiteboard, exit, hang-up and QR fetch run off the main thread and report back
 * through the main-thread handler. Call-state changes come from a LinphoneCore listener that is
 * attached in onStart. Leaving sets hasCallEndRequest, sends the request and arms a 3-second
 * timeout that ends the SIP call and finishes the activity if the call has not already ended.
 */
package com.priralio.code.ui.conference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priralio.code.base.net.detectnetwork.DetectManager;
import com.priralio.code.base.net.detectnetwork.ServerConfig;
import com.priralio.code.event.CallEndEvent;
import com.priralio.code.event.WhiteBoardMessage;
import com.priralio.code.remotecontrol.IKeyActionListener;
import com.priralio.code.remotecontrol.KeyEventManager;
import com.priralio.code.remotecontrol.TVKeyCodePerform;
import com.priralio.code.ui.custome.LoadingView;
import com.priralio.code.ui.custome.StatusView;
import com.priralio.code.ui.custome.VoiceIndicator;
import com.priralio.code.ui.highlight.HLImageView;
import com.priralio.code.ui.pop.AlertPopWindow;
import com.priralio.code.ui.pop.ConferencePopMenu;
import com.priralio.code.ui.pop.HangUpPopWindow;
import com.priralio.code.util.ApkInstallUtils;
import com.priralio.code.util.ClickUtills;
import com.priralio.code.util.ConferenceHelper;
import com.priralio.code.util.PxDpUtils;
import com.priralio.code.util.StringUtils;
import com.priralio.code.util.ThreadPoolUtill;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;
import org.linphone.R;
import org.linphone.conference.AndroidUtil;
import org.linphone.conference.ConferenceManager;
import org.linphone.conference.ConnectListener;
import org.linphone.conference.AlroNorApplication;
import org.linphone.conference.QrCodeRequeter;
import org.linphone.conference.ServerException;
import org.linphone.conference.VideoMeetRequester;
import org.linphone.conference.data.ConferenceData;
import org.linphone.conference.data.Participant;
import org.linphone.conference.data.Screen;
import org.linphone.core.ErrorInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.Reason;
import org.linphone.dongle.utils.StrUtil;
import org.linphone.innotrik.ToastUtils;
import org.linphone.mediastream.Log;
import org.linphone.ui.ScreenUtil;

public class ConferenceActivity extends Activity implements MenuItemClickListener, VideoFragment.CommunicateWithActivity, ConferenceMemberAdapter.MemberOperationListener, IKeyActionListener, CountDownTimer.FinishCallback, SingleWhiteBoard.WhiteBoardActionCallback {

	public static final String TAG = "ConferenceActivity";

	/**
	 * Whiteboard outcome codes. The handler and ToggleWhiteBoardRunnable branch on 409, which is
	 * compared with ServerException.getCode(), and on -1, which covers every other failure.
	 */
	private static final int WHITE_BOARD_SUCCESS = 200;
	private static final int WHITE_BOARD_ALREADY_OPEN = 409;
	private static final int WHITE_BOARD_FAILED = -1;
	private static final int UPDATE_BITAMP = 1;
	private static final int MAKE_SPEACKER_TO_MAX = 1111;

	/**
	 * Menu action codes. SHOW and HIDE force a state in showLeftMenu/showRightMenu and DEFAULT
	 * toggles the current state. SHOW and HIDE also serve as handler message codes, so the same
	 * value can be queued with a delay.
	 */
	private static final int HIDE_TWO_SIDES_MENU = 1000;
	private static final int SHOW_TWO_SIDES_MENU = 1001;
	private static final int MENU_ACTION_DEFAULT = 1002;

	private final static int TOGGLE_CAMERA_SUCCESS = 1100;
	private final static int TOGGLE_CAMERA_FAILED = 1101;

	/**
	 * Single-thread executor, so the requests submitted to it run one at a time in submission
	 * order. For example, an exit request submitted while a QR fetch is running waits for that
	 * fetch. toggleCamera uses ThreadPoolUtill instead of this executor.
	 */
	private ExecutorService service = Executors.newSingleThreadExecutor();
	private QrCodeRequeter requeter;
	private Bitmap mBitmap;
	/**
	 * Token that the cached mBitmap was fetched for. QrCodeRunnable skips the network call while
	 * the current token still equals it.
	 */
	private String mToken;
	private VideoMeetRequester videoRequester;
	private ConferenceMemberAdapter mVideoMemberAdapter;
	private Handler mHandler = new Handler();
	private EarphoneReceiver earphoneReceiver;
	private HomeKeyReceiver homeKeyListener;
	private CallReceiver callReceiver;
	private static final String ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE";

	private LinphoneCoreListenerBase mListener;
	private VideoFragment videoCallFragment;

	private TextView textConferenceId;
	private TextView textConferenceTitle;
	private RelativeLayout muteAll;
	private ImageView muteAllIcon;

	private TextView textLossRate;
	private VoiceIndicator voiceIndicator;
	private StatusView statusView;
	private LoadingView netLoading;

	private AlertPopWindow alertPopWindow;

	private View mediaStateView;

	private ImageView imgQr;
	private Animation animaOpen;
	private Animation animaClose;
	private Animation animaCloseToLeft;
	private Animation animaOpenFromLeft;
	private Animation animaInFromTop;
	private Animation animaOutToTop;

	private View whiteBoardView;
	private SingleWhiteBoard singleWebView;

	private RelativeLayout leftMenuContainer;
	private RelativeLayout leftMemberContainer;
	private RelativeLayout topMenuContainer;
	private RelativeLayout rightMenuContainer;
	private FrameLayout contentContainer;

	private HLImageView imgToggleMicrophone;
	private HLImageView imgVolumeAdd;
	private HLImageView imgVolumeSub;
	private HLImageView imgExchange;
	private HLImageView imgSwitchCamera;
	private HLImageView imgToggleSpeacker;
	private HLImageView imgToggleCamera;
	private HLImageView imgSwitchLayoutMode;

	private HLImageView imgHangUp;
	private HLImageView imgLargeScreen;
	private HLImageView imgMember;
	private HLImageView imgQrMenu;
	private HLImageView imgMediaInfo;

	private AlertDialog hangupDialog;
	private Dialog alertDialog;
	public String number;

	private ConferencePopMenu menuWindow;
	private HangUpPopWindow hangupPopWindow;

	private boolean isOpenMicrophone = true;
	/**
	 * Tracks the speaker button icon. Only toggleSpeacker flips it; the earphone receiver and
	 * onStart switch the speaker through ConferenceHelper without touching this flag.
	 */
	private boolean isOpenSpeacker = true;

	/**
	 * Whether the whiteboard should be visible locally. The launch and finish confirm listeners
	 * set it before the request returns, and the WHITE_BOARD_FAILED branch flips it back.
	 */
	private boolean isBoardShow = false;
	/**
	 * URL last loaded into the whiteboard web view. It starts equal to the URL that
	 * initWhiteBoradView loads, and showWhiteBoard reloads only when the server's boardUrl differs
	 * from it.
	 */
	private String lastUrl = "https://vboard.example/confBoard/board/assist/:init";
	/**
	 * Stays true until the delayed check in handleInitBoardInfo runs, 5 seconds after onStart.
	 * While it is true, handleWhiteBoardMsg ignores whiteboard messages, so that delayed check
	 * decides the first visibility.
	 */
	private boolean isFirstIntoConference = true;

	/**
	 * Set as soon as this side starts leaving, in finshConf, exitConference or decline. A
	 * CallEndEvent calls finshConf only while this is still false, so an end that this side
	 * already requested is not answered a second time.
	 */
	private boolean hasCallEndRequest = false;

	private UpdateMediaStateTask updateMediaStateTask;

	/** 电视遥控点击事件的处理类 */
	private TVKeyCodePerform tvKeyCodePerform;

	/** 左侧菜单项 */
	private List<View> leftMenuBtnList;

	/** 右侧菜单顶 */
	private List<View> rightMenuBtnList;

	/** 当前焦点的在左侧菜单还是右侧菜单 */
	private int currentFocusMenu = 1;

	private ValueCallback<Uri[]> webviewBridge; //选择完文件，给web发送消息

	/**
	 * After a server restart the QR code is fetched again, because the token it encodes may have
	 * changed.
	 */
	private ConnectListener connectListener = new ConnectListener() {
		@Override
		public void onServerRestarted() {
			handler.post(new BackgroundRunnable(false));
		}

		@Override
		public void onProfileUpdate() {

		}
	};

	private OnClickListener dialogClickCallback = new OnClickListener() {

		@Override
		public void onClick(View v) {
			hangupDialog.dismiss();
			int id = v.getId();
			switch (id) {
				case R.id.text_cancel:
					break;
				case R.id.text_neutral:
					exitConference(ConferenceManager.ins().getSelf());
					break;
				case R.id.text_confirm:
					finshConf();
					break;
			}
		}
	};


	/**
	 * Main-thread handler for the results of background work. Every case returns true. onDestroy
	 * removes its pending callbacks and sets the field to null.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATE_BITAMP:
					imgQr.setImageBitmap(mBitmap);
					break;
				case WHITE_BOARD_FAILED:
					// isBoardShow was set before the request went out. If it is true, the failed
					// request was a creation ("创建"); otherwise it was an end ("结束"). The flag is
					// then reverted. Example: confirming a launch sets it to true, a failure shows
					// "创建白板失败" and sets it back to false.
					String text = isBoardShow ? "创建" : "结束";
					isBoardShow = !isBoardShow;
					ToastUtils.INSTANCE.showBottomToast(ConferenceActivity.this, text + "白板失败");
					break;
				case WHITE_BOARD_ALREADY_OPEN:
					ToastUtils.INSTANCE.showBottomToast(ConferenceActivity.this, "当前会议已有白板正在共享");
					break;
				case MAKE_SPEACKER_TO_MAX:
					ConferenceHelper.makeSpeackerToMaxVolume(ConferenceActivity.this);
					break;
				case SHOW_TWO_SIDES_MENU:
					showLeftMenu(SHOW_TWO_SIDES_MENU);
					showRightMenu(SHOW_TWO_SIDES_MENU);
					break;
				case HIDE_TWO_SIDES_MENU:
					showLeftMenu(HIDE_TWO_SIDES_MENU);
					showRightMenu(HIDE_TWO_SIDES_MENU);
					break;
				case TOGGLE_CAMERA_SUCCESS:
					handleCameraStatus(msg.arg1);
					break;
				case TOGGLE_CAMERA_FAILED:
					ToastUtils.INSTANCE.showBottomToast(ConferenceActivity.this, "操作失败");
					break;
			}
			return true;
		}
	});
	/**
	 * A single shared instance, so that callState and onDestroy can cancel the pending 3-second
	 * timeout by reference.
	 */
	private TerminateRunnable terminateTimeoutRunnable = new TerminateRunnable();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The cutout mode is set only on API 28 and above, the level at which the platform added
		// display-cutout handling.
		if (Build.VERSION.SDK_INT >= 28) {
			ScreenUtil.setCutoutMode(this, 2);
		}
		ScreenUtil.changeToFullScreen(this);
		setContentView(R.layout.activity_conference);
		// Registers for the main-thread WhiteBoardMessage and CallEndEvent handlers below.
		// onDestroy unregisters.
		EventBus.getDefault().register(this);

		registHomeKeyListener();
		registCallListener();
		registEarphoneListener();
		// initView must run before initTVKeyHandler uses the buttons it looks up, and before
		// initConferenceStatus reads the member-list views.
		initView();
		switchFragment();
		loadAnimation();
		// This only builds the LinphoneCore listener. onStart attaches it through addCallListener,
		// so it must exist before onStart runs.
		initCallListener();
	}


	private void initView() {
		contentContainer = (FrameLayout) findViewById(R.id.conference_container);
		mediaStateView = findViewById(R.id.media_info);
		imgQr = findViewById(R.id.qr_code_img);
		voiceIndicator = (VoiceIndicator) findViewById(R.id.voiceIndicator);
		statusView = (StatusView) findViewById(R.id.status_conf);
		netLoading = (LoadingView) findViewById(R.id.net_loading);
		textConferenceId = (TextView) findViewById(R.id.text_conference_id);


		leftMemberContainer = (RelativeLayout) findViewById(R.id.left_member_container);
		leftMenuContainer = (RelativeLayout) findViewById(R.id.left_menu_container);
		rightMenuContainer = (RelativeLayout) findViewById(R.id.right_menu_container);

		imgToggleMicrophone = (HLImageView) findViewById(R.id.img_toggle_microphone);
		imgVolumeAdd = (HLImageView) findViewById(R.id.img_volume_add);
		imgVolumeSub = (HLImageView) findViewById(R.id.img_volume_sub);
		imgExchange = (HLImageView) findViewById(R.id.img_exchange);
		imgSwitchCamera = (HLImageView) findViewById(R.id.img_switch_camera);
		imgToggleSpeacker = (HLImageView) findViewById(R.id.img_toggle_speaker);

		imgSwitchLayoutMode = (HLImageView) findViewById(R.id.img_switch_layout_mode);
		imgToggleCamera = (HLImageView) findViewById(R.id.img_toggle_camera);

		// Every menu button goes to onItemClick, which chooses the action by view id.
		imgToggleMicrophone.setOnClickListener(this::onItemClick);
		imgVolumeAdd.setOnClickListener(this::onItemClick);
		imgVolumeSub.setOnClickListener(this::onItemClick);
		imgExchange.setOnClickListener(this::onItemClick);
		imgSwitchCamera.setOnClickListener(this::onItemClick);
		imgToggleSpeacker.setOnClickListener(this::onItemClick);

		imgSwitchLayoutMode.setOnClickListener(this::onItemClick);
		imgToggleCamera.setOnClickListener(this::onItemClick);

		imgHangUp = (HLImageView) findViewById(R.id.img_hang_up);
		imgLargeScreen = (HLImageView) findViewById(R.id.img_large_screen);
		imgMember = (HLImageView) findViewById(R.id.img_member);
		imgQrMenu = (HLImageView)findViewById(R.id.img_qr_code);
		imgMediaInfo = (HLImageView) findViewById(R.id.img_media_info);

		imgHangUp.setOnClickListener(this::onItemClick);
		imgLargeScreen.setOnClickListener(this::onItemClick);
		imgMember.setOnClickListener(this::onItemClick);
		imgQrMenu.setOnClickListener(this::onItemClick);
		imgMediaInfo.setOnClickListener(this::onItemClick);

		// Must follow the findViewById calls above, because it stores these button references in
		// the focus lists.
		initTVKeyHandler();

		requeter = new QrCodeRequeter(this);
		videoRequester = new VideoMeetRequester();

		initConferenceStatus();
		// The first QR fetch is delayed by 1 second. Later fetches are triggered by token
		// refreshes (registerToken) and server restarts (connectListener).
		handler.postDelayed(new BackgroundRunnable(false), 1000);
		ConferenceManager.ins().addConnectListener(connectListener);

		// Each token refresh refetches the QR code so that it matches the new token. onDestroy
		// clears this callback by registering null.
		ConferenceManager.ins().registerToken(() -> handler.post(new BackgroundRunnable(false)));
		ConferenceManager.ins().startCompareTask();

		updateMediaStateTask = UpdateMediaStateTask.getInstance(this);
		// Media statistics are bound to the call that is current when the screen is created.
		updateMediaStateTask.initCallStatsRefresher(LinphoneManager.getLc().getCurrentCall(), mediaStateView);
		CountDownTimer.getInstance().start(this);
        // When the countdown finishes, finshConference runs, which ends or leaves the conference
        // just as the hang-up button does.
        CountDownTimer.getInstance().setFinishCallback(this);
	}

	private void registHomeKeyListener() {
		homeKeyListener = new HomeKeyReceiver();
		// ACTION_CLOSE_SYSTEM_DIALOGS carries a "reason" extra, which HomeKeyReceiver uses to tell
		// the home key from the recent-apps key.
		IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(homeKeyListener, filter);
	}

	private void registCallListener() {
		callReceiver = new CallReceiver();
		// Outgoing phone calls and phone state changes; CallReceiver leaves the conference when a
		// phone call starts or goes off-hook.
		IntentFilter outCallFilter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
		outCallFilter.addAction(ACTION_PHONE_STATE);
		registerReceiver(callReceiver, outCallFilter);
	}

	private void registEarphoneListener() {
		earphoneReceiver = new EarphoneReceiver();
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// Covers both wired headsets and Bluetooth A2DP audio, so speaker routing follows either
		// kind of headset.
		intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		registerReceiver(earphoneReceiver, intentFilter);
	}

	/**
	 * Fills the two focus lists in D-pad order, so up and down move through them in this sequence.
	 * TVKeyCodePerform starts on the right list, which matches the initial currentFocusMenu value
	 * of 1.
	 */
	private void initTVKeyHandler() {
		if (leftMenuBtnList == null) {
			leftMenuBtnList = new ArrayList<>();
			rightMenuBtnList = new ArrayList<>();
		}

		leftMenuBtnList.add(imgToggleMicrophone);
		leftMenuBtnList.add(imgSwitchLayoutMode);
		leftMenuBtnList.add(imgVolumeAdd);
		leftMenuBtnList.add(imgVolumeSub);
		leftMenuBtnList.add(imgSwitchCamera);
		leftMenuBtnList.add(imgExchange);
		leftMenuBtnList.add(imgToggleSpeacker);
		leftMenuBtnList.add(imgToggleCamera);

		rightMenuBtnList.add(imgHangUp);
		rightMenuBtnList.add(imgLargeScreen);
		rightMenuBtnList.add(imgMember);
		rightMenuBtnList.add(imgMediaInfo);
		rightMenuBtnList.add(imgQrMenu);

		tvKeyCodePerform = new TVKeyCodePerform(rightMenuBtnList, null);
	}

	/**
	 * Builds the whiteboard from the SingleWhiteBoard singleton once, puts its container into
	 * contentContainer, preloads the initial URL and keeps it hidden until showWhiteBoard is
	 * called.
	 */
	private void initWhiteBoradView() {
		if (singleWebView == null) {
			singleWebView = SingleWhiteBoard.getInstance();
			singleWebView.loadBoardLayout(this);
			singleWebView.setWhiteBoardActionCallback(this);

			whiteBoardView = singleWebView.getBoardContainer();
		}
		contentContainer.addView(whiteBoardView);
		singleWebView.loadUrl("https://vboard.example/confBoard/board/assist/:init");
		hideWhiteBoard();
	}

	private void switchFragment() {
		videoCallFragment = new VideoFragment();
		videoCallFragment.setCommunicateCallback(this);
		videoCallFragment.setArguments(getIntent().getExtras());
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// commitAllowingStateLoss does not throw if the activity state has already been saved.
		transaction.replace(R.id.fragment_video_container, videoCallFragment)
				.commitAllowingStateLoss();
	}

	private void loadAnimation() {
		animaOpen = AnimationUtils.loadAnimation(this,
				R.anim.in_from_right);
		animaClose = AnimationUtils.loadAnimation(this,
				R.anim.out_to_right);
		animaOpenFromLeft = AnimationUtils.loadAnimation(this, R.anim.open_from_left_to_right);
		animaCloseToLeft = AnimationUtils.loadAnimation(this, R.anim.out_to_left);

		animaInFromTop = AnimationUtils.loadAnimation(this, R.anim.in_from_top);
		animaOutToTop = AnimationUtils.loadAnimation(this, R.anim.out_to_top);
	}

	private void initCallListener() {
		mListener = new LinphoneCoreListenerBase() {
			@Override
			public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
				Log.i(TAG, "callState $$$$$$$" + cstate.toString());
				// With no calls left, the call has already ended, so the pending 3-second
				// terminate timeout is cancelled.
				if (LinphoneManager.getLc().getCallsNb() == 0) {
					Log.i(TAG, "no call exist, remove terminate timeout callback");
					handler.removeCallbacks(terminateTimeoutRunnable);
				}
				if (cstate == LinphoneCall.State.Error) {
					Intent intent = new Intent();
					// The error text passed back to the caller is chosen as follows. ServerTimeout
					// or IOError gives server_timeout. Otherwise, a message containing "timeout"
					// in any case gives client_timeout. Any other error leaves -1. The result code
					// is always 1.
					int resId = -1;
					ErrorInfo info = call.getErrorInfo();
					Reason r = getReason(info);
					String errInfo = info != null ? info.getPhrase() : null;
					Log.w("confdbg ", "error reason " + r + "/error info " + errInfo, "/message " + message);
					if (r != null && (r == Reason.ServerTimeout || r == Reason.IOError)) {
						resId = R.string.server_timeout;
					} else if (message != null && message.toLowerCase().contains("timeout")) {
						resId = R.string.client_timeout;
					}
					intent.putExtra("resId", resId);
					setResult(1, intent);
					decline();
				} else if (cstate == LinphoneCall.State.CallEnd) {
					decline();
				} else if (cstate == LinphoneCall.State.StreamsRunning) {
					if (message != null) {
						// StreamsRunning can carry a status message. "camera error" shows the
						// camera dialog after 1 second. "remote media lost" shows the media-lost
						// dialog and re-invites the call. "remote media resume" closes that
						// dialog.
						if (message.equals("camera error")) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									AndroidUtil.showCameraAlertDialog(ConferenceActivity.this, true);
								}
							}, 1000);
						} else if (message.equalsIgnoreCase("remote media lost")) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showAlertMediaLostDialog();
								}
							});
							ConferenceManager.ins().reinviteCall(true);
						} else if (message.equalsIgnoreCase("remote media resume")) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									hideAlertMediaLostDialog();
								}
							});
						}
					}
				}
			}
		};
	}

	private void addCallListener() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		// Does nothing if the Linphone manager is already destroyed or the listener has not been
		// built.
		if (lc == null) {
			Log.e("confdbg", "LinphoneCore not initialize");
			return;
		}

		if (mListener == null) {
			Log.e("confdbg", "LinphoneCoreListenerBase not initialize");
			return;
		}
		Log.e("confdbg ", "add conference call Listener");
		lc.addListener(mListener);
	}

	private void removeCallListener() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null) {
			Log.e("confdbg", "LinphoneCore not initialize");
			return;
		}

		if (mListener == null) {
			Log.e("confdbg", "LinphoneCoreListenerBase not initialize");
			return;
		}
		Log.e("confdbg ", "remove conference call Listener");
		lc.removeListener(mListener);
		// The listener is set to null after removal, so a second call (for example decline and
		// then onDestroy) returns at the null check.
		mListener = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		addCallListener();
		// The microphone is turned on. The speaker is turned on only when ConferenceHelper finds
		// no other audio output device.
		ConferenceHelper.toggleMicrophone(true);
		boolean flag = ConferenceHelper.hasOutputAudioDevices(this);
		Log.i("confdbg ", "phone has audio output device " + flag);
		ConferenceHelper.toggleSpeaker(!flag);
		// Key events are routed to this activity's handleAction only between onStart and onStop.
		KeyEventManager.getInstance().regist(TAG, this);
		handleInitBoardInfo();
		// The side menus hide automatically after 10 seconds and the speaker volume is raised to
		// maximum after 2 seconds. The whiteboard check above fires after 5 seconds.
		handler.sendEmptyMessageDelayed(HIDE_TWO_SIDES_MENU, 10000);
		handler.sendEmptyMessageDelayed(MAKE_SPEACKER_TO_MAX, 2000);
		// The DetectManager heartbeat is paused while the screen is in the foreground and
		// restarted in onStop.
		DetectManager.getInstance().pauseHeartTask();
	}

	@Override
	protected void onStop() {
		super.onStop();
		KeyEventManager.getInstance().unRegist(TAG);
		DetectManager.getInstance().restartHeartTask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshConferenceInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private Reason getReason(ErrorInfo info) {
		// Returns Reason.Unknown when there is no ErrorInfo or when reading the reason throws a
		// RuntimeException.
		Reason r = Reason.Unknown;
		if (info != null) {
			try {
				r = info.getReason();
			} catch (RuntimeException ex) {
				Log.e("confdbg ", AlroNorApplication.errInfo(ex));
			}
		}
		return r;
	}

	private void hideAlertMediaLostDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	private void showAlertMediaLostDialog() {
		// Any previous dialog is dismissed first, so alertDialog always refers to the only
		// media-lost dialog.
		hideAlertMediaLostDialog();
		alertDialog = new AlertDialog.Builder(this)
				.setMessage(R.string.media_lost)
				.setCancelable(true)
				.setTitle(R.string.hint)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		alertDialog.show();
	}

	public void showLeftMemberList() {
		// Any running animation is cleared first so that the new slide starts cleanly. When
		// closing, the slide-out starts before the view is made invisible.
		if (leftMemberContainer.getAnimation() != null) {
			leftMemberContainer.clearAnimation();
		}
		if (leftMemberContainer.getVisibility() == View.VISIBLE) {
			leftMemberContainer.startAnimation(animaCloseToLeft);
			leftMemberContainer.setVisibility(View.INVISIBLE);
		} else {
			leftMemberContainer.setVisibility(View.VISIBLE);
			leftMemberContainer.startAnimation(animaOpenFromLeft);
		}
	}

	private void showTopMenu() {
		refreshMuteSelfIcon();
		if (topMenuContainer.getAnimation() != null) {
			topMenuContainer.clearAnimation();
		}
		if (topMenuContainer.getVisibility() == View.VISIBLE) {
			topMenuContainer.startAnimation(animaOutToTop);
			topMenuContainer.setVisibility(View.INVISIBLE);
		} else {
			topMenuContainer.setVisibility(View.VISIBLE);
			topMenuContainer.startAnimation(animaInFromTop);
		}
	}

	private void showLeftMenu() {
		showLeftMenu(MENU_ACTION_DEFAULT);
	}

	private void showLeftMenu(int menuAction) {
		// isVisibility ends up meaning "hide now". SHOW_TWO_SIDES_MENU forces it to false,
		// HIDE_TWO_SIDES_MENU forces it to true, and MENU_ACTION_DEFAULT keeps the current
		// visibility, which gives a toggle.
		refreshMuteSelfIcon();
		boolean isVisibility = leftMenuContainer.getVisibility() == View.VISIBLE;

		if (menuAction == SHOW_TWO_SIDES_MENU) {
			isVisibility = false;//显示
		} else if (menuAction == HIDE_TWO_SIDES_MENU) {
			isVisibility = true;//隐藏
		}

		if (isVisibility) {
			leftMenuContainer.setVisibility(View.GONE);
			tvKeyCodePerform.clearFocus();
		} else {
			leftMenuContainer.setVisibility(View.VISIBLE);
			// The left buttons become the D-pad focus list. When both menus are shown in order,
			// showRightMenu runs next and its list replaces this one.
			tvKeyCodePerform.updateKeyViewList(leftMenuBtnList);

			//菜单显示时清除视图项的焦点
			videoCallFragment.clearTvKeyFocus();
		}
	}

	private void showRightMenu() {
		showRightMenu(MENU_ACTION_DEFAULT);
	}

	private void showRightMenu(int menuAction) {
		boolean isVisibility = rightMenuContainer.getVisibility() == View.VISIBLE;

		if (menuAction == SHOW_TWO_SIDES_MENU) {
			isVisibility = false;//显示
		} else if (menuAction == HIDE_TWO_SIDES_MENU) {
			isVisibility = true;//隐藏
		}

		if (isVisibility) {
			rightMenuContainer.setVisibility(View.GONE);
			tvKeyCodePerform.clearFocus();
		} else {
			rightMenuContainer.setVisibility(View.VISIBLE);
			tvKeyCodePerform.updateKeyViewList(rightMenuBtnList);
			// Showing the right menu restarts the 10-second auto-hide. The pending hide is removed
			// first, so only one stays queued.
			handler.removeMessages(HIDE_TWO_SIDES_MENU);
			handler.sendEmptyMessageDelayed(HIDE_TWO_SIDES_MENU, 10000);
		}
	}

	@Override
	public void onItemClick(View view) {
		int id = view.getId();
		// Volume and microphone buttons leave the menus as they are. Every other button toggles
		// both menus, which normally closes them because the button was visible. For example,
		// pressing hang-up closes both menus and then opens the hang-up popup.
		boolean isLeftMenuAction = id == R.id.img_volume_add
				|| id == R.id.img_volume_sub
				|| id == R.id.img_toggle_microphone;

		if (!isLeftMenuAction) {//调节音量、操作麦克风，不隐藏两侧菜单栏
			showLeftMenu();
			showRightMenu();
		}

		switch (id) {
			case R.id.img_toggle_microphone:
				muteSelf();
				break;
			case R.id.img_volume_add:
				LinphoneManager.getInstance().adjustVolume(1);
				voiceIndicator.show();
				break;
			case R.id.img_volume_sub:
				LinphoneManager.getInstance().adjustVolume(-1);
				voiceIndicator.show();
				break;
			case R.id.img_exchange:
				handleWhiteBoardClick();
				break;
			case R.id.img_switch_camera:
				if (videoCallFragment != null) {
					videoCallFragment.switchCamera();
				}
				break;
			case R.id.img_toggle_speaker:
				toggleSpeacker();
				break;
			case R.id.img_hang_up:
				hangUp();
				break;
			case R.id.img_large_screen:
				toggleLargeScreen();
				break;
			case R.id.img_media_info:
				showMediaInfo();
				break;
			case R.id.img_qr_code:
				qrcodeControl();
				break;
			case R.id.img_member:
				showLeftMemberList();
				break;
			case R.id.img_toggle_camera:
				toggleCamera();
				break;
			case R.id.img_switch_layout_mode:
				switchLayoutMode();
				break;
			default:
				break;
		}
	}

	private void toggleCamera() {
		// Returns early without a local participant or user.
		Participant self = ConferenceManager.ins().getSelf();
		if (self == null) {
			return;
		}
		if (self.getUser() == null) {
			return;
		}
		String id = self.getUser().getId();
		// The request asks for the opposite of the current isBeSeen state. On success, arg1 is 1
		// when the participant was not seen, and handleCameraStatus(1) then turns local video
		// sending on. Otherwise arg1 is -1 and sending is turned off.
		boolean ismute = !self.isBeSeen();
		ThreadPoolUtill.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					videoRequester.toggleCamera(id, ismute);
					Message msg = handler.obtainMessage();
					if (msg == null) {
						msg = new Message();
					}
					msg.what = TOGGLE_CAMERA_SUCCESS;
					msg.arg1 = (ismute ? 1 : -1);
					handler.sendMessage(msg);
				} catch (IOException e) {
					handler.sendEmptyMessage(TOGGLE_CAMERA_FAILED);
					Log.e("confdbg ", "toggle camera failed " + e);
				}
			}
		});
	}

	private void muteSelf() {
		Participant self = ConferenceManager.ins().getSelf();
		if (self == null) {
			return;
		}
		if (self.getUser() == null) {
			return;
		}
		// Requests the opposite of the participant's current mute state as the conference data
		// reports it.
		mute(self.getUser().getId(), !self.isMute());
	}

	private void toggleSpeacker() {
		// The icon is chosen from the state before the flip. If the speaker was on, the off icon
		// is shown, then the flag flips and the new state is applied.
		if (isOpenSpeacker) {
			imgToggleSpeacker.setImageResource(R.drawable.ic_svg_speacker_off);
		} else {
			imgToggleSpeacker.setImageResource(R.drawable.ic_svg_speacker_on);
		}
		isOpenSpeacker = !isOpenSpeacker;
		ConferenceHelper.toggleSpeaker(this, isOpenSpeacker);
	}

	private void refreshMuteSelfIcon() {
		// Refreshes three indicators from the local participant: the microphone icon, the camera
		// state (which also enables or disables video sending through handleCameraStatus), and the
		// status view, where getIsInternalMs() equal to 1 selects STATUS_WITH_MCU and any other
		// value selects STATUS_WITH_CLOUD.
		Participant self = ConferenceManager.ins().getSelf();
		if (self == null) {
			return;
		}
		if (self.isMute()) {
			imgToggleMicrophone.setImageResource(R.drawable.ic_svg_mic_off);
		} else {
			imgToggleMicrophone.setImageResource(R.drawable.ic_svg_mic_on);
		}

		handleCameraStatus(self.isBeSeen() ? 1 : -1);

		boolean isMcu = (1 == self.getIsInternalMs());
		int mcuStatus = isMcu ? ServerConfig.STATUS_WITH_MCU : ServerConfig.STATUS_WITH_CLOUD;
		statusView.showMcuStatus(mcuStatus);
	}

	private void muteMic(ImageView imgMute) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (am == null) {
			return;
		}

		if (imgMute == null) {
			return;
		}

		if (am.isMicrophoneMute()) {
			am.setMicrophoneMute(false);
			imgMute.setBackgroundResource(R.drawable.open_mic);
		} else {
			am.setMicrophoneMute(true);
			imgMute.setBackgroundResource(R.drawable.close_mic);
		}
	}

	private void showMediaInfo() {
		// Toggles between VISIBLE and INVISIBLE; any state other than INVISIBLE, including GONE,
		// becomes INVISIBLE.
		if (mediaStateView.getVisibility() == View.INVISIBLE) {
			mediaStateView.setVisibility(View.VISIBLE);
		} else {
			mediaStateView.setVisibility(View.INVISIBLE);
		}
	}

	private void hangUp() {
		showHangupPopWindow();
	}

	private void hideHangupDialog() {
		if (hangupDialog != null) {
			hangupDialog.dismiss();
		}
	}

	private void qrcodeControl() {
		if (imgQr.getVisibility() == View.VISIBLE) {
			imgQr.setVisibility(View.INVISIBLE);
		} else {
			imgQr.setVisibility(View.VISIBLE);
		}
	}

	private void toggleLargeScreen() {
		if (videoCallFragment != null && videoCallFragment.isVisible()) {
			videoCallFragment.toggleLargeScreen();
		}
	}

	private void switchLayoutMode() {
		if (videoCallFragment != null && videoCallFragment.isVisible()) {
			videoCallFragment.switchLayoutMode();
		}
	}

	private void showHangupPopWindow() {
		// The popup is built once and reused. Its main button ends or leaves through finshConf,
		// and its negative button leaves only this participant.
		if (hangupPopWindow == null) {
			hangupPopWindow = new HangUpPopWindow(this);
			hangupPopWindow.setHangupListener(new HangUpPopWindow.HangupListener() {

				@Override
				public void hangUp(View view) {
					finshConf();
				}

				@Override
				public void negativeClick(View view) {
					exitConference(ConferenceManager.ins().getSelf());
				}
			});
		}
		// Only the creator sees the negative button. The main button reads "结束会议" (end meeting)
		// for the creator and "退出会议" (leave meeting) for everyone else.
		if (ConferenceManager.ins().isCreator()) {
			hangupPopWindow.showNegativeBtn(true);
			hangupPopWindow.updateHangupBtnText("结束会议");
		} else {
			hangupPopWindow.showNegativeBtn(false);
			hangupPopWindow.updateHangupBtnText("退出会议");
		}
		hangupPopWindow.show(textConferenceId, Gravity.CENTER);
	}

	private int getMemberSize() {
		ConferenceData data = ConferenceManager.ins().getConferenceData();
		if (data == null) {
			return 0;
		}
		if (data.participants == null) {
			return 0;
		}
		return data.participants.size();
	}


	private void showHangupDialog() {
		if (hangupDialog != null) {
			hangupDialog.show();
		} else {
			hangupDialog = new AlertDialog.Builder(this, R.style.CustomeAlertBg).create();
			View view = View.inflate(this, R.layout.dialog_exit_conference, null);

			TextView cancel = (TextView) view.findViewById(R.id.text_cancel);
			TextView neutral = (TextView) view.findViewById(R.id.text_neutral);
			TextView confirm = (TextView) view.findViewById(R.id.text_confirm);
			if (!ConferenceManager.ins().isCreator()) {
				neutral.setVisibility(View.GONE);
				confirm.setText("退出会议");
			}

			cancel.setOnClickListener(dialogClickCallback);
			neutral.setOnClickListener(dialogClickCallback);
			confirm.setOnClickListener(dialogClickCallback);
			ScreenUtil.changeToFullScreen(Objects.requireNonNull(hangupDialog.getWindow()).getDecorView());
			hangupDialog.setView(view);
			hangupDialog.show();
			int width = PxDpUtils.getScreenWidth(this) / 2;
			hangupDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	private void finshConf() {
		// The creator ends the whole conference, while any other participant only leaves it.
		Log.i("confdbg", "finshConf " + ConferenceManager.ins().getConferenceId());
		hasCallEndRequest = true;
		if (ConferenceManager.ins().isCreator()) {
			hangUpConference();
		} else {
			exitConference(ConferenceManager.ins().getSelf());
		}
	}

	private void exitConference(Participant participant) {
		hasCallEndRequest = true;
		// Without a local participant there is nothing to report to the server, so the call is
		// ended locally at once.
		if (participant == null) {
			terminateCall();
			return;
		}
		String token = ConferenceManager.ins().getToken();
		String participantId = participant.getUser().getId();
		String conferenceId = ConferenceManager.ins().getConferenceId();
		// The request runs on the executor, the 3-second timeout forces a local hang-up if the
		// call is still up, and the loading view covers the wait.
		service.submit(new ExitConferenceRunnable(conferenceId, participantId, token));
		handler.postDelayed(terminateTimeoutRunnable, 3000);
		netLoading.setVisibility(View.VISIBLE);
	}

	private void hangUpConference() {
		String token = ConferenceManager.ins().getToken();
		String conferenceId = ConferenceManager.ins().getConferenceId();
		// Same pattern as exitConference: a server request, a 3-second forced local hang-up and
		// the loading view.
		service.submit(new HangUpRunnable(conferenceId, token));
		handler.postDelayed(terminateTimeoutRunnable, 3000);
		netLoading.setVisibility(View.VISIBLE);
	}

	private void refreshConferenceInfo() {
		int accessCode = ConferenceManager.ins().getConferenceAccessCode();
		// Only a positive access code is shown, passed through StrUtil.spaceString; zero or a
		// negative value clears the label.
		if (accessCode > 0) {
			String text = "" + accessCode;
			String code = StrUtil.spaceString(text);
			textConferenceId.setText("会议ID: " + code);
		} else {
			textConferenceId.setText("");
		}
	}

	private void handleCameraStatus(int status) {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null) {
			return;
		}
		// Only status 1 enables sending video and shows the camera-on icon; any other value
		// disables sending. Nothing happens if the Linphone manager has been destroyed.
		if (1 == status) {
			lc.enableSendVideo(true);
			imgToggleCamera.setImageResource(R.drawable.ic_svg_camera_on);
		} else {
			lc.enableSendVideo(false);
			imgToggleCamera.setImageResource(R.drawable.ic_svg_camera_off);
		}
	}

	public void mute(String userId, boolean mute) {
		// A participant who is not the creator may only mute themselves and is blocked while all
		// are muted. The creator skips both checks.
		if (!ConferenceManager.ins().isCreator()) {
			if (!ConferenceManager.ins().isSelf(userId)) {
				Toast.makeText(this, R.string.only_mute_self, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		if (!ConferenceManager.ins().isCreator()) {
			boolean isMuteALL = ConferenceManager.ins().isAllMute();
			if (isMuteALL) {
				Toast.makeText(this, R.string.mute_all, Toast.LENGTH_LONG).show();
				return;
			}
		}
		service.submit(() -> {
			Log.i("confdbg ", "call activity mute id = " + userId + "/mute =" + mute);
			String token = ConferenceManager.ins().getToken();
			try {
				videoRequester.mute(token, userId, !mute);
				// On success, the UI thread runs changeSelfMuteIcon. A failure shows a toast
				// instead.
				runOnUiThread(() -> changeSelfMuteIcon(userId));
			} catch (IOException e) {
				Log.e("confdbg ", " call activity mute failed " + e);
				handler.post(() -> Toast.makeText(ConferenceActivity.this, R.string.fail_mute, Toast.LENGTH_SHORT).show());
			}
		});
	}

	private void changeSelfMuteIcon(String userId) {
		// The microphone flag flips for every successful mute, but the fragment icon is refreshed
		// only when the target is the local user.
		if (isOpenMicrophone) {
			isOpenMicrophone = false;
		} else {
			isOpenMicrophone = true;
		}
		if (!ConferenceManager.ins().isSelf(userId)) {
			return;
		}
		videoCallFragment.changeSelfMuteIcon();
	}

	public void muteAll() {
		// The state is read on the calling thread and the opposite is requested. The mute-all icon
		// changes later, when updateUserName calls refreshMuteAllIcon.
		boolean mute = ConferenceManager.ins().isAllMute();
		service.submit(() -> {
			Log.i("confdbg ", "mute all current state is " + mute);
			String token = ConferenceManager.ins().getToken();
			try {
				videoRequester.muteAll(token, !mute);
			} catch (IOException e) {
				Log.e("confdbg ", "call activity mute all failed " + e);
				handler.post(() -> Toast.makeText(ConferenceActivity.this, R.string.fail_mute, Toast.LENGTH_SHORT).show());
			}
		});
	}

	public void select(Participant participant) {
		// Screen media is a list of participant ids, and index 0 is the large screen.
		Screen screen = ConferenceManager.ins().getScreen();
		if (screen == null) {
			Log.w("confdbg", "screen info is empty");
			return;
		}

		List<String> oldMedia = screen.getMedia();
		List<String> medias = new ArrayList<>(oldMedia);
		if (medias.size() == 0) {
			return;
		}
		if (medias.get(0).equals(participant.getUser().getId())) {
			Log.e("confdbg itemClick", "点击的用户是大屏 medias = " + medias.get(0));
			return;
		}

		// An id already in the list is swapped into index 0. Otherwise the local participant's id
		// is dropped and the clicked id is put at the front. Example: [A, me, B] with C clicked
		// becomes [C, A, B].
		if (medias.contains(participant.getUser().getId())) {
			commitSelectTask(medias, medias.indexOf(participant.getUser().getId()));
		} else {
			medias.remove(videoRequester.findParticipantId());
			medias.add(0, participant.getUser().getId());
			service.submit(new SelectRunnable(medias, ConferenceManager.ins().getToken()));
		}
	}

	@Override
	public void finshConference() {
		finshConf();
	}

	public void initConferenceStatus() {
		TextView tvListHeader = (TextView) findViewById(R.id.member_name);
		tvListHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tvListHeader.getPaint().setFakeBoldText(true);
		tvListHeader.setText(R.string.user_list);

		muteAll = (RelativeLayout) findViewById(R.id.mute);
		muteAllIcon = (ImageView) findViewById(R.id.mute_image);

		if (ConferenceManager.ins().isCreator()) {
			muteAll.setVisibility(View.VISIBLE);
		} else {
			muteAll.setVisibility(View.INVISIBLE);
		}

		refreshMuteAllIcon();
		refreshMuteSelfIcon();
		muteAll.setOnClickListener(v -> muteAll());

		ListView listView = (ListView) findViewById(R.id.listview);
		mVideoMemberAdapter = new ConferenceMemberAdapter(this);
		mVideoMemberAdapter.setOperationListener(this);
		listView.setAdapter(mVideoMemberAdapter);
	}

	private void refreshMuteAllIcon() {
		boolean isMute = ConferenceManager.ins().isAllMute();
		Log.i("confdbg", "update mute all icon", isMute);
		muteAllIcon.setImageResource(isMute ? R.drawable.yinluo_mute_open : R.drawable.yinluo_mute_close);
	}

	private void commitSelectTask(List<String> media, int index) {
		// Nothing is sent for an empty list, for index 0 (already large) or for an index past the
		// end.
		if (media == null || media.isEmpty()) {
			Log.w("confdbg swapScreen media is null or empty!");
			return;
		}
		if (index == 0) {
			Log.w("confdbg swapScreen is already large screen!");
			return;
		}
		List<String> newMedia = new ArrayList<>(media);
		if (newMedia.size() <= index) {
			Log.w("confdbg swapScreen media size small than index!");
			return;
		}

		String token = ConferenceManager.ins().getToken();
		// If the local participant holds the large screen, changeMedia also drops it and adds an
		// online participant. Example: [me, A, B] with index 2, and online ids me, A, B and C,
		// gives [B, A, me], then [B, A, me, C], then [B, A, C]. Otherwise only the swap happens:
		// [A, me, B] with index 2 gives [B, me, A].
		if (newMedia.get(0).equals(videoRequester.findParticipantId())) {
			Collections.swap(newMedia, 0, index);
			changeMedia(newMedia, videoRequester.findParticipantId());
		} else {
			Collections.swap(newMedia, 0, index);
		}

		Log.i("confdbg itemClick", "点击的用户是小屏 = " + newMedia.toString());
		service.submit(new SelectRunnable(newMedia, token));
	}

	private void changeMedia(List<String> media, String selfId) {
		List<String> onlineParticipantIds = ConferenceManager.ins().getOnlineParticipantIds();
		// The break adds at most one id, the first online participant that is not already shown.
		for (String id : onlineParticipantIds) {
			if (!media.contains(id)) {
				Log.d("confdbg ", "changeMedia id = " + id);
				media.add(id);
				break;
			}
		}
		media.remove(selfId);
	}

	private void updateListViewData() {
		if (mVideoMemberAdapter == null) {
			return;
		}
		// Order of the list: self first, then creator participants, then everyone else in server
		// order. Offline and left participants and the self entry from the server list are skipped. If
		// there is no conference data, the adapter is left unchanged.
		List<Participant> data = new ArrayList<>();
		Participant self = ConferenceManager.ins().getSelf();
		if (self != null)
			data.add(self);
		ConferenceData conferenceData = ConferenceManager.ins().getConferenceData();
		if (conferenceData == null) {
			return;
		}
		// Iterates a new list built from the participants, not conferenceData.participants itself.
		List<Participant> originParticipants = new ArrayList<>(conferenceData.participants);

		List<Participant> otherParticipants = new ArrayList<>();
		for (Participant p : originParticipants) {
			if (Participant.isOutConference(p)) {
				continue;
			}
			if (ConferenceManager.ins().isSelfParticipant(p)) {
				continue;
			}
			if (ConferenceManager.ins().isCreatorParticipant(p)) {
				data.add(p);
			} else {
				otherParticipants.add(p);
			}
		}

		data.addAll(otherParticipants);
		// This method runs on the executor, so the adapter's data is set through the main-thread
		// handler.
		handler.post(() -> mVideoMemberAdapter.setData(data));
	}

	public void updateUserName() {
		// A positive access code is stored as the conference access code before the label is
		// redrawn; otherwise the stored value is kept.
		int accessCode = ConferenceManager.ins().getAccessCode();
		if (accessCode > 0) {
			Log.i("confdbg", "after notify update ConferenceAccessCode");
			ConferenceManager.ins().setConferenceAccessCode(accessCode);
			refreshConferenceInfo();
		}
		Log.i("confdbg", "updateUserName begin");
		refreshMuteAllIcon();
		refreshMuteSelfIcon();
		service.submit(() -> {
			// The member list is rebuilt on the executor, behind any request already queued there.
			updateListViewData();
		});
		Log.i("confdbg", "updateUserName end");
	}

	public void swapScreen(int index) {
		Screen screen = ConferenceManager.ins().getScreen();
		if (screen == null) {
			Log.w("confdbg", "screen info is empty");
			return;
		}

		commitSelectTask(screen.getMedia(), index);
	}

	public void swapSelfLargeScreen() {
		Screen screen = ConferenceManager.ins().getScreen();
		if (screen == null) {
			Log.w("confdbg", "screen info is empty");
			return;
		}

		List<String> media = screen.getMedia();
		String token = ConferenceManager.ins().getToken();
		if (media == null || media.isEmpty()) {
			Log.w("confdbg swapScreen media size small than index!");
			return;
		}
		String selfId = videoRequester.findParticipantId();
		// Nothing is sent if the local participant already holds the large screen.
		if (media.get(0).equals(selfId)) {
			Log.w("confdbg swapScreen is first!");
			return;
		}

		List<String> newMedia = new ArrayList<>(media);
		// Moves the local id to the front. If the id was not in the list, remove does nothing and
		// the list grows by one. Example: [A, me, B] becomes [me, A, B], and [A, B] becomes [me,
		// A, B].
		newMedia.remove(selfId);
		newMedia.add(0, selfId);

		Log.i("confdbg itemClick", "点击的用户是用户自己的小屏 = " + newMedia.toString());
		service.submit(new SelectRunnable(newMedia, token));
	}

	public void autoHideButton() {
		// Each call closes one overlay, in this order: the QR code, the member list, then media
		// info. Only when none of them is open does it toggle both menus.
		if (imgQr.getVisibility() == View.VISIBLE) {
			imgQr.setVisibility(View.INVISIBLE);
		} else if (leftMemberContainer.getVisibility() == View.VISIBLE) {
			leftMemberContainer.startAnimation(animaCloseToLeft);
			leftMemberContainer.setVisibility(View.INVISIBLE);
		} else if (mediaStateView.getVisibility() == View.VISIBLE) {
			mediaStateView.setVisibility(View.INVISIBLE);
		} else {
			showLeftMenu();
			showRightMenu();
		}
	}

	/**
	 * Actions sent by VideoFragment through CommunicateWithActivity; action codes not listed are
	 * ignored.
	 */
	@Override
	public void doAction(int action) {
		if (action == ACTION_AUTO_HIDE_BTN) {
			autoHideButton();
		} else if (action == ACTION_TOGGLE_CALL_STATUS) {
			showLeftMemberList();
		} else if (action == ACTION_UPDATE_USERNAME) {
			updateUserName();
		} else if (action == ACTION_SWAP_LARGE_SCREEN) {
			swapSelfLargeScreen();
		}
	}

	@Override
	public void doAction(int action, ActionParam params) {
		if (action == ACTION_SWAP_SMALL_SCREEN) {
			swapScreen(params.getScreenIndex());
		}
	}

	@Override
	public void selectVideo(Participant participant) {
		// While a desktop share is running the layout cannot change, and a toast says so.
		if (ConferenceManager.ins().isDesktopShare()) {
			ToastUtils.INSTANCE.showBottomToast(this, "当前正在投屏，不能切换画面");
			return;
		}
		if (participant != null) {
			select(participant);
		}
	}

	@Override
	public void changeMuteState(int speaking, String participantId, Participant participant) {
		if (participant != null) {
			// Requests the opposite of the participant's current mute state; the speaking value is
			// not used.
			mute(participantId, !participant.isMute());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, keyCode + " event is " + KeyEvent.keyCodeToString(keyCode));
		// If KeyEventManager reports the key as handled, it is consumed; otherwise the default
		// Activity handling runs.
		if (KeyEventManager.getInstance().postKeyAction(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean handleAction(int keyCode, KeyEvent event) {
		Log.i(TAG, " handleAction event" + KeyEvent.keyCodeToString(keyCode));
		// Menu toggles both menus, F1 mutes or unmutes oneself, F2 toggles mute-all, up and down
		// move focus within a menu, left and right switch between the menus, and the volume keys
		// change volume.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				showLeftMenu();
				showRightMenu();
				return true;
			case KeyEvent.KEYCODE_F1:
				muteSelf();
				return true;
			case KeyEvent.KEYCODE_F2:
				muteAll();
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				return handleFocusChange(-1);
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return handleFocusChange(1);
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return changeMenuFocus();
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				boolean handle = LinphoneUtils.onKeyVolumeAdjust(keyCode);
				if (handle) {
					voiceIndicator.show();
					return true;
				}
				// 音量未处理时，按确认键处理当前焦点项
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Clicks the focused menu button. Both DPAD_CENTER and an unhandled volume key
				// reach this point.
				if (tvKeyCodePerform == null) {
					return false;
				}
				return tvKeyCodePerform.performClick();
		}
		return false;
	}

	/**
	 * 焦点上下切换
	 */
	private boolean handleFocusChange(int index) {
		if (tvKeyCodePerform == null) {
			return false;
		}
		// Focus moves only while at least one side menu is visible; returning false leaves the key
		// unhandled here.
		if (!isMenuVisible()) {
			return false;
		}
		return tvKeyCodePerform.updateFocus(index);
	}

	/**
	 * 菜单展示时，在左侧菜单和右侧菜单之间切换焦点
	 */
	private boolean changeMenuFocus() {
		// currentFocusMenu is 1 for the right menu and 0 for the left. Each press moves focus to
		// the other list and onto its first button. With no menu visible, the key is not handled.
		if (isMenuVisible()) {
			if (currentFocusMenu == 1) {//右侧菜单获取焦点
				tvKeyCodePerform.updateKeyViewList(leftMenuBtnList);
				currentFocusMenu = 0;
			} else {
				tvKeyCodePerform.updateKeyViewList(rightMenuBtnList);
				currentFocusMenu = 1;
			}
			tvKeyCodePerform.setFirstFocus();
			return true;
		} else {
			return false;
		}
	}

	private boolean isMenuVisible() {
		return leftMenuContainer.getVisibility() == View.VISIBLE
				|| rightMenuContainer.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean interceptAction(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean dispatchAction(int keyCode, KeyEvent event) {
		return false;
	}

	private void handleInitBoardInfo() {
		// Because onStart schedules this, it runs 5 seconds after each start. It shows the board
		// if the server reports it active, then lets later whiteboard messages take effect.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ConferenceManager.ins().isBoardActive) {
					showWhiteBoard();
				}
				isFirstIntoConference = false;
			}
		}, 5000);

	}

	private void handleWhiteBoardClick() {
		//1.检测后台白板的状态，如果已经打开，则直接显示白板界面
		//2.如果后台白板状态是关闭的，则提示弹窗
		if (ConferenceManager.ins().isBoardActive) {
			// Opens an active board directly. Otherwise the user is asked to confirm launching a
			// new one.
			showWhiteBoard();
		} else {
			showLuanchWhiteBoradAlert();
		}
	}

	private void showWhiteBoard() {
		if (singleWebView == null) {
			initWhiteBoradView();
		}
		// With an empty board URL the method returns before anything becomes visible, leaving
		// isBoardShow unchanged.
		String url = ConferenceManager.ins().boardUrl;
		if (StringUtils.isEmpty(url)) {
			return;
		}
		isBoardShow = true;
		// The page reloads only when the server URL changes, so the board is not reloaded each
		// time it is shown.
		if (!lastUrl.equals(url)) {
			singleWebView.loadUrl(url);
			lastUrl = url;
		}
		whiteBoardView.setVisibility(View.VISIBLE);
		// Only the board's creator gets the finish button.
		singleWebView.showFinishBtn(ConferenceManager.ins().isBoardCreator);
		singleWebView.show();
	}

	private void hideWhiteBoard() {
		if (whiteBoardView != null) whiteBoardView.setVisibility(View.INVISIBLE);
		isBoardShow = false;
	}

	private AlertPopWindow.ConfirmListener finishConfirm = new AlertPopWindow.ConfirmListener() {

		@Override
		public void confirm(int what, View view) {
			// Local flags are cleared before the request. Because isBoardActive is still true,
			// sendToggleWhiteBoardRequest asks the server to close the board.
			isBoardShow = false;
			ConferenceManager.ins().isBoardCreator = false;
			sendToggleWhiteBoardRequest();

			alertPopWindow.dismiss();
		}
	};

	private AlertPopWindow.ConfirmListener luanchConfirm = new AlertPopWindow.ConfirmListener() {

		@Override
		public void confirm(int what, View view) {
			//发起白板前需要先判断是否存在默认白板，如存在则不允许发起自己的白板，需要提示
			if (ConferenceManager.ins().isBoardActive) {
				//如果后台白板状态已经开启，则不需要发送发起白板的请求
				ToastUtils.INSTANCE.showBottomToast(ConferenceActivity.this, "当前有其他成员正在共享白板");
				return;
			}
			//尝试发起自己的白板，并修改本地标记
			isBoardShow = true;
			// isBoardActive is false here, so the request asks the server to open a board. If it
			// fails, the handler reverts isBoardShow.
			ConferenceManager.ins().isBoardCreator = true;
			sendToggleWhiteBoardRequest();
			alertPopWindow.dismiss();
		}
	};

	private void showFinishWhiteBoradAlert() {
		alertPopWindow = new AlertPopWindow.AlertBuilder(this)
				.setContentViewId(R.layout.pop_alert)
				.setTitleText("温馨提示")
				.setTextContent("结束共享白板后，与会成员将不能看到您的分享")
				.setTextConfirm("结束白板")
				.setCancelText("继续共享")
				.setWidth(PxDpUtils.getScreenWidth(this) / 3)
				.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
				.setConfirmListener(finishConfirm)
				.build();
		alertPopWindow.show(textConferenceId, Gravity.CENTER);
	}

	private void showLuanchWhiteBoradAlert() {

		alertPopWindow = new AlertPopWindow.AlertBuilder(this)
				.setContentViewId(R.layout.pop_alert)
				.setTitleText("温馨提示")
				.setTextContent("您正在发起共享白板")
				.setTextConfirm("确认")
				.setCancelText("取消")
				.setWidth(PxDpUtils.getScreenWidth(this) / 3)
				.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
				.setConfirmListener(luanchConfirm)
				.build();
		alertPopWindow.show(textConferenceId, Gravity.CENTER);
	}

	private class ToggleWhiteBoardRunnable implements Runnable {

		String conferenceId;
		String token;
		boolean isOpen;

		public ToggleWhiteBoardRunnable(String conferenceId, String token, boolean isOpen) {
			this.conferenceId = conferenceId;
			this.token = token;
			this.isOpen = isOpen;
		}

		@Override
		public void run() {
			try {
				// On success, the server's reply is handed to ConferenceManager. A 409
				// ServerException reports that another board is already shared, and any other
				// server or I/O error goes to WHITE_BOARD_FAILED.
				String message = videoRequester.toggleWhiteBoard(conferenceId, token, isOpen);
				ConferenceManager.ins().handleWhiteBoardMsg(message);
			} catch (ServerException e) {
				Log.e("confdbg ", AlroNorApplication.errInfo(e));
				if (e.getCode() == WHITE_BOARD_ALREADY_OPEN) {
					handler.sendEmptyMessage(WHITE_BOARD_ALREADY_OPEN);
				} else {
					handler.sendEmptyMessage(WHITE_BOARD_FAILED);
				}
			} catch (IOException e) {
				handler.sendEmptyMessage(WHITE_BOARD_FAILED);
				Log.e("confdbg ", "start or finsh whiteBoard failed, exception = " + e.toString());
			}
		}
	}

	private void sendToggleWhiteBoardRequest() {
		String token = ConferenceManager.ins().getToken();
		String conferenceId = ConferenceManager.ins().getConferenceId();
		boolean isBoardOpened = ConferenceManager.ins().isBoardActive;
		// The requested state is the opposite of the server's board state at the time of
		// submission.
		service.submit(new ToggleWhiteBoardRunnable(conferenceId, token, !isBoardOpened));
	}

	//接收到白板消息后，根据后台白板状态显示或隐藏白板界面
	private void handleWhiteBoardMsg() {
		if (isFirstIntoConference) {
			return;
		}
		// Brings the local flag into line with the server state before showing or hiding the
		// board.
		isBoardShow = ConferenceManager.ins().isBoardActive;
		if (isBoardShow) {
			showWhiteBoard();
		} else {
			hideWhiteBoard();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(WhiteBoardMessage event) {
		if (event == null) {
			return;
		}
		// A message of type 0 never changes the board here. During the first period it passes this
		// check, but handleWhiteBoardMsg then returns early; after that it is dropped here. Other
		// types are applied once the first period is over.
		if (event.msgType == 0 && !isFirstIntoConference) {
			return;
		}
		handleWhiteBoardMsg();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(CallEndEvent event) {
		if (event == null) {
			return;
		}
		Log.i("confdbg", " receive CallEndEvent, and CallEndRequest send " + hasCallEndRequest);
		// A server-driven end triggers the normal leave path, unless this side has already asked
		// to leave.
		if (!hasCallEndRequest) {
			finshConf();
		}
	}

	@Override
	public void finshWhiteBoard() {
		//关闭白板
		showFinishWhiteBoradAlert();
	}

	@Override
	public void backToConference() {
		hideWhiteBoard();
	}

	@Override
	public void fileChooserInfo(ValueCallback<Uri[]> mUploadMessageCallback, WebChromeClient.FileChooserParams params) {
		// Keeps the web page's file-chooser callback until onActivityResult can answer it.
		webviewBridge = mUploadMessageCallback;
	}

	private void exchangeVideoOrWhiteBoard() {
		if (!ConferenceManager.ins().isBoardActive) {
			return;
		}
		if (isBoardShow) {
			hideWhiteBoard();
		} else {
			showWhiteBoard();
		}
	}

	private final static int REQUEST_CODE_FILE = SingleWhiteBoard.REQUEST_CODE_FILE;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_FILE:
				if (webviewBridge != null) {
					// A cancelled choice or missing data gives null, which tells the web page that
					// no file was picked. The callback is used once and then cleared.
					Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
					webviewBridge.onReceiveValue(result != null ? new Uri[]{result} : null);
				}
				webviewBridge = null;
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Nothing happens unless ClickUtills.isFastClick(1500) returns true. Otherwise, the first
		// open overlay is closed, and with none open the hang-up popup is shown.
		if (ClickUtills.isFastClick(1500)) {
			if (hideOverHalfTransparentWindow()) return;

			hangUp();
		}
	}

	private boolean hideOverHalfTransparentWindow() {
		// Closes only the first open overlay, in this order: the dialogs, the popups, the
		// whiteboard, media info, the member list, the QR code, then the menus. It returns false
		// when nothing was open.
		if (hangupDialog != null && hangupDialog.isShowing()) {
			hideHangupDialog();
			return true;
		}
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			return true;
		}
		if (hangupPopWindow != null && hangupPopWindow.isShowing()) {
			hangupPopWindow.dismiss();
			return true;
		}
		if (alertPopWindow != null && alertPopWindow.isShowing()) {
			alertPopWindow.dismiss();
			return true;
		}
		if (whiteBoardView != null && whiteBoardView.getVisibility() == View.VISIBLE) {
			whiteBoardView.setVisibility(View.INVISIBLE);
			return true;
		}
		if (mediaStateView != null && mediaStateView.getVisibility() == View.VISIBLE) {
			mediaStateView.setVisibility(View.INVISIBLE);
			return true;
		}
		if (leftMemberContainer != null && leftMemberContainer.getVisibility() == View.VISIBLE) {
			leftMemberContainer.setVisibility(View.INVISIBLE);
			return true;
		}
		if (imgQr != null && imgQr.getVisibility() == View.VISIBLE) {
			imgQr.setVisibility(View.INVISIBLE);
			return true;
		}
		if (isMenuVisible()) {
			autoHideButton();
			return true;
		}
		return false;
	}

	private void decline() {
		// May be called several times, from the timeout, from the call end and from failed
		// requests. Each call marks the end, hides the loading view and detaches the listener, but
		// finish() runs only while the activity is not already finishing or destroyed.
		hasCallEndRequest = true;
		netLoading.setVisibility(View.GONE);
		removeCallListener();
		if (isFinishing()) {
			Log.e("confdbg ", "conference activity is finishing!!!");
			return;
		}
		if (isDestroyed()) {
			Log.e("confdbg ", "conference activity is already destoyed!!!");
			return;
		}
		finish();
	}

	private void terminateCall() {
		// Ends the current call if there is one, otherwise the local conference if one is running,
		// otherwise every call, and then closes the screen.
		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneCall call = lc.getCurrentCall();
		if (call != null) {
			lc.terminateCall(call);
		} else if (lc.isInConference()) {
			lc.terminateConference();
		} else {
			lc.terminateAllCalls();
		}
		decline();
	}

	@Override
	protected void onDestroy() {
		// The call listener is detached and the fragment callback cleared, so late call events or
		// fragment actions do not reach this activity after it is destroyed.
		removeCallListener();
		if (videoCallFragment != null) {
			videoCallFragment.setCommunicateCallback(null);
		}
		voiceIndicator.release();
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		unregisterReceiver(homeKeyListener);
		unregisterReceiver(callReceiver);
		unregisterReceiver(earphoneReceiver);
		ConferenceManager.ins().removeConnectListener(connectListener);
		ConferenceManager.ins().registerToken(null);
		// Clears the shared conference state and returns the account status to online, since the
		// conference is over.
		ConferenceManager.ins().clear();
		LinphoneManager.getInstance().changeStatusToOnline();
		LinphoneManager.getInstance().enableProximitySensing(false);
		if (statusView != null) {
			statusView.release();
		}
		if (handler != null) {
			// Dropping every pending message and callback cancels the terminate timeout, the menu
			// auto-hide and pending QR retries.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		updateMediaStateTask.release();
		CountDownTimer.getInstance().release();
		netLoading.setVisibility(View.GONE);
		hideHangupDialog();
		hideAlertMediaLostDialog();
	}

	public class EarphoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A wired headset state of 1 turns the speaker off and 0 turns it on. A2DP connected
			// turns it off, and disconnected or disconnecting turns it on. Other states and
			// intents without the extra change nothing.
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				if (intent.hasExtra("state")) {
					int state = intent.getIntExtra("state", 0);
					if (state == 1) {
						Log.i(TAG, " earphone is inserted, change speacker to off");
						ConferenceHelper.toggleSpeaker(false);
					} else if (state == 0) {
						Log.i(TAG, " earphone is pulled out, change speacker to on");
						ConferenceHelper.toggleSpeaker(true);
					}
				}
			} else if (intent.getAction().equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
				if (state == BluetoothProfile.STATE_CONNECTED) {
					Log.i(TAG, " bluetooth earphone connected, change speacker to off");
					ConferenceHelper.toggleSpeaker(false);
				} else if (state == BluetoothProfile.STATE_DISCONNECTED
						|| state == BluetoothProfile.STATE_DISCONNECTING) {
					Log.i(TAG, " bluetooth earphone disconnected, change speacker to on");
					ConferenceHelper.toggleSpeaker(true);
				}
			}
		}
	}

	public class CallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// An outgoing phone call, or a phone call going off-hook, makes this participant leave
			// the conference. The idle and ringing states are only logged.
			if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
				Log.i("confdbg", "call out: " + intent.getStringExtra("android.intent.extra.PHONE_NUMBER"));
				autoHangup();
			} else if (intent.getAction().equals(ACTION_PHONE_STATE)) {
				Log.i(TAG, " call PHONE_STATE changed");
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String incomingNumber = intent.getStringExtra("incoming_number");
				int callState = tm.getCallState();
				if (callState == TelephonyManager.CALL_STATE_IDLE) {
					Log.i(TAG, " call end: " + incomingNumber);
				} else if (callState == TelephonyManager.CALL_STATE_RINGING) {
					Log.i(TAG, " call in RINGING: " + incomingNumber);
				} else if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
					Log.i(TAG, " call in OFFHOOK: " + incomingNumber);
					autoHangup();
				}
			}
		}

		private void autoHangup() {
			Participant self = ConferenceManager.ins().getSelf();
			// When the local participant exists, its user is read without a null check.
			Log.i("confdbg", "auto hangup " + (self == null ? null : self.getUser().getId()));
			exitConference(self);
		}
	}

	public class HomeKeyReceiver extends BroadcastReceiver {
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("confdbg", action);
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				Log.i("confdbg", "reason = " + reason);
				if (reason != null) {
					// Only the home key acts; the recent-apps key is ignored.
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						handleHomeKeyAction(ConferenceActivity.this);
					} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
						// 最近任务键：不做处理
					}
				}
			}
		}

		private void handleHomeKeyAction(Context context) {
			String packageName = context.getPackageName();
			String launcherPackageName = ApkInstallUtils.getLauncherPackageName(context);
			Log.i("confdbg", "current pacakgeName " + packageName);
			Log.i("confdbg", "luancher pacakgeName " + launcherPackageName);
			if (TextUtils.isEmpty(packageName)) {
				return;
			}
			// The conference ends only when this app's package is the launcher package that
			// ApkInstallUtils reports.
			if (packageName.equals(launcherPackageName)) {
				finshConf();
			}
		}
	}

	class TerminateRunnable implements Runnable {

		@Override
		public void run() {
			// Runs 3 seconds after an exit or hang-up request unless it was cancelled when the
			// call count reached zero.
			Log.i("confdbg", "after 3 seconds, terminateTimeoutRunnable excuted");
			terminateCall();
		}
	}

	class SelectRunnable implements Runnable {
		List<String> media;
		String token;

		public SelectRunnable(List<String> media, String token) {
			this.media = media;
			this.token = token;
		}

		@Override
		public void run() {
			try {
				// Sends the new screen order. A failure shows a toast using the application
				// context, which does not depend on this activity.
				videoRequester.changeScreen(media, token);
			} catch (IOException e) {
				handler.post(() -> Toast.makeText(AlroNorApplication.getIns(), R.string.fail_op, Toast.LENGTH_SHORT).show());
			}
		}
	}

	private class ExitConferenceRunnable implements Runnable {

		String conferenceId;
		String participantId;
		String token;

		public ExitConferenceRunnable(String conferenceId, String participantId, String token) {
			this.conferenceId = conferenceId;
			this.participantId = participantId;
			this.token = token;
		}

		@Override
		public void run() {
			try {
				// Success needs no action here, because the call end arrives through callState or
				// the timeout. On an I/O error, decline runs on the UI thread at once.
				videoRequester.exitConference(conferenceId, participantId, token);
			} catch (IOException e) {
				Log.e("confdbg ", "exit conference failed, exception = " + e.toString());
				runOnUiThread(ConferenceActivity.this::decline);
			}
		}
	}

	private class HangUpRunnable implements Runnable {
		String conferenceId;
		String token;

		public HangUpRunnable(String conferenceId, String token) {
			this.conferenceId = conferenceId;
			this.token = token;
		}

		@Override
		public void run() {
			try {
				// Same handling as ExitConferenceRunnable: an I/O error closes the screen on the
				// UI thread without waiting for the timeout.
				videoRequester.hangUpConference(conferenceId, token);
			} catch (IOException e) {
				Log.e("confdbg ", "hangup conference failed, exception = " + e.toString());
				runOnUiThread(ConferenceActivity.this::decline);
			}
		}
	}

	/** 在主线程中将二维码刷新任务提交到后台线程 */
	private class BackgroundRunnable implements Runnable {
		boolean request;

		BackgroundRunnable(boolean request) {
			this.request = request;
		}

		@Override
		public void run() {
			// Runs on the main thread, so delayed retries posted to the handler go back to the
			// executor.
			service.submit(new QrCodeRunnable(request));
		}
	}

	/** 根据当前 token 请求二维码，失败时 3 秒后重试 */
	private class QrCodeRunnable implements Runnable {
		boolean request;

		QrCodeRunnable(boolean request) {
			this.request = request;
		}

		@Override
		public void run() {
			Log.i("confdbg ", "call activity refresh qr code");
			String token = ConferenceManager.ins().getToken();
			// With the token unchanged, only the cached bitmap is redrawn. A token that is null or
			// different triggers a fresh fetch.
			if (token != null && token.equals(mToken)) {
				Log.i("confdbg ", "call activity qr code isNewest");
				handler.sendEmptyMessage(UPDATE_BITAMP);
				return;
			}
			Bitmap bitmap = requeter.findControlQrCode(token);
			handler.removeMessages(UPDATE_BITAMP);
			if (bitmap == null) {
				Log.i("confdbg ", "call activity request qr code failed with bitmap null!");
				handler.postDelayed(new BackgroundRunnable(request), 3000);
				return;
			}
			// The bitmap and token are cached only after a successful fetch, so a failed attempt
			// refetches on the next run. Example: with mToken "t1" and token "t2", a null result
			// retries after 3 seconds, and a later success stores "t2" and redraws.
			mBitmap = bitmap;
			mToken = token;
			handler.sendEmptyMessage(UPDATE_BITAMP);
		}
	}
}
