/*
 * Stand-in for the barcode library's device compatibility checks (com.microblink is not served);
 * written from the SDK's callers.
 */
package com.microblink.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.microblink.hardware.camera.CameraType;

public final class RecognizerCompatibility {

    private RecognizerCompatibility() {
    }

    /**
     * Android declares autofocus for the back camera as the system feature
     * FEATURE_CAMERA_AUTOFOCUS; that is what this answers from.
     */
    public static boolean cameraHasAutofocus(CameraType cameraType, Context context) {
        return cameraType == CameraType.CAMERA_BACKFACE
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }
}
