/*
 * Stand-in for the barcode library's camera view (com.microblink is not served); written from the
 * SDK's callers (CameraPDF417), not from the library's code.
 *
 * What it does: it follows its activity's lifecycle (create, start, resume, pause, stop, destroy,
 * in that order), opens the back camera (legacy API) when resumed and reports the preview through
 * the CameraEventsListener, switches the torch when the device has a flash, lays out the preview
 * and the child views the app adds, and holds the listeners and settings.
 * What it does not do: recognize. Recognition needs a licence key the library accepts, and
 * setLicenseKey accepts none, so this view never reports metadata or scan results by itself.
 */
package com.microblink.view.recognition;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.microblink.hardware.SuccessCallback;
import com.microblink.metadata.MetadataListener;
import com.microblink.metadata.MetadataSettings;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecognizerView extends ViewGroup {

    private static final String TAG = RecognizerView.class.getName();

    /** Lifecycle states, in the order the activity's callbacks move through them. */
    private enum State { DESTROYED, CREATED, STARTED, RESUMED }

    private State state = State.DESTROYED;

    private RecognitionSettings recognitionSettings;
    private ScanResultListener scanResultListener;
    private CameraEventsListener cameraEventsListener;
    private MetadataListener metadataListener;
    private MetadataSettings metadataSettings;
    private boolean forceUseLegacyCamera = false;
    private boolean animateRotation = false;
    private CameraAspectMode aspectMode = CameraAspectMode.ASPECT_FILL;
    private boolean scanningPaused = false;

    private SurfaceView previewSurface;
    private final List<View> rotatableViews = new ArrayList<View>();
    private Camera camera;
    private int previewWidth = 0;
    private int previewHeight = 0;

    public RecognizerView(Context context) {
        super(context);
    }

    /**
     * The library's licence check. This stand-in holds no valid key, so it refuses every key.
     */
    public void setLicenseKey(String licenseKey, String licensee) throws InvalidLicenceKeyException {
        requireState(State.DESTROYED, "setLicenseKey");
        throw new InvalidLicenceKeyException("The licence key of licensee '" + licensee + "' is not valid");
    }

    public void setRecognitionSettings(RecognitionSettings recognitionSettings) {
        this.recognitionSettings = recognitionSettings;
    }

    /** This stand-in drives only the legacy camera API, forced or not. */
    public void setForceUseLegacyCamera(boolean forceUseLegacyCamera) {
        this.forceUseLegacyCamera = forceUseLegacyCamera;
    }

    public void setScanResultListener(ScanResultListener scanResultListener) {
        this.scanResultListener = scanResultListener;
    }

    public void setCameraEventsListener(CameraEventsListener cameraEventsListener) {
        this.cameraEventsListener = cameraEventsListener;
    }

    public void setMetadataListener(MetadataListener metadataListener, MetadataSettings metadataSettings) {
        if (metadataListener != null && metadataSettings == null) {
            throw new IllegalArgumentException("A metadata listener needs its metadata settings");
        }
        this.metadataListener = metadataListener;
        this.metadataSettings = metadataSettings;
    }

    /** Whether rotatable child views turn with an animation when the configuration changes. */
    public void setAnimateRotation(boolean animateRotation) {
        this.animateRotation = animateRotation;
    }

    public void setAspectMode(CameraAspectMode aspectMode) {
        this.aspectMode = aspectMode;
        requestLayout();
    }

    public void create() {
        requireState(State.DESTROYED, "create");
        if (recognitionSettings == null || recognitionSettings.getRecognizerSettingsArray().length == 0) {
            throw new IllegalStateException("Recognition settings with at least one recognizer must be set before create()");
        }
        previewSurface = new SurfaceView(getContext());
        addView(previewSurface, 0);
        state = State.CREATED;
    }

    public void start() {
        requireState(State.CREATED, "start");
        state = State.STARTED;
    }

    /**
     * Opens the back camera and starts its preview; the listener hears of the start, of a missing
     * CAMERA permission or of a camera error.
     */
    public void resume() {
        requireState(State.STARTED, "resume");
        state = State.RESUMED;
        if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (cameraEventsListener != null) {
                cameraEventsListener.onCameraPermissionDenied();
            }
            return;
        }
        Log.d(TAG, "opening the back camera with the legacy API" + (forceUseLegacyCamera ? " (forced)" : ""));
        try {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("The device has no back camera");
            }
            camera.setPreviewDisplay(previewSurface.getHolder());
            Camera.Size size = camera.getParameters().getPreviewSize();
            if (size != null) {
                previewWidth = size.width;
                previewHeight = size.height;
            }
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            releaseCamera();
            if (cameraEventsListener != null) {
                cameraEventsListener.onError(e);
            }
            return;
        }
        requestLayout();
        if (cameraEventsListener != null) {
            cameraEventsListener.onCameraPreviewStarted();
        }
    }

    /**
     * Stops the preview and releases the camera, which also turns the torch off.
     */
    public void pause() {
        requireState(State.RESUMED, "pause");
        state = State.STARTED;
        if (camera != null) {
            releaseCamera();
            if (cameraEventsListener != null) {
                cameraEventsListener.onCameraPreviewStopped();
            }
        }
    }

    public void stop() {
        requireState(State.STARTED, "stop");
        state = State.CREATED;
    }

    /**
     * Drops the child views and the listeners; the view may be created again afterwards.
     */
    public void destroy() {
        requireState(State.CREATED, "destroy");
        state = State.DESTROYED;
        removeAllViews();
        rotatableViews.clear();
        previewSurface = null;
        scanResultListener = null;
        cameraEventsListener = null;
        metadataListener = null;
        metadataSettings = null;
    }

    /**
     * Turns the rotatable child views to the new orientation.
     */
    public void changeConfiguration(Configuration newConfig) {
        float rotation = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 90f : 0f;
        for (View view : rotatableViews) {
            if (animateRotation) {
                view.animate().rotation(rotation).start();
            } else {
                view.setRotation(rotation);
            }
        }
        requestLayout();
    }

    public void pauseScanning() {
        // Only a flag here: this view runs no recognition, so pausing stops nothing, while the
        // library's view stops recognizing frames until resumeScanning.
        scanningPaused = true;
    }

    /**
     * @param resetState whether what earlier frames gave the recognizers is to be forgotten; as
     *                   this view recognizes nothing, it has nothing to forget
     */
    public void resumeScanning(boolean resetState) {
        scanningPaused = false;
    }

    public boolean isScanningPaused() {
        return scanningPaused;
    }

    /**
     * Adds a view over the camera preview, laid out to fill this view.
     *
     * @param rotatable whether the view turns with the device's orientation
     */
    public void addChildView(View view, boolean rotatable) {
        addView(view);
        if (rotatable) {
            rotatableViews.add(view);
        }
    }

    /**
     * The torch is the back camera's flash, which Android declares as FEATURE_CAMERA_FLASH.
     */
    public boolean isCameraTorchSupported() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Sets the camera's flash mode to torch or off; the callback hears whether the camera took it.
     */
    public void setTorchState(boolean enabled, SuccessCallback callback) {
        boolean success = false;
        if (camera != null && isCameraTorchSupported()) {
            String mode = enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
                success = mode.equals(camera.getParameters().getFlashMode());
            } catch (RuntimeException e) {
                Log.w(TAG, "torch change failed", e);
            }
        }
        if (callback != null) {
            callback.onOperationDone(success);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Child views fill this view. The preview keeps the camera's aspect ratio (turned upright in
     * portrait) and, in ASPECT_FILL, covers the view centred, overflowing on one side.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == previewSurface && previewWidth > 0 && previewHeight > 0
                    && aspectMode == CameraAspectMode.ASPECT_FILL) {
                boolean portrait = height > width;
                int frameWidth = portrait ? previewHeight : previewWidth;
                int frameHeight = portrait ? previewWidth : previewHeight;
                float scale = Math.max((float) width / frameWidth, (float) height / frameHeight);
                int scaledWidth = Math.round(frameWidth * scale);
                int scaledHeight = Math.round(frameHeight * scale);
                int x = (width - scaledWidth) / 2;
                int y = (height - scaledHeight) / 2;
                child.layout(x, y, x + scaledWidth, y + scaledHeight);
            } else {
                child.layout(0, 0, width, height);
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void requireState(State expected, String call) {
        if (state != expected) {
            throw new IllegalStateException(call + "() needs the view " + expected + ", it is " + state);
        }
    }
}
