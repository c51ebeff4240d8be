/*
 * Shows an image inside a frame with an optional cover (a RadialGradientView) drawn over it, and
 * switches that cover on and off as a highlight. Each constructor reads the XML attributes first
 * and then inflates the layout, so the parsed values are already set when initView applies the
 * image, the margins and the cover visibility. After that, setHighLightActive and setFocusable are
 * the only ways to toggle the cover at runtime. Focus changes therefore show up as the highlight.
 */
package com.priralio.code.ui.highlight;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.linphone.R;

public class HLImageView extends FrameLayout {

    private int coverColor = Color.parseColor("#0294FF");
    private boolean highLightActive;
    private int borderType;
    private int imgSrc;
    /**
     * Margin in pixels on each side of the image. The hl_gap attribute replaces it through
     * getDimensionPixelSize, which converts the dimension to whole pixels.
     */
    private int padding = 24;

    private ImageView imageView;
    private RadialGradientView coverView;
    private View parentView;

    public HLImageView(Context context) {
        super(context);
        // With no attribute set the defaults stand: no image, highlight off and 24 px margins.
        initAttributeSet(context,null);
    }

    public HLImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributeSet(context, attrs);
    }

    public HLImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributeSet(context, attrs);
    }

    private void initAttributeSet(Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HLImageView);

            coverColor = typedArray.getColor(R.styleable.HLImageView_hl_cover, coverColor);
            highLightActive = typedArray.getBoolean(R.styleable.HLImageView_hl_on, highLightActive);
            borderType = typedArray.getInteger(R.styleable.HLImageView_hl_frame, borderType);
            // A missing hl_src gives 0, which initView treats as "leave the image unset".
            imgSrc = typedArray.getResourceId(R.styleable.HLImageView_hl_src, 0);
            padding = typedArray.getDimensionPixelSize(R.styleable.HLImageView_hl_gap, padding);

            typedArray.recycle();
        }
        initView(context);
    }

    private void initView(Context context) {
        // Because attachToRoot is true, the inflater returns this frame itself, so parentView is
        // this view and the children are looked up inside it.
        parentView = LayoutInflater.from(context).inflate(R.layout.item_highlight_imgview, this, true);
        imageView = (ImageView) parentView.findViewById(R.id.item_img);
        coverView = (RadialGradientView) parentView.findViewById(R.id.item_cover);

        FrameLayout.LayoutParams imgLayoutParam = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        imgLayoutParam.setMargins(this.padding, padding, padding, padding);
        imageView.setLayoutParams(imgLayoutParam);

        if (imgSrc != 0) {
            imageView.setImageResource(imgSrc);
        }

        if (highLightActive) {
            coverView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the cover counted in layout, so turning the
            // highlight off does not remove its space.
            coverView.setVisibility(INVISIBLE);
        }
    }

    public void setHighLightActive(boolean highLightActive) {
        this.highLightActive = highLightActive;
        // The margins are reapplied from the same padding value. setLayoutParams also requests a
        // new layout pass.
        FrameLayout.LayoutParams imgLayoutParam = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        imgLayoutParam.setMargins(this.padding, padding, padding, padding);
        imageView.setLayoutParams(imgLayoutParam);
        if (highLightActive) {
            coverView.setVisibility(VISIBLE);
        } else {
            coverView.setVisibility(INVISIBLE);
        }

        invalidate();
    }

    @Override
    public void setFocusable(boolean focusable) {
        // The value only drives the highlight. It is not passed to super, so the view's own
        // focusable flag is left as it was.
        this.setHighLightActive(focusable);
    }

    public void setImageResource(int resId) {
        if (imageView != null) {
            imageView.setImageResource(resId);
        }
    }
}
