/* Stand-in of the linphone SDK's compatibility helpers. */
package org.linphone.compatibility;

import android.content.Context;

public class Compatibility {
    public static CompatibilityScaleGestureDetector getScaleGestureDetector(Context context, CompatibilityScaleGestureListener listener) {
        return new CompatibilityScaleGestureDetector(context, listener);
    }
}
