package org.linphone;

import android.app.Fragment;

/** HomeActivity's SETTINGS entry, which nothing requests; the settings pages are SettingsActivity's. */
public class SettingsFragment extends Fragment {
}
