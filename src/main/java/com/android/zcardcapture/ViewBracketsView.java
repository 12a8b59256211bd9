package com.android.zcardcapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay that draws the four corner brackets of a card frame centred on the screen. The frame's
 * width over its height is the ratio given (0.637 for an ID card held upright on a portrait
 * screen). The view takes no touches, so taps reach the preview beneath it.
 */
public final class ViewBracketsView extends View {

    /**
     * Share of the view's width (or height, when that is the tighter side) that the frame fills.
     */
    private static final float FRAME_FILL = 0.9f;

    /**
     * Bracket arm length as a share of the frame's shorter side.
     */
    private static final float BRACKET_LENGTH = 0.15f;

    private final float ratio;
    private final Paint bracketPaint;
    private final RectF frame = new RectF();

    public ViewBracketsView(Context context, AttributeSet attrs, float ratio) {
        super(context, attrs);
        this.ratio = ratio;

        bracketPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bracketPaint.setColor(Color.WHITE);
        bracketPaint.setStyle(Paint.Style.STROKE);
        // SQUARE caps extend each arm by half the stroke at both ends, so the two arms of a corner
        // meet in a filled square rather than a notch.
        bracketPaint.setStrokeCap(Paint.Cap.SQUARE);
        // 6 dp; on a density 3 screen that is 18 px.
        bracketPaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);

        setClickable(false);
        setFocusable(false);
    }

    /**
     * The frame for a view of the given size: as wide as the fill allows, or as tall, whichever
     * keeps it on screen.
     */
    private RectF getFrame(int viewWidth, int viewHeight) {
        // Example, ratio 0.637 on a 1080 x 1920 view: width 972, height 1525.9, below 1728, so it
        // fits, with left 54 and top 197. On 1920 x 1080 the height 2712.7 exceeds 972, so the
        // height becomes 972 and the width 619.2.
        float frameWidth = viewWidth * FRAME_FILL;
        float frameHeight = frameWidth / ratio;
        if (frameHeight > viewHeight * FRAME_FILL) {
            frameHeight = viewHeight * FRAME_FILL;
            frameWidth = frameHeight * ratio;
        }
        float left = (viewWidth - frameWidth) / 2f;
        float top = (viewHeight - frameHeight) / 2f;
        return new RectF(left, top, left + frameWidth, top + frameHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Worked out on each draw, so a change of view size needs no extra handling.
        frame.set(getFrame(getWidth(), getHeight()));
        // For a 972 x 1525.9 frame the arm is 145.8 px.
        float arm = Math.min(frame.width(), frame.height()) * BRACKET_LENGTH;

        // top left
        canvas.drawLine(frame.left, frame.top, frame.left + arm, frame.top, bracketPaint);
        canvas.drawLine(frame.left, frame.top, frame.left, frame.top + arm, bracketPaint);
        // top right
        canvas.drawLine(frame.right, frame.top, frame.right - arm, frame.top, bracketPaint);
        canvas.drawLine(frame.right, frame.top, frame.right, frame.top + arm, bracketPaint);
        // bottom left
        canvas.drawLine(frame.left, frame.bottom, frame.left + arm, frame.bottom, bracketPaint);
        canvas.drawLine(frame.left, frame.bottom, frame.left, frame.bottom - arm, bracketPaint);
        // bottom right
        canvas.drawLine(frame.right, frame.bottom, frame.right - arm, frame.bottom, bracketPaint);
        canvas.drawLine(frame.right, frame.bottom, frame.right, frame.bottom - arm, bracketPaint);
    }
}
