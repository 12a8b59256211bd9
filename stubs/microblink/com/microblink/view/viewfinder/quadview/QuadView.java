/*
 * Part of the stand-in for the barcode library's quad view (com.microblink is not served):
 * the view that draws the quad, written from what the SDK's callers ask of its manager.
 */
package com.microblink.view.viewfinder.quadview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Draws the outline of a quad whose corners are fractions of the view's size, and moves it to new
 * corners in a short animation.
 */
class QuadView extends View {

    private static final long ANIMATION_MILLIS = 200;

    private final float[] corners;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private ValueAnimator animator;

    QuadView(Context context, float[] corners) {
        super(context);
        this.corners = corners.clone();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    void animateTo(float[] target) {
        if (animator != null) {
            animator.cancel();
        }
        final float[] from = corners.clone();
        final float[] to = target.clone();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                for (int i = 0; i < corners.length; i++) {
                    corners[i] = from[i] + (to[i] - from[i]) * fraction;
                }
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        path.reset();
        path.moveTo(corners[0] * width, corners[1] * height);
        for (int i = 2; i < corners.length; i += 2) {
            path.lineTo(corners[i] * width, corners[i + 1] * height);
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
