/*
 * Places video views on an AbsoluteLayout using rulers measured in grid units of the screen.
 * initPaint adds the views once: ruler 0 goes to the first remote view, which serves as the
 * background, the last usable ruler goes to the local preview, and the rulers between go to the
 * following remote views. Remote views beyond the rulers are added hidden. exchangeLayout later
 * reassigns the rulers to a different run of remote views without adding anything. Each box is
 * sized in pixels, while its surface buffer is fixed to the largest 16:9 size that fits inside it.
 */
package com.priralio.code.ui.layout;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.priralio.code.util.CollectionUtill;
import com.priralio.code.util.PxDpUtils;

import java.util.ArrayList;
import java.util.List;

import org.linphone.R;

public class LayoutPainter {

	private final static String TAG = "LayoutPainter";

	/**
	 * Filled in by layoutLocalVideoView and read by initPaint when it adds the local view. Every
	 * layout pass replaces it.
	 */
	public static AbsoluteLayout.LayoutParams previewParams;

	/**
	 * The local preview's 16:9-fitted surface size from the last layout pass.
	 */
	public static int LOCAL_VIDEO_WIDTH;
	public static int LOCAL_VIDEO_HEIGHT;
	private static final int SMALL_VIDEO_MARGIN = 12;
	private static final int SMALL_VIDEO_border_width = 4;

	/**
	 * @param rulerList the first ruler is for background : the other rulers is for local video and remote video
	 */
	public static List<SurfaceView> initPaint(Activity activity, AbsoluteLayout absoluteLayout, List<RemoteVideoView> remoteViews, View localVideo, List<LayoutRuler> rulerList) {
		if (CollectionUtill.isEmptyList(remoteViews) || localVideo == null) {
			return null;
		}
		if (CollectionUtill.isEmptyList(rulerList)) {
			return null;
		}
		int remoteCount = remoteViews.size();
		int rulerCount = rulerList.size();

		// there is more rulers than videos need
		rulerCount = rulerCount > (remoteCount + 1) ? (remoteCount + 1) : rulerCount;
		// For example, 3 remote views and 6 rulers cap rulerCount at 4. Ruler 0 goes to remote 0,
		// rulers 1 and 2 go to remotes 1 and 2, ruler 3 goes to the local video, and no remote
		// view is left without a ruler.
		List<SurfaceView> surfaceViewList = new ArrayList<>();

		Point point = PxDpUtils.getScreenMetrics(activity);
		// One grid unit is the screen size divided by TOTAL_AVERAGE_NUM. Integer division drops
		// any remainder.
		int unitWidthPx = point.x / RulerConstruct.TOTAL_AVERAGE_NUM;
		int unitHeightPx = point.y / RulerConstruct.TOTAL_AVERAGE_NUM;

		/*
		 * put the background in remoteVideos index 0
		 */
		RemoteVideoView background = remoteViews.get(0);
		LayoutRuler bgRuler = rulerList.get(0);
		layoutRemoteView(background, bgRuler, unitWidthPx, unitHeightPx, 0);
		surfaceViewList.add(background.getSurfaceView());
		absoluteLayout.addView(background);

		/*
		 * put the last ruler for local video
		 */
		LayoutRuler localRuler = rulerList.get(rulerCount - 1);
		// This must run before the addView below, because it is what fills previewParams.
		layoutLocalVideoView(localVideo, localRuler, unitWidthPx, unitHeightPx);
		absoluteLayout.addView(localVideo, previewParams);

		for (int index = 1; index < rulerCount - 1; index ++) {
			LayoutRuler childRuler = rulerList.get(index);
			RemoteVideoView childView = remoteViews.get(index);
			layoutRemoteView(childView, childRuler, unitWidthPx, unitHeightPx, index);
			surfaceViewList.add(childView.getSurfaceView());
			absoluteLayout.addView(childView);
			// Views are hidden even after they get a ruler, and stay hidden until show or
			// showVideo is called on them.
			childView.hide();
		}

		// remote views without a ruler are added hidden
		for (int remoteIndex = rulerCount - 1;
			 remoteIndex < remoteViews.size(); remoteIndex ++) {
			// For example, 5 remote views and 3 rulers leave ruler 1 for remote 1 and ruler 2 for
			// the local video. This loop then adds remotes 2, 3 and 4 with no layout params from a
			// ruler.
			RemoteVideoView videoView = remoteViews.get(remoteIndex);
			surfaceViewList.add(videoView.getSurfaceView());
			absoluteLayout.addView(videoView);
			videoView.hide();
		}

		// Holds one surface per remote view, in view order. Null when any input is empty.
		return surfaceViewList;
	}


