/*
 * Stand-in for the barcode library's quadrilateral detection result (com.microblink is not
 * served); written from its callers (CameraPDF417 and the quad view manager).
 */
package com.microblink.detectors.quad;

import android.os.Parcel;

import com.microblink.detectors.DetectorResult;

/**
 * A detected quadrilateral, such as the outline of a barcode: four corners given as x,y pairs in
 * the order top-left, top-right, bottom-right, bottom-left, each coordinate a fraction (0..1) of
 * the camera view's width or height.
 */
public class QuadDetectorResult extends DetectorResult {

    private final float[] quad;

    public QuadDetectorResult(int detectorError, int transformMissingError, float[] transformationMatrix, float[] quad) {
        super(detectorError, transformMissingError, transformationMatrix);
        if (quad == null || quad.length != 8) {
            throw new IllegalArgumentException("A quad has 4 corners, 8 values");
        }
        this.quad = quad.clone();
    }

    protected QuadDetectorResult(Parcel in) {
        super(in);
        quad = in.createFloatArray();
    }

    /**
     * @return a copy of the corners, x,y pairs from top-left clockwise
     */
    public float[] getQuad() {
        return quad.clone();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloatArray(quad);
    }
}
