/*
 * Shows a QR code that is fetched off the main thread and retried until it arrives. Once the view
 * exists, nameRunnable is posted to the handler, and it hands a MyNameRunnable to the
 * single-thread executor. The worker checks that the fragment is still attached, asks
 * QrCodeRequeter for the bitmap, then checks again. A null result posts nameRunnable again after
 * 3000 ms; a real bitmap is posted back to the handler to fill the ImageView. qrBitmap is shared
 * between the two threads: the worker writes it, and the posted lambda reads it.
 */
package org.linphone.settings;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.linphone.R;
import org.linphone.conference.QrCodeRequeter;
import org.linphone.mediastream.Log;

public class NameFragment extends Fragment {
    /**
     * One worker thread, so attempts run one after another and never overlap.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    /**
     * Bound to the looper of the thread that creates the fragment, so posted UI work runs there.
     */
    private Handler handler = new Handler();
    private ImageView qrCode;
    private Bitmap qrBitmap;
    /**
     * One instance is reused for every post, so the removeCallbacks in onDestroyView can match and
     * cancel it.
     */
    private Runnable nameRunnable = new NameBackgroundRunnable();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_account_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.back).setVisibility(View.GONE);
        view.findViewById(R.id.setting_old).setVisibility(View.GONE);
        qrCode = view.findViewById(R.id.set_qr_code);
        // Posted rather than called directly, so the first submit happens after onViewCreated
        // returns.
        handler.post(nameRunnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes only retries still queued on the handler. An attempt already running on the
        // executor still finishes and relies on its own removing, detached and view checks.
        handler.removeCallbacks(nameRunnable);
    }

    private class NameBackgroundRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // If the submit fails, the failure is only logged and no retry is scheduled.
                service.submit(new MyNameRunnable());
            } catch (Exception e) {
                Log.e("hute ", e.toString());
            }
        }
    }

    private class MyNameRunnable implements Runnable {

        @Override
        public void run() {
            if (NameFragment.this.isRemoving() || NameFragment.this.isDetached() || getView() == null) {
                Log.i("hute" , "isRemoving() || isDetached()");
                return;
            }
            QrCodeRequeter requeter = new QrCodeRequeter(getActivity());
            // Runs on the executor thread, so the lookup does not block the UI.
            qrBitmap = requeter.findSetNameQrCode();
            // Checked again because findSetNameQrCode may take long, and the fragment can start leaving
            // while it runs.
            if (NameFragment.this.isRemoving() || NameFragment.this.isDetached() || getView() == null) {
                Log.i("hute" , "isRemoving() || isDetached() setName ");
                return;
            }
            if (qrBitmap == null) {
                Log.i("hute" , "request qr code failed with bitmap null!");
                // After each null result, retries every 3000 ms until a bitmap arrives or the view
                // is gone.
                handler.postDelayed(nameRunnable, 3000);
                return;
            }
            // Views must be touched on the handler's thread; the lambda reads the field when it
            // runs.
            handler.post(() -> qrCode.setImageBitmap(qrBitmap));

        }
    }
}
