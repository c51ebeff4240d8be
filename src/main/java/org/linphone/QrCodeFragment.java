/*
 * Shows an ImageView at once and fills it later. A background thread asks QrCodeRequeter for the
 * bitmap using the current conference token, then posts the result back to the view's UI thread.
 */
package org.linphone;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.linphone.conference.ConferenceManager;
import org.linphone.conference.QrCodeRequeter;

/** The device's QR code, fetched off the main thread. */
public class QrCodeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView qr = new ImageView(getActivity());
        QrCodeRequeter requeter = new QrCodeRequeter(getActivity());
        new Thread(() -> {
            // The token is read on the worker thread when it runs, not when the view is created.
            Bitmap bitmap = requeter.findBitmap(ConferenceManager.ins().getToken(), false);
            // View.post returns to the UI thread, where setImageBitmap may be called. If the
            // bitmap is null, the view stays empty.
            qr.post(() -> qr.setImageBitmap(bitmap));
        }).start();
        return qr;
    }
}
