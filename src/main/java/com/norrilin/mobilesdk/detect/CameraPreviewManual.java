/*
 * Manual-capture preview: a tap arms the capture. When the sensor manager and both motion sensors
 * were obtained and at least one reading has arrived, the shot waits for more than 500 consecutive
 * still readings; otherwise it shoots right after the tap. Shooting autofocuses first when
 * possible, then takes a picture and hands its bytes, size and format to the PictureTakenListener.
 * Surface setup runs in two passes: the first surfaceChanged picks sizes and resizes the layout,
 * and the next configures and starts the preview, while a failed start drops that preview size and
 * retries. Sensors are unregistered after a successful takePicture or when the view leaves the
 * window.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;

import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.ViewBracketsView;

/**
 * Camera preview for manual capture; takes the picture after a tap, once the device is held still
 */
@SuppressLint("ViewConstructor")
public class CameraPreviewManual extends CameraPreviewBase implements Camera.PictureCallback, SensorEventListener {

    /**
     * Log tag for preview start and picture failures.
     */
    private static final String TAG = CameraPreviewManual.class.getName();

    /**
     * Latest combined motion state, read and written through the synchronized accessors below.
     */
    private boolean isMoving = false;
    /**
     * Each flag keeps the last verdict of its own sensor, so one sensor's new reading is combined
     * with the other's previous one.
     */
    private boolean linearMotion = false;
    private boolean rotationMotion = false;
    /**
     * Set by the first reading from either sensor; a tap before any reading shoots immediately.
     */
    private boolean sensorChanged = false;
    /**
     * takePhoto is armed by a tap, and startedTakingPhoto stops later readings from starting a
     * second capture; both are cleared if takePicture fails.
     */
    private boolean takePhoto = false;
    private boolean startedTakingPhoto = false;
    /**
     * Number of still readings in a row, counted by setMoving; a capture needs more than 500.
     */
    private int consecutiveNoMovement = 0;
    private SensorManager mSensorManager;
    private Sensor mLinearAccelerometerSensor;
    private Sensor mGyroSensor;
    /**
     * False when the sensor manager or either sensor is missing; a tap then shoots without waiting
     * for stillness.
     */
    private boolean canDetectMotion = true;
    private Activity contextActivity;
    /**
     * The tap that starts a capture; it is removed on the tap and set again when the picture fails.
     */
    private OnClickListener tapListener;

