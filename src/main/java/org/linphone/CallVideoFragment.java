/*
 * Shows a conference call's video: one full-screen remote surface, four small remote surfaces in a
 * strip, and the local camera preview, which moves between full screen and the fifth small slot.
 * ConferenceManager holds the current Screen, whose media list puts the big-window participant
 * first and the small-window participants after it. refreshUI reads that list on the handler
 * thread, hands the padded ssrc list to AndroidVideoWindowImpl, and updates names and mute icons.
 * The tri-state isBig and the isLargeScreen flag together decide which self and strip views are
 * visible. The video window is attached to the Linphone core in onResume and detached in onPause,
 * and pinch, scroll and double-tap change the current call's zoom.
 */
package org.linphone;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.linphone.compatibility.Compatibility;
import org.linphone.compatibility.CompatibilityScaleGestureDetector;
import org.linphone.compatibility.CompatibilityScaleGestureListener;
import org.linphone.conference.ConferenceManager;
import org.linphone.conference.ScreenChangedEvent;
import org.linphone.conference.data.Screen;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.dongle.utils.ViewUtils;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.ui.ScreenUtil;

/**
 * Click, gesture and scale callbacks are all implemented here, so pinch, scroll and double-tap
 * share one zoom state: mZoomFactor and the zoom centre.
 */
public class CallVideoFragment extends Fragment implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, CompatibilityScaleGestureListener, View.OnClickListener {
    private SurfaceView mVideoView;
    private SurfaceView mVideoSelf;
    private View videoLinearlayout;
    private CallActivity inCallActivity;
    private RelativeLayout mVideoLayoutSelf;
    /**
     * Zoom passed to LinphoneCall.zoomVideo; 1 means no zoom, and scroll panning is only allowed
     * above 1.
     */
    private float mZoomFactor = 1.f;
    /**
     * Zoom centre as fractions of the picture, kept in [0,1] by onScroll; both start at 0 and
     * become 0.5 only after resetZoom.
     */
    private float mZoomCenterX, mZoomCenterY;
    private CompatibilityScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    /**
     * Renders the streams into mVideoView, the small surfaces and mVideoSelf; created in
     * onCreateView and released in onDestroy.
     */
    private AndroidVideoWindowImpl androidVideoWindowImpl;
    /* Size of each small video window */
    private int width, height;

