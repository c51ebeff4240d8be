/*
 * Gives the engine a surface for the camera preview while the fragment is resumed, and takes it
 * away again on pause. Both steps go through one static helper that does nothing once the manager
 * is destroyed, so pausing during shutdown is harmless.
 */
package org.linphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.linphone.core.LinphoneCore;

/** The camera preview, full size, while resumed. */
public class PreviewFragment extends Fragment {
    private SurfaceView mPreview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPreview = new SurfaceView(getActivity());
        return mPreview;
    }

    @Override
    public void onResume() {
        super.onResume();
        setPreviewWindow(mPreview);
    }

    @Override
    public void onPause() {
        // The window is cleared before super.onPause, so the core stops drawing before the surface
        // can go away.
        setPreviewWindow(null);
        super.onPause();
    }

    private static void setPreviewWindow(SurfaceView view) {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        // A null core means the manager is gone, and in that case there is no window to set or
        // clear.
        if (lc != null) {
            lc.setPreviewWindow(view);
        }
    }
}
