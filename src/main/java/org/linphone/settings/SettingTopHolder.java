/*
 * Wraps the title text and back button of the settings activity header, so screens can set the
 * title and the back action.
 */
package org.linphone.settings;

import android.view.View;
import android.widget.TextView;

import com.priralio.code.ui.setting.SettingsActivity;
import com.alronor.enginth.R;

public class SettingTopHolder {
    private final TextView nameView;
    private View back;

    /**
     * The views are looked up once, so the activity's content view must already be set when this
     * is built.
     */
    public SettingTopHolder(SettingsActivity activity) {
        nameView = activity.findViewById(R.id.settings_name);
        back = activity.findViewById(R.id.settings_back);
    }

    /**
     * name is a string resource id, not text.
     */
    public void setName(int name) {
        nameView.setText(name);
    }

    public void setBackListener(View.OnClickListener onClickListener) {
        back.setOnClickListener(onClickListener);
    }
}
