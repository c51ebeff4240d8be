/*
 * A frame for one remote video stream: a GL surface with a name label, a mute icon, a
 * camera-status label and a border, all inflated from a layout. LayoutPainter sets its position,
 * border and surface z-order. Callers set the stream id, name and status icons. show and hide
 * toggle both the frame and its surface, and showVideo picks between them from the hasVideo flag.
 * Touches and clicks are passed to an optional VideoClickListener together with the stream id.
 */
package com.priralio.code.ui.layout;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.linphone.R;
import org.linphone.mediastream.video.display.GL2JNIView;

public class RemoteVideoView extends FrameLayout {

	public static final String TAG = "RemoteVideoView";

	private View parentView;
	private View borderView;
	private TextView textName;
	private ImageView imgMuteStatus;
	private GL2JNIView surfaceView;
	private TextView textCameraStatus;
	private VideoClickListener videoClickListener;

	private boolean hasVideo = false;
	private long lastTouchTime = 0;

	public RemoteVideoView(@NonNull Context context) {
		super(context);
		init();
	}

	public RemoteVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RemoteVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init () {
		// With attachToRoot true the inflater returns this frame, so parentView is this view.
		parentView = LayoutInflater.from(getContext()).inflate(R.layout.item_remote_video, this, true);
		borderView = parentView.findViewById(R.id.item_remote_border);
		textName = (TextView) parentView.findViewById(R.id.item_remote_name);
		imgMuteStatus = (ImageView) parentView.findViewById(R.id.item_remote_mute);
		surfaceView = (GL2JNIView) parentView.findViewById(R.id.item_remote_video);
		textCameraStatus = (TextView) parentView.findViewById(R.id.text_camera_status);
		// lastOverTop starts false, so this first call goes through and puts the surface on top.
		// Later calls with an unchanged value return early and leave the surface alone.
		setOverTop(true);
	}

	private boolean lastOverTop = false;
	public void setOverTop(boolean overTop) {
		if(this.lastOverTop == overTop){
			return;
		}
		this.lastOverTop = overTop;
		surfaceView.setZOrderOnTop(overTop);
		surfaceView.setZOrderMediaOverlay(overTop);
	}


	public void setBorderWidth (int width) {
		borderView.setVisibility(GONE);
	}

	public void setHasVideo (boolean hasVideo) {
		this.hasVideo = hasVideo;
	}

	/**
	 * A null or empty name leaves the previous text and visibility as they were.
	 */
	public void setMemberName (String name) {
		if (!TextUtils.isEmpty(name)) {
			textName.setText(name);
			textName.setVisibility(VISIBLE);
		}

	}

	public void changeMuteImg (int imgRes, int visibility) {
		imgMuteStatus.setVisibility(visibility);
		// A resource of -1 keeps the current image. The visibility is applied in every case.
		if (imgRes != -1) {
			imgMuteStatus.setImageResource(imgRes);
		}
	}

	public void changeCameraStatus (boolean cameraStatus) {
		Log.i("changeCameraStatus", " " + cameraStatus);
		// True hides the camera-status text, and false shows it.
		if (cameraStatus)
			textCameraStatus.setVisibility(GONE);
		else
			textCameraStatus.setVisibility(VISIBLE);
	}

	public void showVideo () {
		// hasVideo stays false until setHasVideo(true), so before that this hides the view.
		if (hasVideo) {
			show();
		} else {
			hide();
		}
	}

	public void show () {
		parentView.setVisibility(VISIBLE);
		surfaceView.setVisibility(VISIBLE);
	}

	public void hide () {
		// Since parentView is this frame, the whole view collapses. The surface is set INVISIBLE
		// rather than GONE.
		parentView.setVisibility(GONE);
		surfaceView.setVisibility(INVISIBLE);
	}

	public GL2JNIView getSurfaceView () {
		return surfaceView;
	}

	public boolean hasVideo () {
		return hasVideo;
	}

	private int streamId;

	public void setStreamId(int streamId) {
		this.streamId = streamId;
	}

	public int getStreamId() {
		return streamId;
	}

	@Override
	public boolean performClick() {
		if (videoClickListener != null) {
			// When a listener is set, its result replaces the default click handling, so
			// super.performClick is not reached.
			return videoClickListener.onVideoClick(streamId, this);
		}

		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getEventTime() - lastTouchTime < 500) {
			Log.i("repeat-touch", event.toString());
			return false;
		}

		boolean touchConsume = false;

		// Only ACTION_DOWN reaches the listener. If the listener returns true the event is
		// consumed, and otherwise it falls through to FrameLayout's handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (videoClickListener != null) {
				touchConsume = videoClickListener.onVideoClick(streamId, this);
			}
		}

		if (touchConsume) {
			return true;
		}
		return super.onTouchEvent(event);


	}

	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		// The border's selected state follows focusability, and the border then requests focus.
		borderView.setSelected(focusable);

		borderView.setSelected(focusable);
		borderView.requestFocus();
	}

	public interface VideoClickListener {
		/**
		 * Returning true tells the view that the click or touch was handled.
		 */
		boolean onVideoClick(int streamId, RemoteVideoView videoView);
	}

	public void setVideoClickListener(VideoClickListener videoClickListener) {
		this.videoClickListener = videoClickListener;
	}
}
