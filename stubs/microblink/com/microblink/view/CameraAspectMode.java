/*
 * Stand-in for the barcode library's camera aspect mode (com.microblink is not served); written
 * from the SDK's callers.
 */
package com.microblink.view;

/**
 * How the camera preview is fitted into its view.
 */
public enum CameraAspectMode {
    /** The preview keeps its aspect ratio and covers the whole view; what overflows is cut off. */
    ASPECT_FILL
}