	/**
	 * @param rulerList the first ruler is for background : the other rulers is for local video and remote video
	 * @param preRemoteIndex index of the first remote view to lay out
	 */
	public static void exchangeLayout(Activity activity, List<RemoteVideoView> remoteViews, View localVideo, List<LayoutRuler> rulerList, int preRemoteIndex) {
		if (CollectionUtill.isEmptyList(remoteViews) || localVideo == null) {
			Log.e(TAG, "no child view!!!");
			return;
		}
		if (CollectionUtill.isEmptyList(rulerList)) {
			Log.e(TAG, "no child ruler!!!");
			return;
		}
		int remoteCount = remoteViews.size();
		int rulerCount = rulerList.size();

		// there is more rulers than videos need
		rulerCount = rulerCount > (remoteCount + 1) ? (remoteCount + 1) : rulerCount;

		Point point = PxDpUtils.getScreenMetrics(activity);
		int unitWidthPx = point.x / RulerConstruct.TOTAL_AVERAGE_NUM;
		int unitHeightPx = point.y / RulerConstruct.TOTAL_AVERAGE_NUM;


		// Consecutive remote views starting at preRemoteIndex get rulers 0 to rulerCount-2. With 4
		// remotes, 3 rulers and preRemoteIndex 1, remotes 1 and 2 get rulers 0 and 1, and ruler 2
		// goes to the local video. preRemoteIndex plus rulerCount-1 must not exceed
		// remoteViews.size().
		for (int index = 0; index < rulerCount - 1; index ++) {
			LayoutRuler childRuler = rulerList.get(index);
			RemoteVideoView childView = remoteViews.get(preRemoteIndex);
			layoutRemoteView(childView, childRuler, unitWidthPx, unitHeightPx, index);
			preRemoteIndex ++;
		}

		LayoutRuler localRuler = rulerList.get(rulerCount - 1);
		layoutLocalVideoView(localVideo, localRuler, unitWidthPx, unitHeightPx);
	}


	/**
	 * @param pwUnite the unit size of width
	 * @param phUnite the unit size of height
	 */
	private static void layoutRemoteView(RemoteVideoView remoteVideoView, LayoutRuler rulerContrainer, int pwUnite, int phUnite, int index) {
		// Ruler units are scaled to pixels and truncated. The view takes the full box, while the
		// surface buffer below is fixed to the 16:9 size inside it.
		int rulerWidth = (int) (rulerContrainer.getWidth() * pwUnite);
		int rulerHeight = (int) (rulerContrainer.getHeight() * phUnite);
		int[] autoMatchSize = autoMatchSmallVideoSize(rulerWidth, rulerHeight);
		int x = (int) (rulerContrainer.getxPosition() * pwUnite);
		int y = (int) (rulerContrainer.getyPosition() * phUnite);
		AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(rulerWidth, rulerHeight, x, y);
		Log.i(TAG, "small x = " + layoutParams.x);
		Log.i(TAG, "small y = " + layoutParams.y);
		Log.i(TAG, "small width = " + layoutParams.width);
		Log.i(TAG, "small height = " + layoutParams.height);
		remoteVideoView.setLayoutParams(layoutParams);
		remoteVideoView.setBorderWidth(rulerContrainer.getBorderWdith());

		SurfaceHolder holder = remoteVideoView.getSurfaceView().getHolder();
		holder.setFixedSize(autoMatchSize[0], autoMatchSize[1]);


		boolean overTop = false;
		// A ruler wider and taller than 22 units counts as large. Large views are put under other
		// surfaces, and any smaller one is placed on top of them.
		if (rulerContrainer.getWidth() > 22 && rulerContrainer.getHeight() > 22) {
			overTop = true;
		}
		Log.i(TAG, "remote video index " + index + "over top " + !overTop);
		remoteVideoView.setOverTop(!overTop);
	}


