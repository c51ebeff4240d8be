/*
 * Draws an animated sine wave on a background thread. startWave and stopWave control the thread,
 * and the surface callbacks turn drawing on and off. Drawing needs both a running thread and a
 * ready surface. While the surface is gone, the thread keeps looping but draws nothing, and it
 * resumes drawing when the surface returns. scale, the ready flag and the thread reference are
 * volatile because the UI thread and the drawing thread both use them.
 */
package org.linphone.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A sine wave drawn on its own thread while the surface exists; setScale (any thread) sets its
 * height, 1 being a third of the view.
 */
public class WaveView extends SurfaceView implements SurfaceHolder.Callback {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Read once per frame, so a change shows in the next frame, about 20 ms later.
     */
    private volatile float scale = 1f;
    private volatile boolean surfaceReady;
    private volatile Thread drawer;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        paint.setStyle(Paint.Style.STROKE);
        // 3 dp; for example, 6 px at a density of 2.0.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public synchronized void startWave() {
        // Synchronized together with stopWave, so at most one drawing thread exists at a time.
        if (drawer != null) return;
        drawer = new Thread(() -> {
            float phase = 0;
            // The loop ends when stopWave replaces or clears the field. A new thread started later
            // does not keep the old one running.
            while (drawer == Thread.currentThread()) {
                if (surfaceReady) {
                    draw(phase);
                    // Moves the wave 0.2 radians per frame, which is about 10 radians per second
                    // at 20 ms per frame.
                    phase += 0.2f;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // stopWave interrupts the sleep, so the thread exits at once and does not wait
                    // for the next check.
                    return;
                }
            }
        }, "WaveView");
        drawer.start();
    }

    public synchronized void stopWave() {
        Thread t = drawer;
        // Cleared before the interrupt, so a thread that is awake at this moment sees that it is
        // no longer current and leaves the loop.
        drawer = null;
        if (t != null) t.interrupt();
    }

    private void draw(float phase) {
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        // lockCanvas returns null when the surface cannot be drawn on, and then this frame is
        // skipped.
        if (canvas == null) return;
        try {
            // Clears the whole surface to transparent before each frame, so earlier waves do not
            // remain on screen.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int w = getWidth(), h = getHeight();
            // For example, with h = 300 and scale 1, the amplitude is 50, so the wave spans 100
            // px, a third of the height.
            float amplitude = h / 6f * scale;
            path.reset();
            for (int x = 0; x <= w; x += 4) {
                // x × 4π / w gives two full periods across the width. Math.max stops a width of 0
                // from dividing by zero. Points are 4 px apart.
                float y = h / 2f + amplitude * (float) Math.sin(x * 4 * Math.PI / Math.max(w, 1) + phase);
                if (x == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
        } finally {
            // In finally, so the canvas is unlocked even if drawing throws.
            holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
