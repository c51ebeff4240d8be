/* Stand-in of the linphone SDK's scale-gesture detector, over the platform's ScaleGestureDetector. */
package org.linphone.compatibility;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Unlike linphone's, this stub has no onTouchEvent, so nothing here feeds touches to the detector.
 */
public class CompatibilityScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final ScaleGestureDetector detector;
    private CompatibilityScaleGestureListener listener;

    CompatibilityScaleGestureDetector(Context context, CompatibilityScaleGestureListener listener) {
        this.listener = listener;
        detector = new ScaleGestureDetector(context, this);
    }

    @Override
    public boolean onScale(ScaleGestureDetector d) {
        return listener != null && listener.onScale(this);
    }

    public float getScaleFactor() {
        return detector.getScaleFactor();
    }

    public void destroy() {
        listener = null;
    }
}
