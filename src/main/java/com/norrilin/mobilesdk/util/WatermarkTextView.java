package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * A TextView drawn turned a quarter turn clockwise, so the watermark reads along the side of a
 * portrait-locked camera screen. Its measured width and height are swapped to match.
 */
public class WatermarkTextView extends TextView {

    public WatermarkTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the two specs swapped, so the text is laid out for the turned space. The
        // measured result is then swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();
        // The shift right by the width before the 90 degree turn keeps the turned text inside the
        // view. Padding is then applied in the turned frame.
        canvas.translate(getWidth(), 0);
        canvas.rotate(90);
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        // Only the text layout is drawn, and it is null before the first layout pass.
        if (getLayout() != null) {
            getLayout().draw(canvas);
        }
        canvas.restore();
    }
}
