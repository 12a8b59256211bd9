/*
 * Stand-in for the barcode library's camera events listener (com.microblink is not served);
 * written from the SDK's callers.
 */
package com.microblink.view;

import android.graphics.Rect;

/**
 * Events of the camera behind a RecognizerView.
 */
public interface CameraEventsListener {

    void onCameraPreviewStarted();

    void onCameraPreviewStopped();

    /** The camera could not be opened or failed while running. */
    void onError(Throwable throwable);

    /** The app lacks the CAMERA permission, so the camera was not opened. */
    void onCameraPermissionDenied();

    void onAutofocusFailed();

    /** @param rects the areas being focused on */
    void onAutofocusStarted(Rect[] rects);

    /** @param rects the areas that were focused on */
    void onAutofocusStopped(Rect[] rects);
}
