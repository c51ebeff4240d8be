/* Stand-in of the linphone SDK's scale-gesture listener. */
package org.linphone.compatibility;

public interface CompatibilityScaleGestureListener {
    boolean onScale(CompatibilityScaleGestureDetector detector);
}
