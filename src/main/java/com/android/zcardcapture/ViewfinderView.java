/*
 * Paints a scanning overlay over a camera preview by darkening the area outside a given frame
 * rectangle and outlining the frame and an inner MRZ rectangle. Edges reported as touched are
 * highlighted in green. Callers supply both rectangles and the five touched flags through setters,
 * which onDraw reads the next time it runs. Nothing is drawn until a frame is set.
 */
package com.android.zcardcapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * This view is overlaid on top of the camera preview. It draws the viewfinder rectangle with
 * partial transparency outside it, the MRZ frame and the highlighted edges of the viewfinder.
 */
public final class ViewfinderView extends View {
  private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};

    /**
     * Set by callers to mark which frame edges, and whether the MRZ area, are highlighted at the
     * next onDraw.
     */
    private boolean isTouchedLeft = false;
    private boolean isTouchedUp = false;
    private boolean isTouchedRight = false;
    private boolean isTouchedDown = false;
    private boolean isTouchedMRZ = false;


    private final Paint paint;
  private Bitmap resultBitmap;
  private final int maskColor;
  private final int resultColor;
  private final int  frameColor;
  private final int  laserColor;
  private int scannerAlpha;
    private Rect frameMRZ;

    private Rect frame;

  // This constructor is used when the class is built from an XML resource.
  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);

    paint = new Paint();
    getResources();
    // ARGB constants: a translucent black mask, a darker result mask, light grey outlines and
    // opaque green highlights.
    maskColor = 0x99000000;
    resultColor = 0xB0000000;
    frameColor = 0xFFCCCCCC;
    laserColor = 0xFF00FF00;
    scannerAlpha = 0;
  }


    public void setTouchedLeft( boolean val ) {
        isTouchedLeft = val;
    }

    public void setTouchedUp( boolean val ) {
        this.isTouchedUp = val;
    }

    public void setTouchedRight( boolean val ) {
        this.isTouchedRight = val;
    }

    public void setTouchedDown( boolean val ) {
        this.isTouchedDown = val;
    }

    public void setTouchedMRZ( boolean val ) {
        this.isTouchedMRZ = val;
    }



    public void setFrame(Rect frame) {
    this.frame = frame;
  }

    public void setFrameMRZ(Rect frameMRZ) {
        this.frameMRZ = frameMRZ;
    }


  @Override
  public void onDraw(Canvas canvas) {

      if (this.frame == null) {
      return;
    }
    int width = canvas.getWidth();
    int height = canvas.getHeight();

      paint.setColor(resultBitmap != null ? resultColor : maskColor);

      // Four bands tile the canvas around the frame without overlap: full-width strips above and
      // below it, and side strips that span only the frame's height.
      canvas.drawRect(0, 0, width, frame.top, paint);
      canvas.drawRect(0, frame.top, frame.left, frame.bottom     , paint);
      canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
      canvas.drawRect(0, frame.bottom    , width, height, paint);

    if (resultBitmap != null) {
      // Draw the semi-transparent result bitmap over the frame
      paint.setAlpha(160);
      canvas.drawBitmap(resultBitmap, null, frame, paint);
    } else {

        paint.setColor(frameColor);
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.STROKE);
        Rect r = new Rect( frame.left  ,
                frame.top  ,
                frame.right  ,
                frame.bottom  );

        RectF rectF = new RectF(r);
        canvas.drawRoundRect(rectF, 10, 10, paint);

        // frameMRZ is drawn without a null check, so it has to be set before a drawn frame reaches
        // this branch.
        canvas.drawRect( this.frameMRZ, paint );

        // Steps an index through the eight alpha values and wraps around, so 7 goes back to 0.
        scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;



        paint.setColor(laserColor);
        // The paint is still in stroke style here, so a touched MRZ area gets a green outline over
        // the grey one rather than a fill.
        if ( isTouchedMRZ) {
            canvas.drawRect(this.frameMRZ, paint);
        }

        paint.setStyle(Paint.Style.FILL);

        // Each touched edge becomes a filled bar 10px thick, centred on that edge and inset 10px
        // from both corners; with frame.left at 100, the left bar spans x 95 to 105.
        if ( isTouchedLeft) {
            canvas.drawRect(frame.left - 5, frame.top + 10, frame.left + 5, frame.bottom - 10, paint);
        }

        if ( isTouchedUp) {
            canvas.drawRect( frame.left + 10, frame.top - 5, frame.right - 10, frame.top + 5, paint );
        }

        if ( isTouchedRight) {
            canvas.drawRect(frame.right - 5, frame.top + 10, frame.right + 5, frame.bottom - 10, paint);
        }

        if ( isTouchedDown) {
            canvas.drawRect( frame.left + 10, frame.bottom - 5, frame.right - 10, frame.bottom + 5, paint );
        }

    }

  }
}
