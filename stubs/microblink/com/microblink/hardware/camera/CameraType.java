/*
 * Stand-in for the barcode library's camera type (com.microblink is not served); written from the
 * SDK's callers, which only ask about the back camera.
 */
package com.microblink.hardware.camera;

/**
 * Which camera of the device is meant.
 */
public enum CameraType {
    /** The camera on the back of the device, facing away from the user. */
    CAMERA_BACKFACE
}
