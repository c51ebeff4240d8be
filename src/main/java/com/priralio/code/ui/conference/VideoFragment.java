/*
 * Shows a video conference: a local camera preview and nine remote video tiles placed on an
 * AbsoluteLayout from ruler lists built by RulerConstruct and laid out by LayoutPainter. Each
 * ConferenceManager screen event calls refreshUI, which posts to the handler, reads the screen's
 * ssrc and media lists, picks either a video-in-video or an equal-grid layout, then updates names,
 * mute icons and camera status. The fields isBigSelf, isFullScreen, lastLayoutMode and rulerList
 * are shared state between the layout methods and must agree with the last refresh. Lifecycle
 * callbacks bind the rendering window to the Linphone core on resume and detach it on pause, and
 * register remote-control key handling between start and stop. Clicks and key presses become
 * action codes sent to the host through CommunicateWithActivity.
 */
package com.priralio.code.ui.conference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralio.code.event.MemberChangeListener;
import com.priralio.code.remotecontrol.IKeyActionListener;
import com.priralio.code.remotecontrol.KeyEventManager;
import com.priralio.code.remotecontrol.TVKeyCodePerform;
import com.priralio.code.ui.layout.LayoutConfigLoader;
import com.priralio.code.ui.layout.LayoutPainter;
import com.priralio.code.ui.layout.LayoutRuler;
import com.priralio.code.ui.layout.RemoteVideoView;
import com.priralio.code.ui.layout.RulerConstruct;
import com.priralio.code.util.CollectionUtill;
import com.priralio.code.util.PxDpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.linphone.CallManager;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.conference.ConferenceManager;
import org.linphone.conference.ScreenChangedEvent;
import org.linphone.conference.data.Participant;
import org.linphone.conference.data.Screen;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.dongle.utils.ViewUtils;
import org.linphone.innotrik.ToastUtils;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class VideoFragment extends Fragment implements View.OnClickListener, MemberChangeListener, RemoteVideoView.VideoClickListener, IKeyActionListener {
    private static final String TAG = VideoFragment.class.getSimpleName();

    private Context activity;

    private AbsoluteLayout allContainer;

    private Handler handler = new Handler();

    private SurfaceView mVideoView;

    private SurfaceView mVideoSelf;

    private AndroidVideoWindowImpl androidVideoWindowImpl;

    private ScreenChangedEvent screenChangedListener;

    /**
     * 1 when the local picture is the main one (own media id first in the screen list, or no
     * screen data), -1 when a remote picture is main, 0 before the first layout; hideSmallVideos
     * and showSmallVideos branch on it.
     */
    private int isBigSelf = 0;

    private CommunicateWithActivity communicateCallback;

    private int screenWidth;
    private int screenHeight;

    /**
     * Flipped only by toggleLargeScreen in video-in-video mode; while true, refreshUI shows no
     * remote tile beyond index 0 and shows the local view only if it is the main picture.
     */
    private boolean isFullScreen = false;

    private int lastStreamCount = 0;
    /**
     * Layout mode seen by the previous refresh; showBigSelfOrSmall compares against it to rebuild
     * the big-self rulers only when coming from another mode.
     */
    private int lastLayoutMode = 0;
    private TVKeyCodePerform tvKeyCodePerform;

    private TextView textCameraStatus;
    private FrameLayout localVideoView;
    /**
     * Always nine views built once in initRemoteVideo; tile i shows stream i and, in refreshUI,
     * the i-th media id of the screen.
     */
    private List<RemoteVideoView> remoteViewList;
    private List<SurfaceView> surfaceViewList;
    /**
     * Rulers currently applied; the two lists below cache the video-in-video variants so they are
     * built once and reused.
     */
    private List<LayoutRuler> rulerList;
    private List<LayoutRuler> smallSelfRulerList;
    private List<LayoutRuler> bigSelfRulerList;

    private View localBorderView;
    private TextView textNameSelf;
    private ImageView imgMuteSelf;


    /**
     * Steps must run in this order: the local and remote views must exist before initTVKeyHandler
     * collects them and before initPaint places them, and initPaint must return the surfaces
     * before the video window wrapper is built from them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_priralio, container, false);
        allContainer = view.findViewById(R.id.video_container_all);
        allContainer.setOnClickListener(this);
        initLocalVideo();
        initRemoteVideo();
        initTVKeyHandler();

        // The first layout is video-in-video with a small self view, stored in the cache that
        // changeSelfToSmall later reuses.
        smallSelfRulerList = RulerConstruct.generateVideoInVideoWithSmallSelf();
        rulerList = smallSelfRulerList;
        surfaceViewList = LayoutPainter.initPaint(getActivity(), allContainer, remoteViewList, localVideoView, rulerList);
        // getIndex pads the ssrc list to nine entries so every tile surface has a slot, using -1
        // where no stream exists.
        androidVideoWindowImpl = newAndroidVideoWindowImpl(getIndex());
        // Listener registered before the first refreshUI so no screen change between the two is
        // missed; onDestroy removes it.
        screenChangedListener = new ScreenChangedEvent() {
            @Override
            public void notify(Screen screen) {
                Log.i("hute", "ScreenChangedEvent notify");
                refreshUI();
            }

            @Override
            public void showOrHideSmallWindows() {
                // Posted so the toggle runs on the handler's looper, the thread that created the
                // fragment, like refreshUI.
                handler.post(() -> {
                    toggleLargeScreen();
                });
            }
        };
        ConferenceManager.ins().addListener(screenChangedListener);
        ConferenceManager.ins().setMemberChangeListener(this);
        refreshUI();
        return view;
    }

    private void initLocalVideo() {
        // Cached screen size is used by scaleSelfToBig to centre the local view.
        screenWidth = PxDpUtils.getScreenWidth(getActivity());
        screenHeight = PxDpUtils.getScreenHeight(getActivity());

        localVideoView = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_local_video, null, false);
        mVideoSelf = localVideoView.findViewById(R.id.surface_local);
        textCameraStatus = localVideoView.findViewById(R.id.camera_status);
        // Both Z-order flags keep the local preview surface drawn over the remote surfaces that
        // sit under it in the same container.
        mVideoSelf.setZOrderOnTop(true);
        mVideoSelf.setZOrderMediaOverlay(true);
        mVideoSelf.setOnClickListener(this);

        localBorderView = localVideoView.findViewById(R.id.local_border);
        localBorderView.setOnClickListener(this);

        textNameSelf = localVideoView.findViewById(R.id.text_name_self);
        imgMuteSelf = localVideoView.findViewById(R.id.img_mute_self);
    }

    private void initRemoteVideo() {
        if (remoteViewList == null) {
            remoteViewList = new ArrayList<>();
        }
        remoteViewList.clear();

        // Stream ids equal list positions; tile 0 is the main picture and its surface becomes
        // mVideoView, the main rendering window.
        for (int i = 0; i < 9; i++) {
            RemoteVideoView videoView = new RemoteVideoView(getActivity());
            videoView.setStreamId(i);
            videoView.setVideoClickListener(this);
            remoteViewList.add(videoView);
        }

        mVideoView = remoteViewList.get(0).getSurfaceView();
    }

    private void initTVKeyHandler() {
        // Focus order for left and right keys: remote tiles by index, then the local border last.
        List<View> list = new ArrayList<>();
        list.addAll(remoteViewList);
        list.add(localBorderView);
        tvKeyCodePerform = new TVKeyCodePerform(list, null);
    }


    /**
     * The listener hands the wrapper to the core as video window once its rendering surface is
     * ready and binds mVideoSelf as preview once the preview surface is ready; destroy callbacks
     * do nothing.
     */
    private AndroidVideoWindowImpl newAndroidVideoWindowImpl(List<Integer> ssrcs) {

        return new AndroidVideoWindowImpl(mVideoView, surfaceViewList, mVideoSelf,
                new AndroidVideoWindowImpl.VideoWindowListener() {
                    public void onVideoRenderingSurfaceReady(
                            AndroidVideoWindowImpl vw, SurfaceView surface) {
                        LinphoneCore lc = LinphoneManager.getLc();
                        lc.setVideoWindow(vw);
                    }

                    public void onVideoRenderingSurfaceDestroyed(
                            AndroidVideoWindowImpl vw) {
                    }

                    public void onVideoPreviewSurfaceReady(
                            AndroidVideoWindowImpl vw, SurfaceView surface) {
                        LinphoneManager.getLc().setPreviewWindow(mVideoSelf);
                    }

                    public void onVideoPreviewSurfaceDestroyed(
                            AndroidVideoWindowImpl vw) {
                    }
                }, ssrcs
        );
    }


    /**
     * True when the core is gone, there is no current call, or the call is in CallEnd; any other
     * call state counts as running.
     */
    private boolean isCallEnd() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) {
            return true;
        }

        LinphoneCall call = lc.getCurrentCall();
        if (call == null) {
            return true;
        }

        LinphoneCall.State state = call.getState();
        if (state == LinphoneCall.State.CallEnd) {
            return true;
        }

        return false;
    }

    /**
     * All work is posted to the handler. A null screen or a null ssrc or media list hides every
     * remote tile and centres the local view as main picture; an ended call leaves the views
     * untouched.
     */
    private void refreshUI() {
        org.linphone.mediastream.Log.i("hute", "refreshUI");

        handler.post(() -> {
            Screen screen = ConferenceManager.ins().getScreen();
            if (screen == null) {
                org.linphone.mediastream.Log.i("hute", "screen is null");
                hideAllSurfaceLayouts();
                return;
            }
            List<Integer> ssrcs = screen.getSsrc();
            List<String> medias = screen.getMedia();
            if (ssrcs == null || medias == null) {
                org.linphone.mediastream.Log.i("hute", "medias or ssrcs null, ssrcs" + ssrcs);
                //为空时所有视频均不显示
                hideAllSurfaceLayouts();
                return;
            }
            if (isCallEnd()) {
                return;
            }

            // Pushes the padded ssrc list first so tile surfaces match the streams before the
            // views are rearranged.
            androidVideoWindowImpl.setSsrc(getIndex());
            // The local picture counts as shown only when the first media id is the local user's;
            // an empty list gives false.
            boolean selfVideoShown = !medias.isEmpty() && ConferenceManager.ins().isSelf(medias.get(0));

            if (LayoutConfigLoader.layoutMode == RulerConstruct.LAYOUT_MODE_VIDEO_IN_VIDEO) {
                showBigSelfOrSmall(medias, selfVideoShown);
            } else {
                exchangeAverageLayout(medias, selfVideoShown);
            }

            // Stored after the layout step so the next refresh sees this mode as the previous one.
            lastLayoutMode = LayoutConfigLoader.layoutMode;

            updateRemoteVideoStatus(medias, selfVideoShown);
            updateLocalSelfVideoStatus();

            // This runs after the layout steps, which may have shown the local view again, so full
            // screen stays free of the small self view. Self as the main picture is shown.
            if (isFullScreen) {
                showLocalVideo(selfVideoShown);
            }
            if (communicateCallback != null) {
                communicateCallback.doAction(CommunicateWithActivity.ACTION_UPDATE_USERNAME);
            }
        });
    }

    /**
     * Chooses a grid by tile count. The local view adds one tile unless its media id is already
     * first in the list. Example: three remote ids give 4 tiles and the 2x2 layout with
     * othersToShow 0; ids [self, a, b] give 3 tiles, the three-part layout and othersToShow 1.
     */
    private void exchangeAverageLayout(List<String> medias, boolean selfVideoShown) {
        if (CollectionUtill.isEmptyList(medias)) {
            return;
        }

        // A list holding only the local id needs no grid: the local view is centred and isBigSelf
        // keeps its value.
        if (medias.size() == 1 && selfVideoShown) {
            org.linphone.mediastream.Log.i("LayoutPainter", "show big self");
            scaleSelfToBig();
            return;
        }

        int memberCount;

        if (selfVideoShown) {
            isBigSelf = 1;
        } else {
            isBigSelf = -1;
        }

        memberCount = medias.size() + 1;

        org.linphone.mediastream.Log.i("LayoutPainter", "exchange before member num is " + memberCount);

        int othersToShow = 0;
        if (isBigSelf == 1) {
            memberCount = medias.size();
            othersToShow = 1;
        }

        org.linphone.mediastream.Log.i("LayoutPainter", "exchange start member num is " + memberCount);

        lastStreamCount = memberCount;

        // Counts 2 to 9 map to fixed layouts and anything above 9 falls to the nine-cell layout; a
        // count below 2 cannot reach here because the list is not empty.
        switch (memberCount) {
            case 2: {
                rulerList = RulerConstruct.generateHalfPartsLayout();
                break;
            }
            case 4: {
                rulerList = RulerConstruct.generateTianZiGeLayout();
                break;
            }
            case 6: {
                rulerList = RulerConstruct.generateSixPartsLayout();
                break;
            }
            case 5:
            case 7:
            case 8:
            case 9: {
                rulerList = RulerConstruct.generateSoudukuLayout();
                break;
            }
            case 3:
                rulerList = RulerConstruct.generatePinZiGeLayout();
                break;
            default: {
                rulerList = RulerConstruct.generateSoudukuLayout();
                break;
            }
        }

        LayoutPainter.exchangeLayout(getActivity(), remoteViewList, localVideoView, rulerList, othersToShow);
    }

    /**
     * 更新本地自视频的状况
     */
    private void updateLocalSelfVideoStatus() {
        // Without a self participant the defaults give a fixed name, the unmuted icon and a hidden
        // camera-status text.
        String selfName = "自己";
        boolean selfBeseen = true;
        boolean selfMute = false;
        Participant self = ConferenceManager.ins().getSelf();
        if (self != null) {
            selfName = self.getUser().getNickName();
            selfMute = self.isMute();
            selfBeseen = self.isBeSeen();
        }

        int muteImg = selfMute ? R.drawable.yinluo_mute : R.drawable.yinluo_unmute;
        textNameSelf.setText(selfName);
        imgMuteSelf.setImageResource(muteImg);

        // The camera-status text appears only when the local user is not seen, and stays hidden
        // otherwise.
        int visible = selfBeseen ? View.GONE : View.VISIBLE;
        textCameraStatus.setVisibility(visible);
    }

    /**
     * 更新远端视频状况
     */
    private void updateRemoteVideoStatus(List<String> medias, boolean selfVideoShown) {

        // Tile i takes media id i; when the local id is first, tile 0 is hidden and skipped
        // because the local view shows it. Example: [self, a, b] hides tile 0, fills and shows
        // tiles 1 and 2, hides tiles 3 to 8.
        if (CollectionUtill.isEmptyList(medias)) {
            return;
        }

        if (CollectionUtill.isEmptyList(remoteViewList)) {
            return;
        }

        int startIndex = 0;
        if (selfVideoShown) {
            remoteViewList.get(0).hide();
            startIndex = 1;
        }

        String mediaId;
        Participant participant;

        for (int i = startIndex; i < remoteViewList.size(); i++) {

            RemoteVideoView videoView = remoteViewList.get(i);
            if (i < medias.size()) {
                mediaId = medias.get(i);
                participant = ConferenceManager.ins().getParticipantByMediaId(mediaId);
                // An id with no known participant leaves that tile's labels and visibility as they
                // were.
                if (participant == null) {
                    continue;
                }

                videoView.changeMuteImg(muteIcon(participant),0);
                videoView.setMemberName(participant.getUser().getNickName());
                videoView.changeCameraStatus(participant.isBeSeen());
                // In full screen the other tiles still get fresh labels but stay hidden so only
                // the main tile is shown.
                if (isFullScreen && i > 0) {
                    continue;
                }

                videoView.show();
            } else {
                videoView.hide();
            }
        }
    }

    /**
     * 显示大小画面，主菜请求显示画面，则画面大屏，否则小屏
     */
    private void showBigSelfOrSmall(List<String> medias, boolean selfVideoShown) {
        // When the local id is first it becomes the main picture: entering from the grid mode
        // applies the big-self rulers, while staying in video-in-video only recentres the local
        // view.
        if (CollectionUtill.isEmptyList(medias)) {
            return;
        }

        if (selfVideoShown) {
            isBigSelf = 1;
            if (lastLayoutMode != RulerConstruct.LAYOUT_MODE_VIDEO_IN_VIDEO) {
                changeSelfToBig();
            } else {
                scaleSelfToBig();
            }
        } else {
            isBigSelf = -1;
            changeSelfToSmall();
        }
    }

    /**
     * 展示下面的小画面
     */
    private void showSmallVideos() {
        // refreshUI is only posted, so the local view is shown here first and the refresh runs
        // later with isFullScreen already false.
        refreshUI();


        if (isBigSelf == -1) {
            showLocalVideo(true);
        }
    }

    /**
     * 隐藏下面的小画面
     */
    private void hideSmallVideos() {

        // With the local picture main, every remote tile is hidden; otherwise tile 0 keeps the
        // main remote picture and the rest, plus the local view, are hidden.
        if (isBigSelf == 1) {
            for (int i = 0; i < remoteViewList.size(); i++) {
                remoteViewList.get(i).hide();
            }
        } else {
            for (int i = 1; i < remoteViewList.size(); i++) {
                remoteViewList.get(i).hide();
            }

            showLocalVideo(false);
        }

    }

    /**
     * 将自己的画面放到主屏
     */
    private void scaleSelfToBig() {
        // Centres the local view at the size LayoutPainter derives from the screen; for a
        // 1920x1080 screen and a size of 640x360 the origin is x (1920-640)/2 = 640, y
        // (1080-360)/2 = 360.
        int[] smallSize = LayoutPainter.autoMatchSmallVideoSize(screenWidth, screenHeight);
        // Stored in LayoutPainter's static fields so showLocalVideo restores the same surface size
        // after hiding.
        LayoutPainter.LOCAL_VIDEO_WIDTH = smallSize[0];
        LayoutPainter.LOCAL_VIDEO_HEIGHT = smallSize[1];

        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(smallSize[0], smallSize[1],
                (screenWidth - smallSize[0])/2,
                (screenHeight - smallSize[1])/2);

        localVideoView.setLayoutParams(params);
        mVideoSelf.getHolder().setFixedSize(smallSize[0],smallSize[1]);

        localBorderView.setVisibility(View.GONE);
    }

    /**
     * 将自己的画面缩小到小屏中
     */
    private void changeSelfToSmall() {
        // Rulers are built on first use and cached; othersToShow is 0 because no remote picture
        // replaces the local one.
        if (smallSelfRulerList == null) {
            smallSelfRulerList = RulerConstruct.generateVideoInVideoWithSmallSelf();
        }
        rulerList = smallSelfRulerList;

        LayoutPainter.exchangeLayout(getActivity(), remoteViewList, localVideoView, rulerList, 0);

        localBorderView.setVisibility(View.GONE);
    }

    /**
     * Reached from showBigSelfOrSmall after isBigSelf is set to 1, so othersToShow is 1 there; the
     * border is made invisible, which unlike GONE keeps its space.
     */
    private void changeSelfToBig() {
        if (bigSelfRulerList == null) {
            bigSelfRulerList = RulerConstruct.generateVideoInVideoWithBigSelf();
        }
        rulerList = bigSelfRulerList;
        int othersToShow = isBigSelf == 1 ? 1 : 0;

        LayoutPainter.exchangeLayout(getActivity(), remoteViewList, localVideoView, rulerList, othersToShow);

        localBorderView.setVisibility(View.INVISIBLE);
    }

    /**
     * Hiding also shrinks the preview surface buffer to 1x1, and showing restores the size last
     * stored by scaleSelfToBig.
     */
    private void showLocalVideo(boolean show) {
        if (show) {
            localVideoView.setVisibility(View.VISIBLE);
            //恢复显示自己的localview
            mVideoSelf.getHolder().setFixedSize(
                    LayoutPainter.LOCAL_VIDEO_WIDTH,
                    LayoutPainter.LOCAL_VIDEO_HEIGHT);
        } else {
            localVideoView.setVisibility(View.INVISIBLE);
            mVideoSelf.getHolder().setFixedSize(1, 1);
        }
    }

    /**
     * Never returns null: a missing screen or media list gives an empty list.
     */
    private List<String> getMedias() {
        List<String> medias = Collections.emptyList();
        Screen screen = ConferenceManager.ins().getScreen();
        if (screen != null) {
            medias = screen.getMedia();
            if (medias == null) {
                medias = Collections.emptyList();
            }
        }

        return medias;
    }

    /**
     * Sets the local mute icon from ConferenceManager's own mute flag without a full refresh.
     */
    public void changeSelfMuteIcon() {
        imgMuteSelf.setImageResource(muteIcon());
    }

    private int muteIcon(){
        boolean selfMute = false;
        if (ConferenceManager.ins().selfMute()) {
            selfMute = true;
        }

        return (selfMute) ? R.drawable.yinluo_mute : R.drawable.yinluo_unmute;
    }

    /**
     * A null participant counts as muted.
     */
    private int muteIcon(Participant participant) {
        boolean isMute = true;
        if (participant != null) {
            isMute = participant.isMute();
        }

        return (isMute) ? R.drawable.yinluo_mute : R.drawable.yinluo_unmute;
    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {
        // Takes the next camera id from LinphoneManager, sets it on the core, updates the call so
        // the new device is used, then rebinds the preview window; an ArithmeticException from
        // these calls is only logged.
        try {
            int cameraId = LinphoneManager.getInstance().getSwitchedCameraId();
            LinphoneCore lc = LinphoneManager.getLc();
            lc.setVideoDevice(cameraId);
            CallManager.getInstance().updateCall();
            if (mVideoSelf != null) {
                LinphoneManager.getLc().setPreviewWindow(mVideoSelf);
            }
        } catch (ArithmeticException ae) {
            org.linphone.mediastream.Log.e("Cannot swtich camera : no camera");
        }
    }

    /**
     * 隐藏所有远端画面，并将自己的画面放到主屏
     */
    private void hideAllSurfaceLayouts() {

        // Used when the screen data is missing: with no remote tiles the local picture becomes the
        // centred main one.
        for (int i = 0; i < remoteViewList.size(); i++) {
            remoteViewList.get(i).hide();
        }

        isBigSelf = 1;
        scaleSelfToBig();
    }


    /**
     * Does nothing without a core or a window wrapper; onResume passes the wrapper and onPause
     * passes null to detach rendering.
     */
    private void updateWindow(Object requestWindow) {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) {
            org.linphone.mediastream.Log.e("Cannot updateWindow because LinphoneCore is null");
            return;
        }

        if (androidVideoWindowImpl == null) {
            org.linphone.mediastream.Log.e("Cannot updateWindow because androidVideoWindowImpl is null");
            return;
        }

        // Locks on the wrapper so the window is not changed while another holder of that lock uses
        // it.
        synchronized (androidVideoWindowImpl) {
            LinphoneManager.getLc().setVideoWindow(requestWindow);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Context kept only for join and leave toasts; onDetach clears it so showStatusNotify then
        // does nothing.
        this.activity = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateWindow(androidVideoWindowImpl);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Key events are routed here only between onStart and onStop, under the class name as key.
        KeyEventManager.getInstance().regist(TAG, this);
    }

    @Override
    public void onStop() {
        super.onStop();

        KeyEventManager.getInstance().unRegist(TAG);
    }

    @Override
    public void onPause() {
        // The window is detached before the fragment pauses so the core stops rendering into
        // surfaces that may go away.
        updateWindow(null);
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }


    @Override
    public void onDestroy() {
        // Listener removed and pending posts dropped first so no queued refreshUI runs against the
        // views released below.
        ConferenceManager.ins().removeListener();
        handler.removeCallbacksAndMessages(null);
        LinphoneManager.getInstance().restoreFrontAsDefault();
        mVideoSelf = null;

        if (null != mVideoView) {
            mVideoView.setOnTouchListener(null);
            mVideoView = null;
        }

        if (androidVideoWindowImpl != null) {
            androidVideoWindowImpl.release();
            androidVideoWindowImpl = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean interceptAction(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Right and left move focus by one step and report the result; up clears focus and reports the
     * key as not handled; centre and enter click the focused view.
     */
    @Override
    public boolean handleAction(int keyCode, KeyEvent event) {
        org.linphone.mediastream.Log.i(TAG, " handleAction event" + KeyEvent.keyCodeToString(keyCode));
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (tvKeyCodePerform == null){
                    return false;
                }
                return tvKeyCodePerform.updateFocus(1);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (tvKeyCodePerform == null){
                    return false;
                }
                return tvKeyCodePerform.updateFocus(-1);
            case KeyEvent.KEYCODE_DPAD_UP:
                //不做处理，清除焦点
                clearTvKeyFocus();
                return false;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                tvKeyCodePerform.updateFocus(1);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (tvKeyCodePerform == null){
                    return false;
                }
                return tvKeyCodePerform.performClick();

            default:
                return false;
        }


        return false;
    }

    @Override
    public boolean dispatchAction(int keyCode, KeyEvent event) {
        return false;
    }

    public void clearTvKeyFocus() {
        if (tvKeyCodePerform == null) {
            return;
        }

        tvKeyCodePerform.clearFocus();
        allContainer.setFocusable(false);
        allContainer.setSelected(false);
    }

    /**
     * Returns a copy of the screen's ssrc list padded with -1 to nine entries, or nine -1 values
     * without screen data; example: [11, 22] becomes 11, 22 and seven -1. A list of more than nine
     * is not cut.
     */
    public List<Integer> getIndex() {
        Screen screen = ConferenceManager.ins().getScreen();
        if (screen == null ||screen.getSsrc() == null) {
            return new ArrayList<Integer>() {{
                add(-1);
                add(-1);
                add(-1);
                add(-1);
                add(-1);
                add(-1);
                add(-1);
                add(-1);
                add(-1);
            }};
        }

        List<Integer> list = new ArrayList<>(screen.getSsrc());

        /***补足9个屏幕****/
        int num = list.size();
        for (int i = num; i < 9; i++) {
            list.add(-1);
        }

        return list;
    }

    @Override
    public void onClick(View v) {
        // The container and the screen-share view only toggle the host's buttons; the local
        // surface and its border go to selfVideoClick.
        switch (v.getId()) {
            case R.id.video_container_all:
                selvirelOnClick(v);
                break;
            case R.id.surface_local:
            case R.id.local_border:
                //自己视频被点击
                selfVideoClick(v);
                break;
            case R.id.conference_selvirel_view:
                //投屏被点击
                selvirelOnClick(v);
                break;
        }

    }

    @Override
    public void leaveMember(List<Participant> members) {
        showStatusNotify(members, -1);
    }

    @Override
    public void joinMember(List<Participant> members) {
        showStatusNotify(members, 1);
    }

    /**
     * Type 1 means joined, any other value left. A single member is named; for several, the last
     * member's name is shown with the count, e.g. three members give that name and 3.
     */
    private void showStatusNotify(List<Participant> members, int type) {
        if (activity == null) return;
        if (members == null || members.size() == 0) return;
        final String tip = type == 1 ? "进入" : "离开";
        handler.post(() -> {
            String msg;
            if (members.size() == 1) {
                msg = members.get(0).getUser().getNickName() + " 已" + tip + "会议";
            } else {
                int len = members.size();
                msg = members.get(len -1).getUser().getNickName() + " ...等" + len + "位已" + tip + "会议";
            }
            ToastUtils.INSTANCE.showBottomToast(activity, msg);
        });
    }

    @Override
    public boolean onVideoClick(int streamId, RemoteVideoView videoView) {
        // In video-in-video mode tile 0 is the main picture and only toggles the buttons; other
        // tiles ask the host to swap them in. The click is always reported as consumed.
        if (LayoutConfigLoader.layoutMode == RulerConstruct.LAYOUT_MODE_VIDEO_IN_VIDEO) {
            if (streamId == 0) {
                //点击大视频，不可切换画面
                auotoShowMenu();
            } else {
                //切换画面逻辑
                videoLayoutClick(streamId);
            }
        } else {
            auotoShowMenu();
        }

        return true;
    }


    /**
     * Ignored when ViewUtils flags the click or no host callback is set. In video-in-video a small
     * local view asks the host to make it large, unless screen sharing is active, when a toast is
     * shown instead.
     */
    private void selfVideoClick(View v) {
        if (ViewUtils.isInvalidClick(v)) {
            return;
        }

        if (communicateCallback == null) {
            return;
        }

        if (LayoutConfigLoader.layoutMode != RulerConstruct.LAYOUT_MODE_VIDEO_IN_VIDEO) {
            communicateCallback.doAction(CommunicateWithActivity.ACTION_AUTO_HIDE_BTN);
            return;
        }

        org.linphone.mediastream.Log.i("previewClick and selfVideo is big = ", isBigSelf);
        if (isBigSelf == 1) {
            communicateCallback.doAction(CommunicateWithActivity.ACTION_AUTO_HIDE_BTN);
        } else {
            if (ConferenceManager.ins().isDesktopShare()) {
                ToastUtils.INSTANCE.showBottomToast(getActivity(), "当前正在投屏，不能切换画面");
                return;
            }
            communicateCallback.doAction(CommunicateWithActivity.ACTION_SWAP_LARGE_SCREEN);
        }
    }


    /**
     * Swap requests carry the tile's stream id as screen index and are refused with a toast while
     * screen sharing is active.
     */
    private void videoLayoutClick(int streamId){
        if (ConferenceManager.ins().isDesktopShare()) {
            ToastUtils.INSTANCE.showBottomToast(getActivity(), "当前正在投屏，不能切换画面");
            return;
        }
        if (communicateCallback != null) {
            ActionParam param = new ActionParam();
            param.setScreenIndex(streamId);
            communicateCallback.doAction(CommunicateWithActivity.ACTION_SWAP_SMALL_SCREEN, param);
        }

    }

    private void auotoShowMenu(){
        if (communicateCallback == null) {
            return;
        }
        communicateCallback.doAction(CommunicateWithActivity.ACTION_AUTO_HIDE_BTN);
    }

    /**
     * 投屏点击逻辑
     */
    private void selvirelOnClick(View view) {
        auotoShowMenu();
    }

    public void showOnlyLargeScreen() {
        if (isFullScreen) {
            return;
        }
    }

    /**
     * 切换大小屏模式，充满全屏还是正常显示
     */
    public void toggleLargeScreen() {
        // Has an effect only in video-in-video mode; in grid mode full screen is never entered.
        if (LayoutConfigLoader.layoutMode != RulerConstruct.LAYOUT_MODE_VIDEO_IN_VIDEO) {
            return;
        }

        isFullScreen = !isFullScreen;
        if (isFullScreen) {
            hideSmallVideos();
        } else {
            showSmallVideos();
        }
    }

    public void setCommunicateCallback(CommunicateWithActivity callback) {
        this.communicateCallback = callback;
    }

    /**
     * LayoutConfigLoader.layoutMode is static, so the new mode is seen by any code reading it; the
     * refresh then lays out the views again.
     */
    public void switchLayoutMode(){
        if (LayoutConfigLoader.layoutMode == RulerConstruct.LAYOUT_MODE_VIDEO_IN_VIDEO) {
            LayoutConfigLoader.layoutMode = RulerConstruct.LAYOUT_MODE_EQUATION;
            refreshUI();
        } else {
            LayoutConfigLoader.layoutMode = RulerConstruct.LAYOUT_MODE_VIDEO_IN_VIDEO;
            refreshUI();
        }
    }

    /**
     * Action codes sent to the host; ACTION_SWAP_SMALL_SCREEN comes with an ActionParam holding
     * the tile index, the others use the single-argument form.
     */
    public interface CommunicateWithActivity {
        int ACTION_AUTO_HIDE_BTN = 2020;
        int ACTION_TOGGLE_CALL_STATUS = 2021;
        int ACTION_UPDATE_USERNAME = 2022;
        int ACTION_SWAP_LARGE_SCREEN = 2023;
        int ACTION_SWAP_SMALL_SCREEN = 2024;

        /**
         * 做相应的界面状态切换
         */
        void doAction(int actionCode);

        /**
         * 做相应的界面状态切换
         */
        void doAction(int actionCode, ActionParam param);
    }
}
