package org.linphone;

import android.app.Activity;

/** Opened by HomeActivity while an outgoing call is set up; its screen is written with the call screen. */
public class CallOutgoingActivity extends Activity {
}
