/*
 * Carries an MRZ detection result made of the parent's error codes and transformation matrix, plus
 * a points result that also holds the detected quadrilateral. It is Parcelable, writing the parent
 * data first and the points result second.
 */
package com.microblink.detectors.mrz;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.annotation.Size;

import com.microblink.detectors.DetectorResult;
import com.microblink.detectors.points.PointsDetectorResult;

/**
 * Results of MRZ detection.
 */
public class MrzDetectorResult extends DetectorResult {

    PointsDetectorResult pointsDetectorResult;

    /**
     * Passes the same error codes and nine-value matrix to both the parent and the points result;
     * quad holds coordinates in pairs.
     */
    @Keep
    public MrzDetectorResult(int detectorError, int transformMissingError, @Size(9) float[] transformationMatrix, @Size(multiple = 2) float[] quad) {
        super(detectorError, transformMissingError, transformationMatrix);
        pointsDetectorResult = new PointsDetectorResult(detectorError, transformMissingError, transformationMatrix, quad);
    }

    /**
     * Method that returns points detector result for detected MRZ value.
     * @return points detector result
     */
    public PointsDetectorResult getPointsDetectorResult() {
        return pointsDetectorResult;
    }

    /**********************
     *  PARCELABLE STUFF  *
     **********************/

    protected MrzDetectorResult(Parcel in) {
        // Reads in the order writeToParcel writes, parent fields then the points result, so
        // changing one order without the other breaks unparceling.
        super(in);
        pointsDetectorResult = new PointsDetectorResult(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        pointsDetectorResult.writeToParcel(dest, flags);
    }


    /**
     * Used by Parcel to rebuild instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<MrzDetectorResult> CREATOR = new Parcelable.Creator<MrzDetectorResult>() {
        @Override
        public MrzDetectorResult createFromParcel(Parcel in) {
            return new MrzDetectorResult(in);
        }

        @Override
        public MrzDetectorResult[] newArray(int size) {
            return new MrzDetectorResult[size];
        }
    };
}
