/*
 * Reuses a generic setting-row layout to show one fixed row. The row's icon is hidden, it gets the
 * hot-settings label, and it has a switch that is forced on and cannot be changed. Nothing is read
 * from or saved to preferences.
 */
package org.linphone.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.linphone.R;

public class ScreenPushSettingsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_push_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ImageView iconItem = view.findViewById(R.id.icon_item);
        TextView textView = view.findViewById(R.id.text_item);
        Switch aSwitch = view.findViewById(R.id.icon_in);
        iconItem.setVisibility(View.GONE);
        textView.setText(R.string.hot_settings);
        aSwitch.setChecked(true);
        // Disabled after being checked, so the switch always shows on and the user cannot toggle
        // it.
        aSwitch.setEnabled(false);
    }
}
