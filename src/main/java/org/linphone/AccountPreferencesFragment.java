/*
 * Shows one saved SIP account as a single line of text, user@domain, looked up by the index passed
 * in the "Account" argument.
 */
package org.linphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The SIP account given by the "Account" argument: its user and domain. */
public class AccountPreferencesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with arguments holding this index.
        int n = getArguments().getInt("Account");
        LinphonePreferences prefs = LinphonePreferences.instance();
        TextView view = new TextView(getActivity());
        view.setText(prefs.getAccountUsername(n) + "@" + prefs.getAccountDomain(n));
        return view;
    }
}