	/**
	 * @param pwUnite the unit size of width
	 * @param phUnite the unit size of height
	 */
	private static void layoutLocalVideoView(View localVideoView, LayoutRuler rulerContrainer, int pwUnite, int phUnite) {
		int rulerWidth = (int) (rulerContrainer.getWidth() * pwUnite);
		int rulerHeight = (int) (rulerContrainer.getHeight() * phUnite);
		int[] autoMatchSize = autoMatchSmallVideoSize(rulerWidth, rulerHeight);
		LOCAL_VIDEO_WIDTH = autoMatchSize[0];
		LOCAL_VIDEO_HEIGHT = autoMatchSize[1];

		previewParams = new AbsoluteLayout.LayoutParams(rulerWidth, rulerHeight,
				(int) (rulerContrainer.getxPosition() * pwUnite), (int) (rulerContrainer.getyPosition() * phUnite));
		Log.i(TAG, "preview x = " + previewParams.x);
		Log.i(TAG, "preview y = " + previewParams.y);
		Log.i(TAG, "preview width = " + previewParams.width);
		Log.i(TAG, "preview height = " + previewParams.height);

		SurfaceView localSurface = (SurfaceView) localVideoView.findViewById(R.id.surface_local);

		View borderView = localVideoView.findViewById(R.id.local_border);
		// A border width of -1 hides the local border. Any other value shows it with a fixed 4 px
		// padding, whatever the width is.
		if (rulerContrainer.getBorderWdith() == -1) {
			borderView.setVisibility(View.GONE);
		} else {
			borderView.setVisibility(View.VISIBLE);
			borderView.setPadding(SMALL_VIDEO_border_width, SMALL_VIDEO_border_width, SMALL_VIDEO_border_width, SMALL_VIDEO_border_width);
		}

		Log.i(TAG, "local video width = " +  autoMatchSize[0]);
		Log.i(TAG, "local video height = " + autoMatchSize[1]);
		// The local buffer size matches LOCAL_VIDEO_WIDTH and LOCAL_VIDEO_HEIGHT set above.
		localSurface.getHolder().setFixedSize(autoMatchSize[0], autoMatchSize[1]);
		localVideoView.setLayoutParams(previewParams);

	}



	/**
	 * auto match Video Size to a 16:9 area inside the given size
	 */
	public static int[] autoMatchSmallVideoSize(int vWidth, int vHeight) {
		int[] videoSize = new int[2];
		int autoWidth = vWidth;
		int autoHeight = vHeight;

		// The function compares the aspect ratio without division. For a 400x100 box, 3600 > 1600,
		// so the box is wider than 16:9 and the width becomes 100*16/9 = 177, giving 177x100. For
		// a 1920x1200 box the else branch gives a height of 1920*9/16 = 1080, giving 1920x1080.
		if (vWidth * 9 > vHeight * 16) {
			// The ternary keeps the result from growing past the given size, even after integer
			// rounding.
			autoWidth = (vHeight * 16 / 9) > vWidth ? vWidth : (vHeight * 16 / 9) ;
		} else {
			autoHeight = (vWidth * 9 / 16) > vHeight ? vHeight : (vWidth * 9 / 16) ;
		}

		videoSize[0] = autoWidth;
		videoSize[1] = autoHeight;
		return videoSize;
	}


}
