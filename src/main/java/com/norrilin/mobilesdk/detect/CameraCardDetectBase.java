package com.norrilin.mobilesdk.detect;

/**
 * What the camera previews ask of the card capture screen that holds them.
 */
public interface CameraCardDetectBase {
    /**
     * The capture screen shows or hides its hold steady message with this value.
     */
    void setHoldSteadyTextVisibility(int visibility);
}
