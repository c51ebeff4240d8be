/*
 * A LinearLayout that inflates layout_loading_view into itself when built and keeps a reference to
 * its progress bar. Beyond the constructors it exposes no methods.
 */
package com.priralio.code.ui.custome;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.linphone.R;

public class LoadingView extends LinearLayout {

    private View parentView;

    private ProgressBar progressBar;

    public LoadingView(Context context) {
        super(context);
        initView(context);
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context mContext) {
        // With attachToRoot set to true, the layout's views become children of this view, and the
        // returned view is this layout, so the lookup below searches it.
        parentView = LayoutInflater.from(mContext).inflate(R.layout.layout_loading_view, this, true);
        progressBar = (ProgressBar)parentView.findViewById(R.id.loading_progress_bar);

    }


}
