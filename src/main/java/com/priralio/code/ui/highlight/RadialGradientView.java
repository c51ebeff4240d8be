/*
 * Paints a soft white glow that fades from the centre of the view outward. The view's size is
 * cached from measuring and from size changes, and onDraw builds a fresh radial gradient from that
 * size on every draw. The gradient fills either a circle or a rounded rectangle, depending on
 * borderType.
 */
package com.priralio.code.ui.highlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class RadialGradientView extends View {

    /**
     * The colour runs from white at alpha 0x99 at the centre to fully transparent white at the
     * gradient radius.
     */
    private int startColor = Color.argb(0x99, 0xff, 0xff, 0xff);
    private int endColor = Color.argb(0, 0xff, 0xff, 0xff);

    public static final int BORDER_TYPE_CIRCLE = 0;
    public static final int BORDER_TYPE_RADIUS = 1;

    private int borderType =  BORDER_TYPE_CIRCLE;
    /**
     * Used as both rx and ry of the rounded corners, in pixels.
     */
    private int borderRadius = 5; // if borderType is BORDER_TYPE_RADIUS
    private Paint coverPaint;
    private int width, height;

    public RadialGradientView(Context context) {
        super(context);
        initPaint();
    }

    public RadialGradientView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public RadialGradientView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint () {
        if (coverPaint == null) {
            coverPaint = new Paint();
        }
        coverPaint.setAntiAlias(true);
        coverPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // FILL makes drawCircle and drawRoundRect paint the interior, which is where the gradient
        // shows.
        coverPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The size is cached both here and in onSizeChanged, so drawCover works from the latest
        // known dimensions.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.width = w;
        this.height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCover(canvas);
    }

    private void drawCover(Canvas canvas) {
        // Integer halves give the centre and radius. For example, a 200x100 view has its centre at
        // (100,50) and a radius of min(100,50) = 50.
        int centerX = width/2;
        int centerY = height/2;
        RadialGradient radialGradient = new RadialGradient(
                centerX, centerY,
                Math.min(centerX, centerY),
                new int[] {
                        startColor,
                        endColor
                },
                null,
                Shader.TileMode.MIRROR
        );
        coverPaint.setShader(radialGradient);
        if (borderType == BORDER_TYPE_CIRCLE) {
            // The circle uses the same radius as the gradient, so its edge is exactly where the
            // colour reaches full transparency.
            canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY), coverPaint);
        } else if (borderType == BORDER_TYPE_RADIUS) {
            // Covers the whole view, unlike the circle, so on a non-square view the mirrored
            // gradient fills the parts outside the radius.
            RectF rectF = new RectF(0, 0, width, height);
            canvas.drawRoundRect(rectF, borderRadius, borderRadius, coverPaint);
        }
    }
}
