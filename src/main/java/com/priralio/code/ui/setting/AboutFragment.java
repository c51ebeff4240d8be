/*
 * Shows the app's version label and release time, a Code 128 barcode of the device serial number,
 * and two log buttons that appear only when debug is enabled. onCreateView builds everything once.
 * createBarcode wraps createOneDCode, which encodes the serial with ZXing and paints the result
 * into a bitmap, and onDestroy recycles that bitmap. Seven quick taps on the version label,
 * counted by SevenClickListener, ask the hosting SettingsActivity to open develop mode, so this
 * fragment must be hosted by that activity. The log buttons hand off to MessengerBinding upload
 * and reset calls.
 */
package com.priralio.code.ui.setting;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priralio.code.util.DevicesUtill;
import com.priralio.code.util.ReleaseConfigLoader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.conference.MessengerBinding;
import org.linphone.mediastream.Log;

public class AboutFragment extends Fragment implements View.OnClickListener {
    /**
     * Kept in a field so onDestroy can recycle it; it is null when encoding failed.
     */
    private ImageView barCode;
    private Bitmap barCodeBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about, container, false);
        TextView tv = view.findViewById(R.id.about_android_version);
        String version = "LBG-release-" + DevicesUtill.getLocalVersionName(getActivity());
        TextView tvTime = view.findViewById(R.id.text_release_time);
        String time = ReleaseConfigLoader.getReleaseTime();
        // The release time comes from ReleaseConfigLoader, which SettingsActivity.start loads;
        // when the time is empty the label keeps the visibility set in the layout.
        if (!TextUtils.isEmpty(time)) {
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText("release at　" + time);
        }
        tv.setText(version);
        tv.setOnClickListener(new SevenClickListener());
        barCode = view.findViewById(R.id.bar_code);
        // Measures with unspecified size specs; the barcode below uses a fixed 750 by 250 pixels
        // rather than this measurement.
        barCode.measure(0, 0);
        // May be null if encoding fails, in which case setImageBitmap leaves the view without an
        // image.
        barCodeBitmap = createBarcode(750, 250);
        barCode.setImageBitmap(barCodeBitmap);

        View sendLogs = view.findViewById(R.id.send_log);
        sendLogs.setOnClickListener(this);
        // Both log controls use the same debug flag, which is read once when the view is created.
        sendLogs.setVisibility(LinphonePreferences.instance().isDebugEnabled() ? View.VISIBLE : View.GONE);

        View resetLog = view.findViewById(R.id.reset_log);
        resetLog.setOnClickListener(this);
        resetLog.setVisibility(LinphonePreferences.instance().isDebugEnabled() ? View.VISIBLE : View.GONE);



        return view;
    }

    /**
     * Encodes Build.SERIAL; a WriterException is printed and turned into null, so callers must
     * accept a null bitmap.
     */
    private Bitmap createBarcode(int barcodeWidth, int barcodeHeight){
        try {
            return createOneDCode(Build.SERIAL, barcodeWidth, barcodeHeight);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Bitmap createOneDCode(String content, int EWidth, int EHeight) throws WriterException {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        //Code 128编码条形码支持大小写
        BitMatrix bitMatrix = multiFormatWriter.encode(content, BarcodeFormat.CODE_128,EWidth, EHeight);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        // The array starts all zero, which is fully transparent in ARGB, so only set modules
        // become opaque black and the gaps stay transparent. Index y * width + x puts pixel (3, 2)
        // of a 750-wide matrix at 1503.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bitMatrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Keeps a sliding window of the last seven tap times. Each click shifts the array left, drops
     * the oldest entry and appends the current time. If the oldest entry is within 3000 ms of now,
     * seven taps fell inside three seconds. Example: taps at 0, 400, …, 2400 ms; at the seventh
     * tap mHits[0] is 0, which is at least 2400 - 3000, so the test passes.
     */
    private class SevenClickListener implements View.OnClickListener {

        static final int COUNTS = 7;

        static final long DURATION = 3 * 1000;

        long[] mHits = new long[COUNTS];

        /**
         * Latches once reached, so the toast shows only once; every later click still calls
         * openDevelopMode, which returns early when develop mode is already on.
         */
        boolean isOk = false;

        @Override
        public void onClick(View v) {
            System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
            mHits[mHits.length - 1] = SystemClock.uptimeMillis();
            if (!isOk && mHits[0] >= (SystemClock.uptimeMillis() - DURATION)) {
                isOk = true;
                String tips = "您已连续点击【" + mHits.length + "】次了！！！";
                Toast.makeText(getActivity(), tips, Toast.LENGTH_SHORT).show();
            }
            if (isOk) {
                ((SettingsActivity) getActivity()).openDevelopMode();
            }
        }
    }

    /**
     * Builds a chooser for an ACTION_SEND intent with the zip type, addressed to the bug-report
     * address resource and carrying only text. If no app can take it, the exception is logged and
     * nothing is shown to the user.
     */
    private void sendLogs(Context context, String infos) {
        String appName = context.getString(R.string.app_name);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(
                Intent.EXTRA_EMAIL,
                new String[] {context.getString(R.string.about_bugreport_email)});
        i.putExtra(Intent.EXTRA_SUBJECT, appName + " Logs");
        i.putExtra(Intent.EXTRA_TEXT, infos);

        i.setType("application/zip");

        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Log.e(ex);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; only the two log buttons register this fragment as their
        // listener.
        switch (v.getId()) {
            case R.id.send_log:
                MessengerBinding.uploadLogCollection(getActivity(),"sendlogbyuser","send log by user");
                break;
            case R.id.reset_log:
                MessengerBinding.resetLogCollection(getActivity());
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The isRecycled guard keeps the bitmap from being recycled twice; the ImageView must not
        // draw it after this.
        if(barCodeBitmap != null && !barCodeBitmap.isRecycled()){
            barCodeBitmap.recycle();
        }
    }
}
