package org.linphone;

import android.app.Fragment;

/** Shows nothing. */
public class EmptyFragment extends Fragment {
}
