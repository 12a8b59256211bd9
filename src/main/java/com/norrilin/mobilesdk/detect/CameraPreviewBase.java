/*
 * Abstract camera preview view that takes the shared camera from the app context when its surface
 * is created. It picks preview and picture sizes from the camera's supported lists, resizes its
 * own RelativeLayout params to the space given, and writes orientation, focus, scene, quality,
 * size and format settings back to the camera. The surface callbacks drive it: surfaceCreated
 * fetches the camera and its size lists, surfaceChanged hands the new size to the subclass's
 * doSurfaceChanged, and surfaceDestroyed releases the camera. The size helpers must run before
 * configureCameraParameters, which reads mPreviewSize and mPictureSize. mSurfaceConfiguring and
 * mSurfaceChangedCallDepth are kept here for subclasses that resize the layout and finish
 * configuring on a later surfaceChanged call.
 */
package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.util.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Base camera preview surface that configures the camera and sizes its layout
 */
public abstract class CameraPreviewBase extends SurfaceView implements Camera.AutoFocusCallback,
        Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Chooses how adjustSurfaceLayoutSize scales the preview's aspect ratio to the available area.
     * The scaled size is replaced by the full area whenever useFullScreen is set.
     */
    public enum LayoutMode {
        FitToParent, // Scale to the size that no side is larger than the parent
        NoBlank // Scale to the size that no side is smaller than the parent
    }

    /**
     * Notified after a subclass attempts to start the preview; it is registered through
     * setOnPreviewReady.
     */
    public interface PreviewReadyCallback {
        void onPreviewReady();
    }

    private static final String TAG = CameraPreviewBase.class.getName();

    /**
     * Raw parameter key and values, written only on platform versions before FROYO, which rotate
     * through a parameter string instead of setDisplayOrientation.
     */
    protected static final String CAMERA_PARAM_ORIENTATION = "orientation";
    protected static final String CAMERA_PARAM_LANDSCAPE = "landscape";
    protected static final String CAMERA_PARAM_PORTRAIT = "portrait";

    protected SurfaceHolder mHolder;
    protected int mPhotoWidth = 0;
    protected int mPhotoHeight = 0;
    protected int resizeWidth;
    protected int resizeHeight;
    protected Camera.Size mPreviewSize;
    protected List<Camera.Size> mPreviewSizeList;
    protected Camera.Size mPictureSize;
    protected List<Camera.Size> mPictureSizeList;
    protected Camera mCamera;
    protected boolean hasAutoFocus;
    protected LayoutMode mLayoutMode;
    /**
     * A negative X means no centering: adjustSurfaceLayoutSize sets margins only after
     * setCenterPosition has given a non-negative X.
     */
    protected int mCenterPosX = -1;
    /**
     * Supplies the package manager, window manager and configuration used below; the manual
     * subclass also casts it to its host activity type.
     */
    protected Activity cssnActivity;
    /**
     * Filled from the camera in surfaceCreated. configureCameraParameters takes its parameters as
     * an argument, which shadows this field.
     */
    protected Camera.Parameters cameraParams;
    protected boolean isFocused;
    protected int cardType = -1;
    protected int mCameraId;
    protected PreviewReadyCallback mPreviewReadyCallback = null;
    protected PictureTakenListener pictureTakenListener;
    protected boolean isManual;
    protected int cameraId = -1;

    /**
     * Only stores its arguments and registers for surface callbacks; the camera itself is not
     * touched until surfaceCreated.
     */
    public CameraPreviewBase(Activity context,
                             LayoutMode mode,
                             int cameraId,
                             int cardType,
                             int surfaceWidth,
                             int surfaceHeight,
                             PictureTakenListener pictureTakenListener) {
        super(context);
        cssnActivity = context;
        mLayoutMode = mode;
        this.cameraId = cameraId;
        this.cardType = cardType;
        setResizeWidth(surfaceWidth);
        setResizeHeight(surfaceHeight);
        this.pictureTakenListener = pictureTakenListener;
        // Install a SurfaceHolder.Callback so we get notified when the surface is created
        // and destroyed
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    protected int mCenterPosY;
    /**
     * Set true by determinePreviewSize. This makes adjustSurfaceLayoutSize use the whole available
     * area instead of the scaled preview shape.
     */
    protected boolean useFullScreen;
    /**
     * Counts nested surfaceChanged calls: it is 1 during a call made by the system, and 2 or more
     * when doSurfaceChanged calls surfaceChanged again from inside itself.
     */
    protected int mSurfaceChangedCallDepth = 0;

    /**
     * True after a layout resize while the following surfaceChanged call is still expected to
     * finish configuration; it is reset when the surface is destroyed.
     */
    protected boolean mSurfaceConfiguring = false;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Utils.appendLog("CameraPreviewBase", "surfaceCreated(SurfaceHolder" + holder + ")");
        try {
            // The Surface has been created, acquire the camera and tell it where
            // to draw.
            mCamera = AppContext.getInstance().getCamera();
            // The camera can be null if the app context holds none. Then the size lists stay
            // unset, and subclasses check mCamera before using them.
            if (mCamera != null) {
                cameraParams = mCamera.getParameters();
                mPreviewSizeList = cameraParams.getSupportedPreviewSizes();
                mPictureSizeList = cameraParams.getSupportedPictureSizes();
                // Autofocus capability starts from the device feature flag;
                // configureCameraParameters clears it when no usable focus mode is supported.
                hasAutoFocus = (cssnActivity
                        .getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS));
                // Preview frames go to onPreviewFrame, which does nothing in this class.
                mCamera.setPreviewCallback(this);
                mCamera.setPreviewDisplay(mHolder);
            }
        } catch (IOException e) {
            // setPreviewDisplay is the call here that throws IOException; on failure the shared
            // camera is released.
            Utils.appendLog("CameraPreviewBase", e.getMessage());
            AppContext.getInstance().releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Utils.appendLog("CameraPreviewBase", "surfaceChanged(SurfaceHolder" + holder + "int format " + format + "int width " + w + "int height " + h + ")");

        // The counter wraps the subclass call, so the subclass can tell a system-driven call from
        // its own nested retry.
        mSurfaceChangedCallDepth++;
        doSurfaceChanged(w, h);
        mSurfaceChangedCallDepth--;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Utils.appendLog("CameraPreviewBase", "public void surfaceDestroyed(SurfaceHolder holder)");
        // Clearing the flag makes the next surfaceChanged compute sizes afresh for a new surface.
        mSurfaceConfiguring = false;
        // The camera belongs to the app context, so it is released there rather than through
        // mCamera.
        AppContext.getInstance().releaseCamera();
    }

    /**
     * Returns a supported preview size. The requested dimensions are swapped into camera
     * orientation when portrait, because camera sizes are always wider than high. The list read in
     * surfaceCreated must be non-empty, since get(0) is read directly.
     */
    protected Camera.Size determinePreviewSize(boolean portrait, int reqWidth, int reqHeight) {

        Utils.appendLog("CameraPreviewBase", "surfaceChanged(boolean" + portrait + "int width " + reqWidth + "int height " + reqHeight + ")");

        // Meaning of width and height is switched for preview when portrait,
        // while it is the same as user's view for surface and metrics.
        // That is, width must always be larger than height for setPreviewSize.
        int reqPreviewWidth = 0; // requested width in terms of camera hardware
        int reqPreviewHeight = 0; // requested height in terms of camera hardware
        if (portrait) {
            reqPreviewWidth = reqHeight;
            reqPreviewHeight = reqWidth;
        } else {
            reqPreviewWidth = reqWidth;
            reqPreviewHeight = reqHeight;
        }

        float reqRatio = ((float) reqPreviewWidth) / reqPreviewHeight;

        // Pick the largest supported preview size and fill the whole surface
        Camera.Size retSize = mPreviewSizeList.get(0);
        // Setting this flag makes adjustSurfaceLayoutSize stretch the surface to the full
        // available area.
        useFullScreen = true;
        // A size replaces the current pick only when both its sides are at least as large, so the
        // result depends on list order. With 1280x720 then 1024x768, the second is narrower and
        // 1280x720 is kept; with 640x480, 1280x720 and 1920x1080, the last wins.
        for (Camera.Size size : mPreviewSizeList) {
            if (size.width >= retSize.width && size.height >= retSize.height)
                retSize = size;
        }
        return retSize;
    }


    abstract protected void doSurfaceChanged(int width, int height);

    /**
     * Chooses a picture size from the camera's supported list, which must be non-empty because
     * get(0) is read directly.
     */
    protected Camera.Size determinePictureSize(Camera.Size previewSize) {
        Utils.appendLog("CameraPreviewBase", "surfaceChanged(Camera.Size" + previewSize + ")");
        Camera.Size retSize = null;
        // make the picture size pretty large
        float previewRatio = ((float) previewSize.width) / previewSize.height;

        // set a large default picture size first.
        retSize = mPictureSizeList.get(0);
        // If the first entry already has a side of 1500 or more, it is returned without scanning;
        // for example, 2048x1536 listed first is returned at once.
        if (retSize.height >= 1500 || retSize.width >= 1500)
            return retSize;

        for (Camera.Size size : mPictureSizeList) {
            if (retSize == null) {
                retSize = size;
                continue;
            }
            // Uses the same dominance rule as the preview pick: with 640x480 first and then
            // 1600x1200, both sides grow and 1600x1200 is kept.
            if (size.width >= retSize.width && size.height >= retSize.height) {
                retSize = size;
            }
        }

        return retSize;
    }


    /**
     * Resizes this view's layout params to the preview shape. It returns true only when the width
     * or height actually changed, which the subclass treats as a sign that another surfaceChanged
     * call will follow.
     */
    protected boolean adjustSurfaceLayoutSize(Camera.Size previewSize, boolean portrait, int availableWidth,
                                              int availableHeight) {
        boolean surfaceChanged = false;
        Utils.appendLog("CameraPreviewBase", "adjustSurfaceLayoutSize(Camera.Size" + previewSize + "boolean portrait " + portrait + ", int availableWidth " + availableWidth + ", int availableHeight " + availableHeight + ")");
        float tmpLayoutHeight, tmpLayoutWidth;
        // Camera sizes are landscape, so in portrait the preview's width becomes the layout
        // height.
        if (portrait) {
            tmpLayoutHeight = previewSize.width;
            tmpLayoutWidth = previewSize.height;
        } else {
            tmpLayoutHeight = previewSize.height;
            tmpLayoutWidth = previewSize.width;
        }

        float factH, factW, fact;
        factH = availableHeight / tmpLayoutHeight;
        factW = availableWidth / tmpLayoutWidth;
        // Worked example: a 1920x1080 preview in portrait is 1080 wide by 1920 high. With
        // 1080x1800 available, factH is 0.9375 and factW is 1.0, so FitToParent uses 0.9375
        // (1012x1800) and NoBlank uses 1.0 (1080x1920).
        if (mLayoutMode == LayoutMode.FitToParent) {
            // Select smaller factor, because the surface cannot be set to the size larger than display metrics.
            if (factH < factW) {
                fact = factH;
            } else {
                fact = factW;
            }
        } else {
            if (factH < factW) {
                fact = factW;
            } else {
                fact = factH;
            }
        }

        // The cast requires this view to sit in a RelativeLayout; params of another layout type
        // throw ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.getLayoutParams();

        int layoutHeight = (int) (tmpLayoutHeight * fact);
        int layoutWidth = (int) (tmpLayoutWidth * fact);
        // With useFullScreen set, the scaled size is discarded and the surface takes the whole
        // available area.
        if (useFullScreen) {
            layoutHeight = availableHeight;
            layoutWidth = availableWidth;
        }

        // Layout params are written only on a real size change, so an unchanged size returns false
        // and triggers no relayout.
        if (layoutWidth != this.getWidth() || layoutHeight != this.getHeight()) {

            layoutParams.height = layoutHeight;
            layoutParams.width = layoutWidth;
            // Margins place the layout's centre on the point given to setCenterPosition; for
            // example, a centre of 540,900 with a 1080x1800 layout gives zero margins.
            if (mCenterPosX >= 0) {
                layoutParams.topMargin = mCenterPosY - (layoutHeight / 2);
                layoutParams.leftMargin = mCenterPosX - (layoutWidth / 2);
            }

            this.setLayoutParams(layoutParams);
            surfaceChanged = true;
        }
        return surfaceChanged;
    }

    /**
     * Writes orientation, focus, scene, quality, sizes and format to the camera in one
     * setParameters call. mPreviewSize and mPictureSize must already be chosen, and mCamera must
     * be open.
     */
    protected void configureCameraParameters(Camera.Parameters cameraParams, boolean portrait) {
        Utils.appendLog("CameraPreviewBase", "adjustSurfaceLayoutSize(Camera.Parameters" + cameraParams + "boolean portrait " + portrait + ")");
        // Before FROYO, orientation is passed as a parameter string; later versions rotate the
        // camera's display output instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) { // for 2.1 and before
            if (portrait) {
                cameraParams.set(CAMERA_PARAM_ORIENTATION, CAMERA_PARAM_PORTRAIT);
            } else {
                cameraParams.set(CAMERA_PARAM_ORIENTATION, CAMERA_PARAM_LANDSCAPE);
            }
        } else { // for 2.2 and later
            int angle;
            Display display = cssnActivity.getWindowManager().getDefaultDisplay();
            // Three device models matched by Build.MODEL use their own rotation-to-angle tables;
            // the first two share the same table.
            if (Build.MODEL.equals("GT-P5100")) {
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 0;
                        break;
                    case Surface.ROTATION_90:
                        angle = 270;
                        break;
                    case Surface.ROTATION_180:
                        angle = 180;
                        break;
                    case Surface.ROTATION_270:
                        angle = 90;
                        break;
                    default:
                        angle = 90;
                        break;
                }
            }
            else if (Build.MODEL.equals("Nexus 10")) {
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 0;
                        break;
                    case Surface.ROTATION_90:
                        angle = 270;
                        break;
                    case Surface.ROTATION_180:
                        angle = 180;
                        break;
                    case Surface.ROTATION_270:
                        angle = 90;
                        break;
                    default:
                        angle = 90;
                        break;
                }
            }
            else if (Build.MODEL.equalsIgnoreCase("Nexus 5X")) {
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 270;
                        break;
                    case Surface.ROTATION_90:
                        angle = 180;
                        break;
                    case Surface.ROTATION_180:
                        angle = 90;
                        break;
                    case Surface.ROTATION_270:
                        angle = 0;
                        break;
                    default:
                        angle = 90;
                        break;
                }
            } else {
                // Default table: display rotation 0 gives 90 degrees, 90 gives 0, 180 gives 270
                // and 270 gives 180.
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 90;
                        break;
                    case Surface.ROTATION_90:
                        angle = 0;
                        break;
                    case Surface.ROTATION_180:
                        angle = 270;
                        break;
                    case Surface.ROTATION_270:
                        angle = 180;
                        break;
                    default:
                        angle = 90;
                        break;
                }
            }
            // Orientation is applied directly on the camera, outside the parameters object written
            // below.
            mCamera.setDisplayOrientation(angle);
        }

        // Focus preference is continuous picture, then auto. With neither, hasAutoFocus is
        // cleared, so a capture skips focusing.
        if ((mCamera != null) && (mCamera.getParameters() != null)
                && (mCamera.getParameters().getSupportedFocusModes() != null)
                && mCamera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if ((mCamera != null) && (mCamera.getParameters() != null)
                && (mCamera.getParameters().getSupportedFocusModes() != null)
                && mCamera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else {
            hasAutoFocus = false;
        }
        // Scene mode prefers steady photo, then auto; if neither is listed, the current scene mode
        // is left as is.
        if ((mCamera != null) && (mCamera.getParameters() != null)
                && (mCamera.getParameters().getSupportedSceneModes() != null)
                && mCamera.getParameters().getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_STEADYPHOTO)) {
            cameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
        } else if ((mCamera != null) && (mCamera.getParameters() != null)
                && (mCamera.getParameters().getSupportedSceneModes() != null)
                && mCamera.getParameters().getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_AUTO)) {
            cameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        }

        cameraParams.setJpegQuality(100);

        cameraParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        cameraParams.setPictureSize(mPictureSize.width, mPictureSize.height);
        // NV21 is requested only when it is listed as a supported picture format; otherwise the
        // camera's format stays.
        if ((cameraParams.getSupportedPictureFormats() != null)
                && cameraParams.getSupportedPictureFormats().contains(ImageFormat.NV21)) {
            cameraParams.setPictureFormat(ImageFormat.NV21);
        }
        mCamera.setParameters(cameraParams);

    }

    protected boolean isManual() {
        return isManual;
    }

    /**
     * Uses the activity's configuration, not the display rotation used for the camera angle.
     */
    protected boolean isPortrait() {
        Utils.appendLog("CameraPreviewBase", "isPortrait()");
        return cssnActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Does nothing when no camera is held.
     */
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        Utils.appendLog("CameraPreviewBase", "setOneShotPreviewCallback(PreviewCallback" + callback + ")");
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(callback);
        }
    }

    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    protected void setOnPreviewReady(PreviewReadyCallback cb) {
        mPreviewReadyCallback = cb;
    }

    /**
     * Packs each group of four bytes into one int, with the first byte highest; for example, 01 02
     * 03 04 gives 0x01020304. Trailing bytes beyond a multiple of four are dropped, so a 6-byte
     * array yields one int and an empty array yields none.
     */
    public int[] convert(byte[] bytes) {
        int[] retVal = new int[bytes.length / 4];
        int index = 0;
        for (int i = 0; i < retVal.length; i++) {
            retVal[i] = (bytes[index + 3] & 255) | ((bytes[index + 2] & 255) << 8) | ((bytes[index + 1] & 255) << 16) | ((bytes[index] & 255) << 24);
            index += 4;
        }

        return retVal;
    }

    protected void setResizeWidth(int width) {
        resizeWidth = width;
    }

    protected void setResizeHeight(int height) {
        resizeHeight = height;
    }

    /**
     * A negative x turns off the margin centering in adjustSurfaceLayoutSize.
     */
    protected void setCenterPosition(int x, int y) {
        mCenterPosX = x;
        mCenterPosY = y;
    }
}