    public CameraPreviewManual(Activity context,
                               int cameraId,
                               ViewBracketsView bracketsView,
                               LayoutMode mode,
                               Intent intent,
                               int surfaceWidth,
                               int surfaceHeight,
                               PictureTakenListener pictureTakenListener
    ) {

        // The intent's extras must be present and carry an int "cardType"; Bundle.getInt returns 0
        // when the key is absent.
        super(context, mode, cameraId, intent.getExtras().getInt("cardType"), surfaceWidth, surfaceHeight, pictureTakenListener);
        // Counts the sensor manager plus each sensor registered, so 3 means all were obtained.
        int sensorSetupCount = 0;
        contextActivity = context;
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) contextActivity.getSystemService(Context.SENSOR_SERVICE);
            sensorSetupCount = sensorSetupCount + 1;
        }

        if (mLinearAccelerometerSensor == null && mSensorManager != null) {
            mLinearAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            if (mLinearAccelerometerSensor != null) {
                // Each sensor is registered as soon as it is found, even if the other is missing,
                // and stays registered until capture or detach.
                mSensorManager.registerListener(this, mLinearAccelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
                sensorSetupCount = sensorSetupCount + 1;
            }
        }

        if (mGyroSensor == null && mSensorManager != null) {
            mGyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (mGyroSensor != null) {
                mSensorManager.registerListener(this, mGyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
                sensorSetupCount = sensorSetupCount + 1;
            }

        }

        // Motion detection needs the sensor manager and both sensors
        if (sensorSetupCount<3){
            canDetectMotion = false;
        }

        isManual = true;
        takePhoto = false;
        startedTakingPhoto = false;
        // Clickable so that the tap listener installed in surfaceCreated receives taps.
        this.setClickable(true);
    }


    protected synchronized boolean isMoving() {
        return isMoving;
    }

    /**
     * Counts a still reading only if the previous state was also still; a moving reading, or the
     * first still reading after movement, resets the count to 0. From the initial still state,
     * three still readings give 1, 2 and 3.
     */
    protected synchronized void setMoving(boolean moving) {
        if (!moving && moving == isMoving) {
            consecutiveNoMovement += 1;
        } else {
            consecutiveNoMovement = 0;
        }
        isMoving = moving;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        sensorChanged = true;

        if (Sensor.TYPE_LINEAR_ACCELERATION == event.sensor.getType()) {
            // Linear acceleration excludes gravity; any axis above 1 m/s² counts as movement.
            float linearMotionThreshold = 1.0f;
            float axisX = event.values[0];
            float axisY = event.values[1];
            float axisZ = event.values[2];
            linearMotion = (Math.abs(axisX) > linearMotionThreshold)
                    || (Math.abs(axisY) > linearMotionThreshold)
                    || (Math.abs(axisZ) > linearMotionThreshold);

            if (linearMotion) {

            }

        } else if (Sensor.TYPE_GYROSCOPE == event.sensor.getType()) {
            // Gyroscope rates above 0.5 rad/s on any axis count as rotation.
            float rotationMotionThreshold = 0.5f;
            float axisX = event.values[0];
            float axisY = event.values[1];
            float axisZ = event.values[2];
            rotationMotion = (Math.abs(axisX) > rotationMotionThreshold)
                    || (Math.abs(axisY) > rotationMotionThreshold)
                    || (Math.abs(axisZ) > rotationMotionThreshold);

            if (rotationMotion) {

            }
        }

        boolean moving = (linearMotion || rotationMotion);
        setMoving(moving);
        // Fires once, after a tap has armed takePhoto and the count exceeds 500: that takes 501
        // still readings from a still start, or 502 after movement. The count also grows before
        // the tap, so a device already held still fires on the first reading after it.
        if (!isMoving() && consecutiveNoMovement > 500 && takePhoto && !startedTakingPhoto) {
            startedTakingPhoto = true;
            if (canDetectMotion){
                processPhotoOnClick();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);

        // The host activity must be a CameraCardDetectActivityBase for the cast inside. The
        // listener removes itself and disables clicks so repeated taps cannot start a second
        // capture, and capturePhoto reinstalls it on failure.
        tapListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show holding message
                ((CameraCardDetectActivityBase) cssnActivity).setHoldSteadyTextVisibility(View.VISIBLE);
                setClickable(false);
                setOnClickListener(null);
                if (mCamera != null) {
                    // With working sensors the tap only arms takePhoto and onSensorChanged shoots
                    // later; otherwise capture starts at once.
                    if (canDetectMotion && sensorChanged) {
                        takePhoto = true;
                    } else {
                        processPhotoOnClick();
                    }
                }
            }
        };
        this.setOnClickListener(tapListener);
    }

    @Override
    protected void doSurfaceChanged(int width, int height) {
        if (mCamera != null) {
            // The preview is stopped first because the preview size cannot be changed while the
            // preview is running.
            mCamera.stopPreview();
            Camera.Parameters cameraParams = mCamera.getParameters();
            boolean portrait = isPortrait();

            // On the pass that follows a layout resize, the sizes chosen on the earlier pass are
            // kept and only configuration runs.
            if (!mSurfaceConfiguring) {
                // Set preview size
                Camera.Size previewSize = determinePreviewSize(portrait, width, height);
                Camera.Size pictureSize = determinePictureSize(previewSize);
                mPreviewSize = previewSize;
                mPictureSize = pictureSize;
                mSurfaceConfiguring = adjustSurfaceLayoutSize(previewSize, portrait, width, height);
                // Layout was resized; configuration continues on the following surfaceChanged call
                if (mSurfaceConfiguring && (mSurfaceChangedCallDepth <= 1)) {
                    return;
                }
            }

            configureCameraParameters(cameraParams, portrait);
            mSurfaceConfiguring = false;

            try {
                mCamera.startPreview();
            } catch (Exception e) {
                Utils.appendLog(TAG, "Failed to start preview: " + e.getMessage());
                // Remove failed size
                mPreviewSizeList.remove(mPreviewSize);
                mPreviewSize = null;
                // Reconfigure
                if (mPreviewSizeList.size() > 0) { // prevent infinite loop
                    // The nested call runs at depth 2 with mSurfaceConfiguring false, so it picks
                    // the next size by the dominance rule and configures without waiting for a
                    // resize; each failure shrinks the list by one.
                    surfaceChanged(null, 0, width, height);
                } else {
                    Utils.appendLog(TAG, "Gave up starting preview");
                }
            }

            // Runs after every start attempt, including a failed one and each nested retry.
            if (null != this.mPreviewReadyCallback) {
                mPreviewReadyCallback.onPreviewReady();
            }
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Receives the fourth callback of takePicture; width, height and format come from the
        // current parameters, so the format is NV21 when configureCameraParameters could set it.
        camera.stopPreview();
        int width = camera.getParameters().getPictureSize().width;
        int height = camera.getParameters().getPictureSize().height;
        pictureTakenListener.processPictureTaken(data,width,height,camera.getParameters().getPictureFormat());
    }

    /**
     * Focuses before capturing when autofocus is available: any running focus is cancelled, AUTO
     * mode is set if supported, and autoFocus starts 100 ms later on a Handler bound to the
     * calling thread's looper; onAutoFocus then captures. A RuntimeException from the camera falls
     * back to capturing without focus.
     */
    private void processPhotoOnClick() {
        try {
            if (hasAutoFocus) {
                mCamera.cancelAutoFocus();
                if ((mCamera.getParameters() != null)
                        && (mCamera.getParameters().getSupportedFocusModes() != null)) {
                    if (mCamera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        Camera.Parameters param = mCamera.getParameters();
                        param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        mCamera.setParameters(param);
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {

                            @Override
                            public void run() { // auto focus after a short delay
                                mCamera.autoFocus(CameraPreviewManual.this);
                            }

                        }, 100);
                    } else {
                        mCamera.autoFocus(this);
                    }
                } else {
                    mCamera.autoFocus(this);
                }
            } else {
                this.capturePhoto();
            }
        } catch (RuntimeException e) {
            this.capturePhoto();
        }
    }

    /**
     * Once takePicture is accepted, sensors are unregistered and their references cleared, so
     * onDetachedFromWindow has nothing left to release.
     */
    public void capturePhoto() {
        try {
            mCamera.takePicture(null, null, null, this);
            mCamera.cancelAutoFocus();
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
                mLinearAccelerometerSensor = null;
                mGyroSensor = null;
                mSensorManager = null;
            }
        } catch (Exception e) {
            Utils.appendLog(TAG, "Failed to take picture: " + e.getMessage());
            // The tap is armed again so the user can retry; the sensors stay registered for it.
            takePhoto = false;
            startedTakingPhoto = false;
            ((CameraCardDetectActivityBase) cssnActivity).setHoldSteadyTextVisibility(View.GONE);
            // setOnClickListener also makes the view clickable again, undoing the
            // setClickable(false) from the tap.
            setOnClickListener(tapListener);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        this.capturePhoto();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the screen without a picture releases the sensors registered in the constructor.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }
}
