/*
 * Static helpers for the debug log, a connectivity check, process-wide holders for three
 * drawables, a device-model lookup and a scan of the camera2 devices for a capable front camera.
 * The drawable fields are the only shared state: each getter returns whatever its setter last
 * stored, or null before any call.
 */
package com.norrilin.mobilesdk.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;

/**
 * Helpers shared by the SDK: logging, the network check, the drawables that the app hands to the
 * capture screens, and camera checks.
 */
public class Utils {
    private static final String TAG = Utils.class.getName();

    private static Drawable drawableFlashlightOn;
    private static Drawable drawableFlashlightOff;
    private static Drawable drawablePDF417;

    public static void appendLog(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so Log.d is never handed null.
        Log.d(tag, String.valueOf(message));
    }

    public static boolean isNetworkAvailable(Context context) {
        // A null context, a missing connectivity service or no active network all count as
        // offline.
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static Drawable getDrawableFlashlightOn() {
        return drawableFlashlightOn;
    }

    public static void setDrawableFlashlightOn(Drawable drawable) {
        drawableFlashlightOn = drawable;
    }

    public static Drawable getDrawableFlashlightOff() {
        return drawableFlashlightOff;
    }

    public static void setDrawableFlashlightOff(Drawable drawable) {
        drawableFlashlightOff = drawable;
    }

    public static Drawable getDrawablePDF417() {
        return drawablePDF417;
    }

    public static void setDrawablePDF417(Drawable drawable) {
        drawablePDF417 = drawable;
    }

    /**
     * Whether this device model is one on which the barcode screen must use the legacy camera API.
     */
    public static boolean isFocusIssueModel() {
        // Build.MODEL is matched with exact, case-sensitive equals; while the list is empty the
        // result is always false.
        return Arrays.asList(Constants.FOCUS_ISSUE_MODELS).contains(Build.MODEL);
    }

    /**
     * Whether the device has a front camera that camera2 drives beyond the legacy level.
     */
    public static boolean supportFrontCamera2(Activity activity) {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Returns true at the first camera that faces front and reports a hardware level other
            // than LEGACY, so LIMITED, FULL, LEVEL_3 and EXTERNAL all qualify.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // Both values are boxed Integers, so they are null-checked before the comparisons;
                // unboxing null would throw.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT && level != null
                        && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a CameraAccessException, is logged by its message, and the
            // method goes on to return false.
            appendLog(TAG, e.getMessage());
        }
        return false;
    }
}
