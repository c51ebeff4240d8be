/*
 * Shows one full-screen progress dialog with a see-through coloured backdrop and a custom layout,
 * and hides it at once or later. showProgress closes any open dialog before making a new one, so
 * the progress field tracks at most one. hideProgress(boolean, int) either posts the plain hide to
 * the handler after two seconds, or hides at once and shows a long toast.
 */
package org.linphone.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;
import android.widget.Toast;

import org.linphone.R;

public class AlronorProgressDialog {

    private final Context  context;
    private final Handler  handler;
    private ProgressDialog progress;

    public AlronorProgressDialog(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void showProgress(String tips) {
        // Dismisses any earlier dialog so it is not left open once the field is replaced.
        hideProgress();
        progress = ProgressDialog.show(context, null, tips);

        Drawable drawable = new ColorDrawable(ContextCompat.getColor(context, R.color.colorE));
        // An alpha of 200 out of 255 keeps the backdrop partly transparent.
        drawable.setAlpha(200);
        progress.getWindow()
                .setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        progress.getWindow().setBackgroundDrawable(drawable);
        progress.setContentView(R.layout.progress_dialog);
        progress.show();
    }

    public void hideProgress(boolean success, int errorTips) {
        if (success) {
            // On success the dialog stays visible for 2000 ms before the no-argument hideProgress
            // runs on the handler.
            handler.postDelayed(this::hideProgress, 2000);
        } else {
            hideProgress();
            // errorTips is passed to Toast.makeText as a string resource id.
            Toast.makeText(context, errorTips, Toast.LENGTH_LONG).show();
        }
    }

    public void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            // Clearing the field makes any later call, such as the delayed one, do nothing.
            progress = null;
        }
    }
}
