/*
 * Stand-in for the barcode library's detection result base (com.microblink is not served);
 * written from its callers (MrzDetectorResult, CameraPDF417).
 */
package com.microblink.detectors;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of every detection result: the detector's error codes and the 3x3 matrix that maps the
 * detected object onto the camera frame.
 */
public abstract class DetectorResult implements Parcelable {

    private final int detectorError;
    private final int transformMissingError;
    private final float[] transformationMatrix;

    protected DetectorResult(int detectorError, int transformMissingError, float[] transformationMatrix) {
        if (transformationMatrix != null && transformationMatrix.length != 9) {
            throw new IllegalArgumentException("A transformation matrix has 9 values, not " + transformationMatrix.length);
        }
        this.detectorError = detectorError;
        this.transformMissingError = transformMissingError;
        this.transformationMatrix = transformationMatrix == null ? null : transformationMatrix.clone();
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected DetectorResult(Parcel in) {
        detectorError = in.readInt();
        transformMissingError = in.readInt();
        transformationMatrix = in.createFloatArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(detectorError);
        dest.writeInt(transformMissingError);
        dest.writeFloatArray(transformationMatrix);
    }
}
