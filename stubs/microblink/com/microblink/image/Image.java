/*
 * Stand-in for the barcode library's camera image (com.microblink is not served); written from the
 * SDK's callers.
 */
package com.microblink.image;

import android.graphics.Bitmap;

/**
 * One camera frame. The frame is kept as its own ARGB copy; convertToBitmap hands out a new
 * bitmap each time, so callers may keep or recycle it.
 */
public class Image {

    private final Bitmap frame;

    public Image(Bitmap frame) {
        if (frame == null) {
            throw new IllegalArgumentException("An image needs a frame");
        }
        this.frame = frame.copy(Bitmap.Config.ARGB_8888, false);
    }

    public Bitmap convertToBitmap() {
        return frame.copy(Bitmap.Config.ARGB_8888, true);
    }
}
