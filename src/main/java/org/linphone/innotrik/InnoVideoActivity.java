/*
 * Shows the video layout and puts a QrCodeFragment into its qr_container slot when the activity is
 * created.
 */
package org.linphone.innotrik;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import org.linphone.QrCodeFragment;
import org.linphone.R;

public class InnoVideoActivity extends AppCompatActivity {
  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_inno_video);
    // replace() keeps only one fragment in the container, and commitAllowingStateLoss avoids an
    // exception if state was already saved.
    getFragmentManager().beginTransaction()
        .replace(R.id.qr_container, new QrCodeFragment())
        .commitAllowingStateLoss();
  }
}
