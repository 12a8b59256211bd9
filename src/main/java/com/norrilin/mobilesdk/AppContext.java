/*
 * Holds process-wide SDK state in one lazily created instance: four TaskState progress markers, a
 * cropping flag, a live-face flag and one shared Camera. The TaskState accessors are synchronized
 * on the instance, while the boolean flags and the camera are read and written without locking.
 * getCamera opens the back-facing camera on first use and keeps it until releaseCamera closes it
 * and clears the field, so the next getCamera opens it again.
 */
package com.norrilin.mobilesdk;

import android.hardware.Camera;

public class AppContext {
    public final static String LOCKING_PIN = "locking_pin";
    private static final String TAG = AppContext.class.getName();
    private static AppContext instance = null;
    private boolean cropping = false;
    private TaskState validationState = null;
    private TaskState activationState = null;
    private TaskState croppingState = null;
    private TaskState cardProcessingState = null;

    private Camera camera;

    private boolean liveFaceDetected = false;

    public boolean isLiveFaceDetected() {
        return liveFaceDetected;
    }

    public void setLiveFaceDetected(boolean liveFaceDetected) {
        this.liveFaceDetected = liveFaceDetected;
    }

    /**
     * Every TaskState starts as NEVER_STARTED, so its getter returns null only if a caller has set
     * null.
     */
    private AppContext() {
        validationState = TaskState.NEVER_STARTED;
        activationState = TaskState.NEVER_STARTED;
        croppingState = TaskState.NEVER_STARTED;
        cardProcessingState = TaskState.NEVER_STARTED;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; the
     * constructor is private, so this is the only way to obtain one.
     */
    public static AppContext getInstance() {
        if (instance == null)
            instance = new AppContext();
        return instance;
    }

    public boolean isCropping() {
        return cropping;
    }

    public void setCropping(boolean cropping) {
        this.cropping = cropping;
    }

    public synchronized TaskState getValidationState() {
        return validationState;
    }

    public synchronized void setValidationState(TaskState validationState) {
        this.validationState = validationState;
    }

    public synchronized TaskState getActivationState() {
        return activationState;
    }

    public synchronized void setActivationState(TaskState activationState) {
        this.activationState = activationState;
    }

    public synchronized TaskState getCroppingState() {
        return croppingState;
    }

    public synchronized void setCroppingState(TaskState croppingState) {
        this.croppingState = croppingState;
    }

    public synchronized TaskState getCardProcessingState() {
        return cardProcessingState;
    }

    public synchronized void setCardProcessingState(TaskState cardProcessingState) {
        this.cardProcessingState = cardProcessingState;
    }

    public Camera getCamera() {
        if (camera == null) {

            try {
                // If opening throws, the exception is dropped and camera stays null, so this call
                // returns null and the next call tries to open again.
                camera = Camera.open(findBackFacingCamera());
            } catch (Exception e) {
            }
            return camera;
        }

        return camera;
    }

    private int findBackFacingCamera() {
        // Starts at 0, so camera 0 is used when no camera reports CAMERA_FACING_BACK; with three
        // cameras where 1 and 2 face back, the break makes 1 the result.
        int cameraId = 0;

        // Search for the back facing camera
        // get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();

        // for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }


    public void releaseCamera() {
        if (camera != null) {
            try {
                // Each step is tried on its own so that a failure in stopping the preview or
                // clearing the callback does not skip the release.
                camera.stopPreview();
            } catch (Exception e) {
                // Do nothing
            }

            try {
                camera.setPreviewCallback(null);
            } catch (Exception e) {
                // Do nothing
            }

            try {
                camera.release();
            } catch (Exception e) {
                // Even on this early return the finally block runs, so camera is cleared once
                // release has been attempted, whether it succeeded or not.
                return;
            } finally {
                camera = null;
            }
        }
    }

}