    /**
     * Parallel lists indexed by slot. Entries 0–3 are the remote small windows, which show medias
     * 1–4. Entry 4 is the local slot whose geometry mVideoSelf copies when the preview is small.
     * Loops that stop at size()-1 therefore touch only the remote slots.
     */
    private List<RelativeLayout> surfaceLayouts;
    private List<SurfaceView> surfaceViewList;
    private List<TextView> names;
    private List<ImageView> mutes;
    /**
     * Created when the fragment is constructed, so posted work runs on that thread's looper; every
     * view update triggered by a conference callback goes through it.
     */
    private Handler handler = new Handler();
    private ScreenChangedEvent screenChangedListener;
    private TextView mVideoName, videoNameSelf;
    private ImageView mVideoMute,mMuteSelf;
    private TextView videoNameSelfSmall;
    private ImageView muteSelfSmall;
    /**
     * Null until the preview has been laid out once, true while the preview fills the screen,
     * false while it sits in the small slot. showBigSelf and showSmallSelf skip the relayout when
     * it already matches, and null lets the first call of either proceed.
     */
    private Boolean isBig = null;
    private RelativeLayout videolayoutSelfSmall;
    /**
     * True while only the big window is shown and the small strip and small preview are hidden;
     * flipped by toggleLargeScreen.
     */
    private boolean isLargeScreen = false;
    private RelativeLayout mainLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video,container,false);
        mainLayout = view.findViewById(R.id.video_frame);
        mVideoView = view.findViewById(R.id.videoSurface);
        mVideoName = view.findViewById(R.id.nameSurface);
        mVideoMute = view.findViewById(R.id.mute_image);
        mVideoLayoutSelf = view.findViewById(R.id.videolayoutSelf);
        mVideoSelf = view.findViewById(R.id.videoSelf);
        // Draws above the big remote surface so the preview stays visible after it is shrunk into
        // the small slot.
        mVideoSelf.setZOrderOnTop(true);
        mVideoSelf.setZOrderMediaOverlay(true);  // Needed to be able to display control layout over

        videoNameSelf = view.findViewById(R.id.nameSelf);
        mMuteSelf = view.findViewById(R.id.mute_image_self);

        surfaceViewList = new ArrayList<>();
        names = new ArrayList<>();
        surfaceLayouts = new ArrayList<>();
        mutes = new ArrayList<>();

        SurfaceView surface1 = view.findViewById(R.id.video1);
        TextView name1 = view.findViewById(R.id.name1);
        RelativeLayout relativeLayout1 = view.findViewById(R.id.videolayout1);
        ImageView mute1 = view.findViewById(R.id.mute_image1);
        // Each remote small surface also draws on top; otherwise the full-screen remote surface
        // would cover it.
        fixZOrder(surface1);
        surfaceViewList.add(surface1);
        names.add(name1);
        surfaceLayouts.add(relativeLayout1);
        mutes.add(mute1);

        SurfaceView surface2 = view.findViewById(R.id.video2);
        TextView name2 = view.findViewById(R.id.name2);
        RelativeLayout relativeLayout2 = view.findViewById(R.id.videolayout2);
        ImageView mute2 = view.findViewById(R.id.mute_image2);
        fixZOrder(surface2);
        surfaceViewList.add(surface2);
        names.add(name2);
        surfaceLayouts.add(relativeLayout2);
        mutes.add(mute2);

        SurfaceView surface3 = view.findViewById(R.id.video3);
        TextView name3 = view.findViewById(R.id.name3);
        RelativeLayout relativeLayout3 = view.findViewById(R.id.videolayout3);
        ImageView mute3 = view.findViewById(R.id.mute_image3);
        fixZOrder(surface3);
        surfaceViewList.add(surface3);
        names.add(name3);
        surfaceLayouts.add(relativeLayout3);
        mutes.add(mute3);

        SurfaceView surface4 = view.findViewById(R.id.video4);
        TextView name4 = view.findViewById(R.id.name4);
        RelativeLayout relativeLayout4 = view.findViewById(R.id.videolayout4);
        ImageView mute4 = view.findViewById(R.id.mute_image4);
        fixZOrder(surface4);
        surfaceViewList.add(surface4);
        names.add(name4);
        surfaceLayouts.add(relativeLayout4);
        mutes.add(mute4);

        SurfaceView surface5 = view.findViewById(R.id.video5);
        videoNameSelfSmall = view.findViewById(R.id.name5);
        videolayoutSelfSmall = view.findViewById(R.id.videolayout5);
        muteSelfSmall = view.findViewById(R.id.mute_image5);
        // The fifth surface never shows video itself; it only provides the position and size that
        // showSmallSelf copies onto mVideoSelf.
        surface5.setVisibility(View.INVISIBLE);
        names.add(videoNameSelfSmall);
        surfaceLayouts.add(videolayoutSelfSmall);
        surfaceViewList.add(surface5);
        mutes.add(muteSelfSmall);

        // All slot layouts route to onClick, which turns the clicked slot into a swap request on
        // the activity.
        view.findViewById(R.id.videolayout1).setOnClickListener(this);
        view.findViewById(R.id.videolayout2).setOnClickListener(this);
        view.findViewById(R.id.videolayout3).setOnClickListener(this);
        view.findViewById(R.id.videolayout4).setOnClickListener(this);
        view.findViewById(R.id.videolayout5).setOnClickListener(this);
        mVideoLayoutSelf.setOnClickListener(this);
        videolayoutSelfSmall.setOnClickListener(this);

        // Built from the padded ssrc list. refreshUI is only posted from inside this call, so by
        // the time its work runs setSsrc finds this field assigned.
        androidVideoWindowImpl=newAndroidVideoWindowImpl(getIndex());

        videoLinearlayout = view.findViewById(R.id.linearlayout_surface);

        // A long press on the big remote video toggles the call status display on the activity.
        mVideoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                inCallActivity.toggleCallStatus();
                return true;
            }
        });

        // Consumes long presses on the preview so they trigger nothing further.
        mVideoSelf.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // Clicks rejected by ViewUtils.isInvalidClick are dropped; the rest restart the activity's
        // button auto-hide if an activity is bound.
        mVideoSelf.setOnClickListener((view1 -> {
            if (ViewUtils.isInvalidClick(view1)) {
                return;
            }
            if (null != inCallActivity) {
                inCallActivity.autoHideButton();
            }
        }));

        mVideoView.setOnClickListener((view1 -> {
            if (ViewUtils.isInvalidClick(view1)) {
                return;
            }
            if (null != inCallActivity) {
                inCallActivity.autoHideButton();
            }
        }));


        // Conference updates may arrive off the handler's thread, so both callbacks only post work
        // to the handler.
        screenChangedListener =new ScreenChangedEvent() {
            @Override
            public void notify(Screen screen) {
                CallVideoFragment.this.handler.post(() -> {
                    CallVideoFragment.this.refreshUI();
                });
            }

            @Override
            public void showOrHideSmallWindows() {
                handler.post(()->{
                    toggleLargeScreen();
                });
            }
        };

        // Registered here and removed in onDestroy, so the fragment follows screen changes while
        // it exists.
        ConferenceManager.ins().addListener(screenChangedListener);
        return view;
    }

    /**
     * Posts a UI refresh, then wraps the surfaces in a window object. Its listener hands the
     * rendering window to the core once that surface is ready, and sets mVideoSelf as the core's
     * preview window once the preview surface is ready. Both destruction callbacks do nothing.
     */
    private AndroidVideoWindowImpl newAndroidVideoWindowImpl(List<Integer> indexes ) {
        refreshUI();
        return new AndroidVideoWindowImpl(this.mVideoView, this.surfaceViewList, this.mVideoSelf,new AndroidVideoWindowImpl.VideoWindowListener() {
            @Override
            public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                LinphoneManager.getLc().setVideoWindow(vw);
            }

            @Override
            public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {

            }

            @Override
            public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                LinphoneManager.getLc().setPreviewWindow(mVideoSelf);
            }

            @Override
            public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {

            }
        } ,indexes);
    }

    /**
     * The work is posted, so callers may run on any thread. medias.get(0) is the participant for
     * the big window. If that is the local user, the preview goes full screen and the remote
     * overlay name and mute icon are hidden. Otherwise the preview shrinks and the big window is
     * labelled with that participant. Without both lists, the remote slots are emptied.
     */
    private void refreshUI() {
        handler.post(() -> {
            Screen screen = ConferenceManager.ins().getScreen();
            if (screen != null) {
                List<Integer> ssrcs = screen.getSsrc();
                List<String> medias = screen.getMedia();
                if (ssrcs != null && medias !=null) {
                    // The ssrc list is padded again on every refresh so the window object follows
                    // the current Screen.
                    androidVideoWindowImpl.setSsrc(getIndex());
                    // 显示大窗
                    if (ConferenceManager.ins().isSelf(medias.get(0))) {
                        showBigSelf();
                        mVideoName.setVisibility(View.INVISIBLE);
                        mVideoMute.setVisibility(View.INVISIBLE);
                    } else {

                        // 显示小窗
                        showSmallSelf();

                        mVideoView.setVisibility(View.VISIBLE);
                        mVideoName.setVisibility(View.VISIBLE);
                        mVideoName.setText(ConferenceManager.ins().findName(medias.get(0)));
                        mVideoMute.setVisibility(View.VISIBLE);
                        mVideoMute.setImageResource(muteIcon(medias.get(0)));
                    }
                    // The small slots are refreshed in both branches, since they depend only on
                    // the entries after the first.
                    updateSmallScreen(medias);
                    CallActivity.instance().updateUserName();
                } else {
                    Log.i("hute", "medias or ssrcs null, ssrcs"+ssrcs);
                    hideAllSurfaceLayouts();
                }
            } else {
                Log.i("hute", "screen is null");
                hideAllSurfaceLayouts();
            }
        });
    }

    /**
     * Small slot i shows medias[i+1], because entry 0 belongs to the big window. Example: three
     * medias fill slots 0 and 1 with medias 1 and 2 and hide slots 2 and 3. While isLargeScreen is
     * set, filled slots are not made visible but still receive the latest name and mute icon, so
     * showSmallVideos reveals current data.
     */
    private void updateSmallScreen(List<String> medias) {
        for (int i = 0; i < surfaceLayouts.size() -1 ; i++) {
            if (i+1 < medias.size()) {
                String media =  medias.get(i+1);

                if (!isLargeScreen) {
                    surfaceLayouts.get(i).setVisibility(View.VISIBLE);
                    surfaceViewList.get(i).setVisibility(View.VISIBLE);
                    mutes.get(i).setVisibility(View.VISIBLE);
                }
                mutes.get(i).setImageResource(muteIcon(media));
                names.get(i).setText(ConferenceManager.ins().findName(media));
                names.get(i).setSelected(true);
            } else {
                surfaceLayouts.get(i).setVisibility(View.GONE);
                surfaceViewList.get(i).setVisibility(View.GONE);
                mutes.get(i).setVisibility(View.GONE);
                names.get(i).setText("");
            }
        }
    }

    /**
     * The mute icon is updated before the early return, so a mute change still shows when the
     * layout is already big. The relayout itself runs later on mVideoSelf's message queue.
     */
    private void showBigSelf() {
        mMuteSelf.setImageResource(muteIcon());
        if (isBig != null && isBig) {
            return;
        }
        Log.i("hute","show big, refresh");
        isBig = true;
        mVideoSelf.post(() -> {
            videoNameSelf.setPadding(4, 4, 4, 4);
            DisplayMetrics dm = getDisplayMetrics();
            // 更新大窗
            // Copies, so the remote big window's params are not changed or shared.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) mVideoView.getLayoutParams());
            // The copy is sized to the adjusted display metrics, e.g. 1920 by 1080 on a 1920 by
            // 960 display.
            layoutParams.width = dm.widthPixels;
            layoutParams.height = dm.heightPixels;

            mVideoSelf.setLayoutParams(layoutParams);
            // Fixing the buffer size keeps the preview surface at full-screen resolution whatever
            // the layout measures.
            mVideoSelf.getHolder().setFixedSize(dm.widthPixels, dm.heightPixels);
            mVideoSelf.postInvalidate();

            // The parent layout gets its own copy, centred with no margins or padding, so the
            // preview fills the frame.
            RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(layoutParams);

            parentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            parentLayoutParams.setMargins(0, 0, 0, 0);
            mVideoLayoutSelf.setLayoutParams(parentLayoutParams);
            mVideoLayoutSelf.setPadding(0, 0, 0, 0);

            // Both calls make the frame lay itself out again with the new parameters.
            mainLayout.requestLayout();
            mainLayout.forceLayout();

            showBigSelfVisibility();

            videoNameSelf.setText(ConferenceManager.ins().selfName());

            // The remote big surface is hidden because the local preview now occupies its place.
            mVideoView.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * Used after a big relayout and when the strip returns, so the small-slot self frame and label
     * stay hidden while the preview is big.
     */
    private void showBigSelfVisibility() {
        mVideoLayoutSelf.setVisibility(View.VISIBLE);
        mVideoSelf.setVisibility(View.VISIBLE);
        videoNameSelf.setVisibility(View.VISIBLE);
        videoNameSelfSmall.setVisibility(View.INVISIBLE);
        videolayoutSelfSmall.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the strip and the four remote slots; the preview is hidden too unless it is full
     * screen, where it is the big content.
     */
    private void hideSmallVideos() {
        videoLinearlayout.setVisibility(View.INVISIBLE);
        for (int i = 0; i < surfaceViewList.size() - 1; i++) {
            surfaceViewList.get(i).setVisibility(View.GONE);
            surfaceLayouts.get(i).setVisibility(View.GONE);
        }
        if (!Boolean.TRUE.equals(isBig)) {
            hideAllSelfView();
        }
    }

    private void hideAllSelfView() {
        mVideoLayoutSelf.setVisibility(View.INVISIBLE);
        mVideoSelf.setVisibility(View.INVISIBLE);
        videoNameSelf.setVisibility(View.INVISIBLE);
        videolayoutSelfSmall.setVisibility(View.INVISIBLE);
        videoNameSelfSmall.setVisibility(View.INVISIBLE);
        muteSelfSmall.setVisibility(View.INVISIBLE);
    }

    /**
     * Restores the strip from the current Screen and re-applies the self visibility that matches
     * isBig. Call it only after isLargeScreen is cleared, since showSmallSelfVisibility hides all
     * self views while that flag is set.
     */
    private void showSmallVideos() {
        videoLinearlayout.setVisibility(View.VISIBLE);
        updateSmallScreen(getMedias());
        if (Boolean.TRUE.equals(isBig)) {
            showBigSelfVisibility();
        } else {
            showSmallSelfVisibility();
        }
    }

    /**
     * Returns an empty list when no Screen or media list exists, so updateSmallScreen then hides
     * all four remote slots.
     */
    private List<String> getMedias() {
        Screen screen = ConferenceManager.ins().getScreen();
        if (screen != null) {
            List<String> medias = screen.getMedia();
            if (medias != null) {
                return medias;
            }
        }
        return Collections.emptyList();
    }

    /**
     * In large-screen mode the small preview is hidden completely. Otherwise the full-screen self
     * name is hidden and the small-slot frame, name and mute icon are shown.
     */
    private void showSmallSelfVisibility() {
        if (isLargeScreen) {
            hideAllSelfView();
        } else {
            mVideoLayoutSelf.setVisibility(View.VISIBLE);
            mVideoSelf.setVisibility(View.VISIBLE);
            videoNameSelf.setVisibility(View.INVISIBLE);
            videolayoutSelfSmall.setVisibility(View.VISIBLE);
            muteSelfSmall.setVisibility(View.VISIBLE);
            videoNameSelfSmall.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of showBigSelf: the mute icon is always refreshed, the relayout only when the preview
     * is not already small. The preview takes its layout params from slot 4 but its size from
     * width and height, which resizeSurfaceview computes.
     */
    private void showSmallSelf() {
        muteSelfSmall.setImageResource(muteIcon());
        if (isBig != null && ! isBig) {
            return;
        }
        isBig = false;
        Log.i("hute", "show small, refresh");
        mVideoSelf.post(() -> {
            mVideoView.setVisibility(View.VISIBLE);

            videoNameSelf.setPadding(0, 0, 0, 0);
            SurfaceView surfaceView = surfaceViewList.get(4);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) surfaceView.getLayoutParams());
            layoutParams.width =  width;
            layoutParams.height = height;

            mVideoSelf.setLayoutParams(layoutParams);
            mVideoSelf.postInvalidate();

            RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) surfaceLayouts.get(4).getLayoutParams());
            // The padding insets the small preview by 8 pixels on each side.
            mVideoLayoutSelf.setPadding(8,8,8,8);
            mVideoLayoutSelf.setLayoutParams(parentLayoutParams);
            mVideoLayoutSelf.postInvalidate();
            showSmallSelfVisibility();
            // The full-screen label is cleared and the name moves to the small-slot label.
            videoNameSelf.setText("");
            videoNameSelfSmall.setText(ConferenceManager.ins().selfName());
        });
    }

    /**
     * Icon for the local user's mute state; the overload below does the same for a participant
     * uri.
     */
    private int muteIcon(){
        return ConferenceManager.ins().selfMute() ? R.drawable.yinluo_mute3 : R.drawable.yinluo_unmute3;
    }

    private int muteIcon(String uri){
        return ConferenceManager.ins().isMute(uri) ? R.drawable.yinluo_mute3 : R.drawable.yinluo_unmute3;
    }

    /**
     * Clears only the four remote slots' layouts and names; the self slot is left as it is.
     */
    private void hideAllSurfaceLayouts() {
        for (int i = 0; i < surfaceLayouts.size() -1 ; i++) {
            surfaceLayouts.get(i).setVisibility(View.GONE);

            names.get(i).setText("");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity is bound here, and onResume relies on it being set when it builds the
        // gesture detectors.
        inCallActivity = (CallActivity) getActivity();
        if(inCallActivity != null){
            inCallActivity.bindVideoFragment(this);
        }
    }

    /**
     * 初始化每个小窗口的大小
     */
    private void resizeSurfaceview() {
        // Does nothing without a call. width and height are computed only while either is 0. The
        // small width is the adjusted screen width minus 160 pixels, divided by five, and the
        // height keeps a 4:3 ratio. Example: 1920 pixels wide gives (1920-160)/5 = 352 and
        // 352*240/320 = 264.
        LinphoneCore lc = LinphoneManager.getLc();
        if (lc.getCallsNb() <= 0) {
            return;
        }
        LinphoneCall call = lc.getCurrentCall();
        if (call == null) {
            // Without a current call, the first call in the core's list is checked instead.
            call = lc.getCalls()[0];
            if (call == null) {
                return;
            }
        }
        DisplayMetrics dm = getDisplayMetrics();
        int smallWidth = (dm.widthPixels - 160)/5;
        // The big remote and preview buffers use the full adjusted display size.
        mVideoView.getHolder().setFixedSize(dm.widthPixels, dm.heightPixels);
        mVideoSelf.getHolder().setFixedSize(dm.widthPixels, dm.heightPixels);

        int videoWidth = width;
        int videoHeight = height;
        if (videoWidth == 0 || videoHeight == 0) {
            Log.i("hute","Video height is " + videoHeight + ", width is " + videoWidth);
            Log.i("hute","xdpi is " + dm.xdpi + ", ydpi is " + dm.ydpi);
            Log.i("hute","widthPixels is " + dm.widthPixels + ", heightPixels is " + dm.heightPixels);
            width = smallWidth;
            height = (int) (width * 240.0f/320.0f);
        }
        // Each surface, including the hidden fifth one, gets the small buffer size, and every name
        // is capped to the same width.
        for (SurfaceView surfaceView : surfaceViewList) {
            surfaceView.getHolder().setFixedSize(width, height);
        }

        for (TextView textView :
                names) {
            textView.setMaxWidth(width);
        }
        Log.d("hute", "Video preview size set to " + width + "x" + height);
        zoomVideo();
    }

    private void fixZOrder(SurfaceView video) {
        video.setZOrderOnTop(true);
        video.setZOrderMediaOverlay(true);
    }

    public void switchCamera() {
        try {
            int videoDeviceId = LinphoneManager.getLc().getVideoDevice();
            // Cycles to the next camera and wraps to 0 after the last one. With no cameras, the
            // modulo by zero throws the ArithmeticException caught below.
            videoDeviceId = (videoDeviceId + 1) % AndroidCameraConfiguration.retrieveCameras().length;
            LinphoneManager.getLc().setVideoDevice(videoDeviceId);

            // The call is updated so the new device takes effect, and the preview window is set
            // again for it.
            CallManager.getInstance().updateCall();

            if (mVideoSelf != null) {
                LinphoneManager.getLc().setPreviewWindow(mVideoSelf);
            }
        } catch (ArithmeticException ae) {
            org.linphone.mediastream.Log.e("Cannot swtich camera : no camera");
        }
    }

    /**
     * Reattaches the video window to the core as onResume does, under the same lock on mVideoView
     * that onPause takes when detaching.
     */
    public void resume() {
        if (androidVideoWindowImpl != null) {
            synchronized (mVideoView) {
                LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The call screen is forced to landscape on every resume.
        ScreenUtil.landscape(getActivity());

        if (androidVideoWindowImpl != null) {
            synchronized (mVideoView) {
                LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
            }
        }

        // Detectors are recreated on each resume with the activity bound in onStart.
        mGestureDetector = new GestureDetector(inCallActivity, this);
        mScaleDetector = Compatibility.getScaleGestureDetector(inCallActivity, this);

        resizeSurfaceview();
    }

    @Override
    public void onPause() {
        // The core stops rendering into the window before the fragment pauses; resume or onResume
        // attach it again.
        if (androidVideoWindowImpl != null) {
            synchronized (mVideoView) {
                LinphoneManager.getLc().setVideoWindow(null);
            }
        }
        super.onPause();
    }

    /**
     * Scales the picture against a 240 by 320 reference: the factor is the larger of 240/width and
     * 320/height, clamped to [0.1, 1000]. Example: 352 by 264 gives 0.68 and 1.21, so the factor
     * is 1.21. It is applied with centre (0, 1), and the stored zoom centre is left unchanged.
     */
    private void zoomVideo(){
        float ratio=1.0f/((float)width/240);
        float ratio2=1.0f/((float)height/320);
        mZoomFactor = Math.max(ratio,ratio2);
        mZoomFactor = Math.max(0.1f, Math.min(mZoomFactor, 1000f));

        Log.i("hute","mZoomFactor = "+mZoomFactor+"/mZoomCenterX="+mZoomCenterX+"/mZoomCenterY"+mZoomCenterY);

        LinphoneCall call= LinphoneManager.getLc().getCurrentCall();
        if(null!=call)
        call.zoomVideo(mZoomFactor, 0, 1);
    }

    @Override
    public boolean onScale(CompatibilityScaleGestureDetector detector) {
        // Multiplies the zoom by the pinch factor, then caps it at the larger of two ratios
        // against 16:9. The 9/16 products use integer division. Example: a 1920 by 1080 view gives
        // 1080/1080 = 1.0 and 1920/607 ≈ 3.16, so the zoom stays within [0.1, 3.16]. Returns false
        // when there is no current call.
        mZoomFactor *= detector.getScaleFactor();
        float ratio=(float)mVideoView.getHeight()/((mVideoView.getWidth() * 9) / 16);
        float ratio2=(float)mVideoView.getWidth()/((mVideoView.getHeight() * 9) / 16);
        mZoomFactor = Math.max(0.1f, Math.min(mZoomFactor, Math.max(ratio,ratio2)));

        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        if (call!=null) {
            call.zoomVideo(mZoomFactor, mZoomCenterX, mZoomCenterY);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onScroll(MotionEvent firstEvent, MotionEvent currentEvent, float deltaX,  float deltaY) {
        // Panning needs an established call and a zoom above 1. Each scroll event moves the centre
        // by 0.01 per axis, whatever the distance. The Y direction is the reverse of X, and both
        // values are clamped to [0,1] afterwards.
        if (!LinphoneUtils.isCallEstablished(LinphoneManager.getLc().getCurrentCall())) return false;

        if (mZoomFactor <= 1) {
            return false;
        }
        if(deltaX>0 && mZoomCenterX<1.f){
            mZoomCenterX += 0.01;
        }else if(deltaX<0 && mZoomCenterX>0.f){
            mZoomCenterX += -0.01;
        }
        if(deltaY<0 && mZoomCenterY<1.f){
            mZoomCenterY += 0.01;
        }else if(deltaY>0 && mZoomCenterY>0.f){
            mZoomCenterY += -0.01;
        }

        if(mZoomCenterX>1.f){
            mZoomCenterX = 1.f;
        }
        if(mZoomCenterX<0.f){
            mZoomCenterX = 0.f;
        }
        if(mZoomCenterY>1.f){
            mZoomCenterY = 1.f;
        }
        if(mZoomCenterY<0.f){
            mZoomCenterY = 0.f;
        }
        LinphoneManager.getLc().getCurrentCall().zoomVideo(mZoomFactor, mZoomCenterX, mZoomCenterY);
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Toggles between no zoom and the same 16:9-based factor that caps onScale. Any other
        // zoom, including a pinched one, resets to 1 with the centre at 0.5.
        if (!LinphoneUtils.isCallEstablished(LinphoneManager.getLc().getCurrentCall())) return false;

        if (mZoomFactor == 1) {
            float ratio=(float)mVideoView.getHeight()/((mVideoView.getWidth() * 9) / 16);
            float ratio2=(float)mVideoView.getWidth()/((mVideoView.getHeight() * 9) / 16);
            mZoomFactor = Math.max(ratio,ratio2);
        } else {
            resetZoom();
        }
        LinphoneManager.getLc().getCurrentCall().zoomVideo(mZoomFactor, mZoomCenterX, mZoomCenterY);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) { }

    @Override
    public boolean onFling(MotionEvent start, MotionEvent velocity, float dx, float dy) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) { }

    private void resetZoom() {
        mZoomFactor = 1.f;
        // Only onDoubleTap resets, so the centre stays at 0 until the first reset.
        mZoomCenterY = mZoomCenterX = 0.5f;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Unregisters the conference listener so no further screen change posts work here, then
        // releases the video window and both detectors.
        inCallActivity=null;
        ConferenceManager.ins().removeListener();
        mVideoSelf=null;
        if(mVideoView!=null){
            mVideoView.setOnTouchListener(null);
            mVideoView = null;
        }

        if(null!= androidVideoWindowImpl){
            androidVideoWindowImpl.release();
            androidVideoWindowImpl=null;
        }
        if(mGestureDetector!=null){
            mGestureDetector.setOnDoubleTapListener(null);
            mGestureDetector = null;
        }

        if(mScaleDetector!=null){
            mScaleDetector.destroy();
            mScaleDetector=null;
        }

        super.onDestroy();
    }

    public List<Integer> getIndex() {
        // Copies the Screen's ssrc list and pads it with -1 up to nine entries; e.g. three ssrcs
        // become those three followed by six -1 values. Without a Screen or ssrc list, a list
        // holding only -1 values is returned.
        Screen screen = ConferenceManager.ins().getScreen();
        if (screen != null) {
            List<Integer> ssrcs = screen.getSsrc();
            if (ssrcs != null) {
                List<Integer> result = new ArrayList<>(ssrcs);
                int size = result.size();
                for (int i=size; i < 9; i++) {
                    result.add(-1);
                }
                return result;
            }
        }
        return new ArrayList<Integer>(){{add(-1);add(-1);add(-1);add(-1);add(-1);add(-1);add(-1);}};
    }

    public DisplayMetrics getDisplayMetrics() {
        // Adds 120 pixels to the height when the display is wider than tall, and to the width
        // otherwise. resizeSurfaceview and showBigSelf size surfaces from this adjusted result;
        // e.g. 1920 by 960 becomes 1920 by 1080.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            displayMetrics.heightPixels += 120;
        } else {
            displayMetrics.widthPixels += 120;
        }
        return displayMetrics;
    }

    @Override
    public void onClick(View v) {
        // Slot layouts 1–4 ask the activity to swap the participant shown there, matching medias
        // 1–4. Both self layouts swap the local preview's size, and any other id falls through to
        // swapScreen(0).
        switch (v.getId()) {
            case R.id.videolayout1:
                CallActivity.instance().swapScreen(1);
                break;
            case R.id.videolayout2:
                CallActivity.instance().swapScreen(2);
                break;
            case R.id.videolayout3:
                CallActivity.instance().swapScreen(3);
                break;
            case R.id.videolayout4:
                CallActivity.instance().swapScreen(4);
                break;
            case R.id.videolayout5:
            case R.id.videolayoutSelf:
                CallActivity.instance().swapSelfLargeScreen();
                break;
            default:
                CallActivity.instance().swapScreen(0);
        }
    }

    public void showOnlyLargeScreen() {
        if (isLargeScreen) {
            return;
        }
    }

    public void toggleLargeScreen() {
        // Reached through the conference listener on the handler thread. The flag flips first
        // because showSmallVideos and the self visibility helpers read it.
        isLargeScreen = !isLargeScreen;
        if (isLargeScreen) {
            hideSmallVideos();
        } else {
            showSmallVideos();
        }
    }
}
