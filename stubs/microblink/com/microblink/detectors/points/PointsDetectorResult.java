/*
 * Stand-in for the barcode library's points detection result (com.microblink is not served);
 * written from its caller MrzDetectorResult.
 */
package com.microblink.detectors.points;

import android.os.Parcel;

import com.microblink.detectors.DetectorResult;

/**
 * A detection given as points: x,y pairs.
 */
public class PointsDetectorResult extends DetectorResult {

    private final float[] points;

    public PointsDetectorResult(int detectorError, int transformMissingError, float[] transformationMatrix, float[] points) {
        super(detectorError, transformMissingError, transformationMatrix);
        if (points != null && points.length % 2 != 0) {
            throw new IllegalArgumentException("Points are x,y pairs; got " + points.length + " values");
        }
        this.points = points == null ? new float[0] : points.clone();
    }

    public PointsDetectorResult(Parcel in) {
        super(in);
        points = in.createFloatArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloatArray(points);
    }
}
