/*
 * Draws a face-capture overlay that dims the screen outside a centred oval and prints instruction
 * text in that dimmed area. The text, its paints and its margins are pulled from the SDK
 * controller singleton when the view is built. A caller passes a detection rectangle through
 * setFrame and calls drawTouchLine to schedule a redraw. Each onDraw then outlines that rectangle
 * in red and, only while it is non-empty, adds the sub-instruction line.
 */
package com.android.zcardcapture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;

public final class FaceCaptureView extends View {

    private static final String TAG = FaceCaptureView.class.toString();
    private Paint mTransparentPaint;
    private Paint mSemiBlackPaint;

    /**
     * Red 30px stroke used to outline the rectangle passed to setFrame.
     */
    private Paint paint;
    private Rect frame;
    private Rect oldFrame;
    private Paint textPaint;
    private float textLeft;
    private float textTop;
    private String instructionText;

    private Paint subtextPaint;
    private float subtextLeft;
    private float subtextTop;
    private String subInstructionText;

    private Paint clearPaint;

    public FaceCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();

    }

    private void initPaints() {
        mTransparentPaint = new Paint();
        mTransparentPaint.setColor(Color.TRANSPARENT);
        mTransparentPaint.setStrokeWidth(1000);

        mSemiBlackPaint = new Paint();
        mSemiBlackPaint.setColor(Color.TRANSPARENT);
        mSemiBlackPaint.setStrokeWidth(1000);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(30);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setStyle(Paint.Style.STROKE);
        clearPaint.setStrokeWidth(30);

        // Instruction and sub-instruction settings are read only here, in the constructor; onDraw
        // uses just these fields.
        NorrilinAndroidMobileSDKController sdkController = NorrilinAndroidMobileSDKController.getInstance();

        this.textLeft = sdkController.getInstructionMarginLeft();
        this.textTop = sdkController.getInstructionMarginTop();
        this.textPaint = sdkController.getInstructionPaint();
        this.instructionText = sdkController.getInstructionText();

        this.subtextLeft = sdkController.getSubInstructionMarginLeft();
        this.subtextTop = sdkController.getSubInstructionMarginTop();
        this.subtextPaint = sdkController.getSubInstructionPaint();
        this.subInstructionText = sdkController.getSubInstructionText();
    }

    private Path mPath = new Path();


    /**
     * Stored by reference and read at the next onDraw; a null or empty rectangle leaves out both
     * the red outline and the sub-instruction.
     */
    public void setFrame(Rect frame) {
        this.frame = frame;
    }


    @Override
    public void onDraw(Canvas canvas) {
        // Any exception thrown while drawing is caught and dropped, so a failed draw leaves the
        // overlay partly painted instead of propagating.
        try {


            if (frame != null && !frame.isEmpty()) {
                this.oldFrame = this.frame;
                canvas.drawRect(frame, paint);
            }

            int width = canvas.getWidth();
            int height = canvas.getHeight();

            // The oval is 90% of the shorter canvas side wide and 1.5 times that tall; a 1080x1920
            // canvas gives 972 by 1458, offset by 54 and 231 to centre it.
            float rectWidth = (float) (Math.min(width , height) * 0.9);
            float rectHeight = (float) (rectWidth * 1.5);

            // Large screens get a flatter oval, 1.2 times the width, for example 1166.4 instead of
            // 1458 for a width of 972.
            if ( isTabletDevice(this.getContext())) {
                rectHeight = (float) (rectWidth * 1.2);
            }

            // compute horizontal and vertical offsets to center the oval
            float xOffset = (width - rectWidth) / 2.0f;
            float yOffset = (height - rectHeight) / 2.0f;

            RectF rect = new RectF(xOffset, yOffset, xOffset + rectWidth, yOffset + rectHeight);
            // add transparent oval to path
            mPath.reset();
            mPath.addOval(rect, Path.Direction.CW);
            // Inverse even-odd filling makes the path cover everything outside the oval, so
            // clipping to it confines later drawing to that outer region.
            mPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
            canvas.drawOval(rect, mTransparentPaint);

            canvas.clipPath(mPath);
            // Fills only the clipped region with partly transparent black and leaves the oval
            // clear; the text below is drawn after the clip, so any part inside the oval is cut
            // off.
            canvas.drawColor(Color.parseColor("#A6000000"));

            if ((instructionText != null) && (textPaint != null)) {
                String[] lines = instructionText.split("\\n");
                // drawText treats y as the baseline; each drawn line moves it down by its measured
                // height plus 5px, so a 40px line moves the next baseline by 45, and blank lines
                // are skipped without moving it.
                float textY = this.textTop;
                for (int i = 0; i < lines.length; i++) {
                    if ((lines[i] == null) || (lines[i].trim().equals("")))
                    {
                        continue;
                    }
                    canvas.drawText(lines[i], textLeft, textY, textPaint);

                    Rect r = new Rect();
                    textPaint.getTextBounds(lines[i], 0, lines[i].length(), r);

                    textY += (r.height() + 5);
                }
            }
            if ((frame != null) && !frame.isEmpty() && (subInstructionText != null) && (subtextPaint != null)) {
                canvas.drawText(subInstructionText, subtextLeft, subtextTop, subtextPaint);
            }

        } catch(Exception ignore) {

        }

    }

    /**
     * Only schedules a redraw through invalidate, so the overlay is repainted at the next onDraw.
     */
    public void drawTouchLine() {
        try {
            invalidate();
        } catch(Exception ignore) {

        }

    }

    /**
     * Masks the size bits of screenLayout and compares them, so both the large and the extra-large
     * size classes count as tablets.
     */
    public static boolean isTabletDevice(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
