package com.norrilin.mobilesdk;

import android.graphics.Bitmap;

/**
 * Callback for the live face screen.
 */
public interface FacialRecognitionListener {
    void onFacialRecognitionCompleted(Bitmap faceImage);

    /**
     * A timeout still passes a face image; a cancellation passes none.
     */
    void onFacialRecognitionTimedOut(Bitmap faceImage);

    void onFacialRecognitionCanceled();
}
