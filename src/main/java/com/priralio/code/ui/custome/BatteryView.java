/*
 * Draws a battery icon: an outlined body across the left 91% of the width, a smaller cap in the
 * remaining strip, a fill bar sized by batteryPercent, and the percentage text centred over the
 * body. The three paints are built once at construction. setBatteryPercent recomputes the fill
 * colour and the text, then calls invalidate so the next onDraw uses them.
 */
package com.priralio.code.ui.custome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import org.linphone.mediastream.Log;

public class BatteryView extends View {

    private int  borderColor   = Color.rgb(255, 255, 255);
    private int  contentColor  = Color.rgb(0, 255, 0);
    private String batteryText;


    /**
     * 电池的电量 范围: 0-1
     */
    private float batteryPercent = 1.0f;

    /**
     * Stroke width of the outline, also used to inset the fill bar one pixel inside it.
     */
    private int boderWidth = 3;

    private Paint borderPaint;
    private Paint textPaint;
    private Paint contentPaint;

    public BatteryView(Context context) {
        super(context);
        initPaint();
    }

    public BatteryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public BatteryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(boderWidth);
        borderPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(borderColor);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setAntiAlias(true);

        contentPaint = new Paint();
        contentPaint.setColor(contentColor);
        contentPaint.setStyle(Paint.Style.FILL);
        contentPaint.setAntiAlias(true);

        // The default level of 1.0 gives the starting text "100%" and the translucent white fill.
        // getContentColor must run after contentPaint exists because it writes into that paint.
        getBatteryText();
        getContentColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        int left = 0;
        int top = 0;
        // The body ends at 91% of the width. With width 100 the body spans 0 to 91, and the cap
        // spans 91 to 100, between 30% and 70% of the height.
        int right = (int) (width * 0.91);
        int bottom = height;

        //画出电池主体部分
        canvas.drawRect(left, top, right, bottom, borderPaint);

        left = right;
        top = (int) (height * 0.3);
        right = width;
        bottom = (int) (height * 0.7);
        //画出电池顶部部分
        canvas.drawRect(left, top, right, bottom, borderPaint);


        left = boderWidth + 1;
        top = boderWidth + 1;
        // Only the inner width is scaled, from the inset. With width 100, border 3 and 0.5:
        // 4 + (91 - 3 - 1 - 4) * 0.5 = 45.5.
        float contentRight = left + ((int) (width * 0.91) - boderWidth - 1 - left) * batteryPercent;
        bottom = height - boderWidth - 1;

        canvas.drawRect(left, top, contentRight, bottom, contentPaint);

        // Text size is 60% of the height. The baseline is (height - size) * 0.4 + size, so height
        // 50 gives size 30 and baseline 38.
        float textSize = height * 0.6f;
        textPaint.setTextSize(textSize);

        float batteryTextWidth = textPaint.measureText(batteryText);

        int dRight = (int) (width * 0.91);
        // Centres the text over the body only, not the whole view including the cap.
        float xOffset = (dRight - batteryTextWidth) / 2f;

        float yOffset = (height - textSize) * 0.4f + textSize;

        canvas.drawText(batteryText, xOffset, yOffset, textPaint);
    }


    private void getBatteryText() {
        // The cast truncates, so 0.876 becomes 87 and the text reads "87%".
        int percent = (int) (batteryPercent * 100);
        batteryText = percent + "%";
    }

    /**
     * 根据当前电量的百分比改变电池的颜色:
     * 电池百分比 <20%  : 红色
     * 20% <= 电池百分比 <=30%  : 黄色
     * 电池百分比 >30%  : 半透明白色
     */
    private void getContentColor() {

        if (batteryPercent > 0.3f){
            contentColor = Color.argb(90,255,255,255);
        }else if (batteryPercent >= 0.20f && batteryPercent <= 0.3f) {
            contentColor = Color.rgb(255, 255, 0);
        } else if (batteryPercent < 0.20f) {
            contentColor = Color.rgb(255, 0, 0);
        }
        // Drawing reads the colour held in the paint, so changing the field alone would not change
        // the fill.
        contentPaint.setColor(contentColor);
    }

    /**
     * 设置电池电量信息
     *
     * @param percent 电池的电量 (0-1)
     */
    public void setBatteryPercent(float percent) {
        Log.i("StatusView", " refresh battery info " + percent);
        batteryPercent = percent;
        // Colour and text are both refreshed before invalidate, so the redraw sees both new
        // values.
        getContentColor();
        getBatteryText();
        invalidate();
    }
}
