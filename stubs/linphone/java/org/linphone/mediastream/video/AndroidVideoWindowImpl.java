/*
 * Stand-in of the linphone engine's video window: tells its listener when the rendering and preview surfaces
 * become ready or go away. It renders as many streams as it has surfaces (the main one and the tiles) and refuses a
 * stream beyond them. The engine stand-in draws nothing on them.
 */
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class AndroidVideoWindowImpl {
    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private final SurfaceView rendering;
    private final SurfaceView preview;
    private final List<SurfaceView> tiles;
    private final SurfaceHolder.Callback renderingCallback;
    private final SurfaceHolder.Callback previewCallback;
    private List<Integer> ssrcs;

    public AndroidVideoWindowImpl(SurfaceView rendering, List<SurfaceView> tiles, SurfaceView preview,
                                  VideoWindowListener listener, List<Integer> ssrcs) {
        this.rendering = rendering;
        this.preview = preview;
        this.tiles = tiles;
        setSsrc(ssrcs);
        renderingCallback = new Callback(() -> listener.onVideoRenderingSurfaceReady(this, rendering),
                () -> listener.onVideoRenderingSurfaceDestroyed(this));
        previewCallback = new Callback(() -> listener.onVideoPreviewSurfaceReady(this, preview),
                () -> listener.onVideoPreviewSurfaceDestroyed(this));
        rendering.getHolder().addCallback(renderingCallback);
        if (preview != null) {
            preview.getHolder().addCallback(previewCallback);
        }
    }

    /** The stream (ssrc) each tile shows, -1 for none. */
    public synchronized void setSsrc(List<Integer> ssrcs) {
        int surfaces = tiles == null ? 1 : tiles.size() + (tiles.contains(rendering) ? 0 : 1);
        for (int i = surfaces; i < ssrcs.size(); i++) {
            if (ssrcs.get(i) != -1) {
                throw new IllegalStateException("no surface for stream " + ssrcs.get(i) + " of tile " + i);
            }
        }
        this.ssrcs = ssrcs;
    }

    public void release() {
        rendering.getHolder().removeCallback(renderingCallback);
        if (preview != null) {
            preview.getHolder().removeCallback(previewCallback);
        }
    }

    private static class Callback implements SurfaceHolder.Callback {
        private final Runnable ready;
        private final Runnable destroyed;

        Callback(Runnable ready, Runnable destroyed) {
            this.ready = ready;
            this.destroyed = destroyed;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            ready.run();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            destroyed.run();
        }
    }
}
