/*
 * Shows the app's own version name, read from the package manager, on a settings row. Tapping the
 * row only shows a progress indicator, which hides itself after three seconds.
 */
package org.linphone.settings;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.linphone.R;
import org.linphone.mediastream.Log;

public class UpgradeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.upgrade_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        TextView version = view.findViewById(R.id.upgrade_version);
        try {
            // Asks for the installed package info of this same app; flag 0 requests no extra data.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            version.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version TextView keeps whatever text the layout gives it.
            Log.e(e, "cannot get version name");

        }
        View settingItem = view.findViewById(R.id.setting_item);
        View progress = view.findViewById(R.id.progress);
        settingItem.setOnClickListener(l -> {
            progress.setVisibility(View.VISIBLE);
            // Posted on the view itself, so it runs on the UI thread. Each tap posts its own hide,
            // so the first pending hide to fire clears the indicator.
            progress.postDelayed(() -> progress.setVisibility(View.GONE), 3000);
        });
    }
}
