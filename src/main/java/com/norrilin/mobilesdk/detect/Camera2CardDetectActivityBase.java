/*
 * Runs a full-screen camera2 preview for card capture and hands one still to the subclass.
 * onResume starts a background handler thread, then opens the camera once the TextureView surface
 * exists; onPause closes everything and stops that thread. Camera callbacks, the capture request
 * and the ImageReader all run on the background handler, and mCameraLock guards the device,
 * session and reader against onPause closing them. Only after the session is configured does a tap
 * take effect: it shows the final message, sends one still capture and blocks further taps until
 * the next resume. The still is passed to imageCaptured on the UI thread and closed right after.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.norrilin.mobilesdk.BackgroundStateListener;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.TaskState;
import com.norrilin.mobilesdk.util.Utils;

import java.util.Arrays;

/**
 * Base camera2 screen for card capture. Builds a black RelativeLayout (mContentView) holding the
 * preview and sets it as the content, so subclasses add their overlays on top after
 * super.onCreate. The back camera is opened on a background thread once the preview surface
 * exists; a tap shows the hold-steady text and takes a YUV_420_888 still that reaches
 * imageCaptured on the UI thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class Camera2CardDetectActivityBase extends Activity implements CameraCardDetectBase {

    private static final String TAG = Camera2CardDetectActivityBase.class.getName();

    /**
     * Still size used when the camera lists no YUV output sizes.
     */
    private static final int DEFAULT_CAPTURE_WIDTH = 1920;
    private static final int DEFAULT_CAPTURE_HEIGHT = 1080;

    /**
     * The content view that the subclass adds its overlays to after super.onCreate.
     */
    protected RelativeLayout mContentView;
    protected View initialMessageView;
    protected View finalMessageView;
    /**
     * The subclass may change these to alter the preview, for example the flash mode that capture
     * copies.
     */
    protected CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * Stays null until the preview is running, which is what the tap handler and capture check.
     */
    protected CameraCaptureSession mCaptureSession;

    private TextureView mTextureView;
    private SurfaceTexture mSurfaceTexture;
    private Surface mPreviewSurface;
    private CameraDevice mCameraDevice;
    private ImageReader mImageReader;
    private Size mCaptureSize;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Held by the camera callbacks, capture and closeCamera so the device, session and reader are
     * not closed while another thread uses them.
     */
    private final Object mCameraLock = new Object();
    /**
     * Set by the first tap so that further taps cannot start a second capture.
     */
    private boolean mCaptureRequested = false;

    /**
     * Receives the captured still; the image is closed when this returns.
     */
    public abstract void imageCaptured(Image image);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContentView = new RelativeLayout(this);
        mContentView.setBackgroundColor(Color.BLACK);

        mTextureView = new TextureView(this);
        RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mContentView.addView(mTextureView, previewParams);

        // Overlays added later by the subclass take no touches, so a tap anywhere lands here.
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the session exists returns without setting the flag, so a later tap
                // can still capture.
                if (mCaptureRequested || mCaptureSession == null) {
                    return;
                }
                mCaptureRequested = true;
                setHoldSteadyTextVisibility(View.VISIBLE);
                capture();
            }
        });

        // Set as content only after the preview and tap handler are in place; subclasses add views
        // afterwards.
        setContentView(mContentView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with startActivityTransitionTimer in onPause.
        BackgroundStateListener.getInstance().stopActivityTransitionTimer();

        // The thread must exist before openCamera, which hands mBackgroundHandler to the
        // ImageReader and the camera.
        startBackgroundThread();
        // Reset on each resume, so after leaving and returning the user can capture again.
        mCaptureRequested = false;
        // After a pause the texture usually still exists, and then no availability callback will
        // come, so the camera is opened directly.
        if (mTextureView.isAvailable()) {
            mSurfaceTexture = mTextureView.getSurfaceTexture();
            openCamera();
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    protected void onPause() {
        // Closed before the thread stops so no camera callback is left queued on a handler whose
        // looper has quit.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
        BackgroundStateListener.getInstance().startActivityTransitionTimer();
    }

    /**
     * When the back button is pressed, capture is canceled.
     */
    @Override
    public void onBackPressed() {
        // super finishes the activity first; the cancel state and the listener call follow.
        super.onBackPressed();

        AppContext.getInstance().setCroppingState(TaskState.CANCELED);
        NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCancelCapture(null, null);
    }

    public void setHoldSteadyTextVisibility(int visibility) {
        // The initial message is hidden only when the final one is shown; hiding the final one
        // leaves the initial one as it is.
        if (initialMessageView != null && visibility == View.VISIBLE)
            initialMessageView.setVisibility(View.GONE);

        if (finalMessageView != null)
            finalMessageView.setVisibility(visibility);
    }

    /**
     * Takes one still into the ImageReader. The flash mode of the preview is carried over, so a
     * torch that is on stays on for the picture.
     */
    public void capture() {
        synchronized (mCameraLock) {
            if (mCameraDevice == null || mCaptureSession == null || mImageReader == null) {
                Utils.appendLog(TAG, "capture requested before the camera was ready");
                return;
            }
            try {
                CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                builder.addTarget(mImageReader.getSurface());
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                // Copies the flash mode from the preview builder, which createCameraPreviewSession
                // sets to off and the subclass may change.
                Integer flashMode = mPreviewRequestBuilder.get(CaptureRequest.FLASH_MODE);
                if (flashMode != null) {
                    builder.set(CaptureRequest.FLASH_MODE, flashMode);
                }
                // No capture callback is given; the image arrives through
                // mOnImageAvailableListener.
                mCaptureSession.capture(builder.build(), null, mBackgroundHandler);
            } catch (CameraAccessException e) {
                Utils.appendLog(TAG, e.getMessage());
            }
        }
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            mSurfaceTexture = texture;
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the texture; the cleared field makes
            // createCameraPreviewSession return early.
            mSurfaceTexture = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            synchronized (mCameraLock) {
                mCameraDevice = cameraDevice;
                // Runs under the lock, so capture and closeCamera cannot see the device before the
                // session request is made.
                createCameraPreviewSession();
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            synchronized (mCameraLock) {
                cameraDevice.close();
                mCameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Utils.appendLog(TAG, "camera error " + error);
            synchronized (mCameraLock) {
                cameraDevice.close();
                mCameraDevice = null;
            }
        }
    };

    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireNextImage may return null when no image is queued, and then nothing is
            // delivered.
            final Image image = reader.acquireNextImage();
            if (image == null) {
                return;
            }
            // The image is closed on the UI thread after imageCaptured returns; with at most 2
            // images in the reader, unclosed images would stop further stills.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        imageCaptured(image);
                    } finally {
                        image.close();
                    }
                }
            });
        }
    };

    /**
     * Opens the first back-facing camera (the first camera when none faces back) and sets up the
     * ImageReader at its largest YUV_420_888 size.
     */
    private void openCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // A camera is kept if none has been chosen yet or if it faces back, and the loop
                // stops at the first back camera. For ids "0" (front) and "1" (back), "0" is kept
                // first, then "1" replaces it and the loop ends.
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    cameraId = id;
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                        break;
                    }
                }
            }
            if (cameraId == null) {
                Utils.appendLog(TAG, "no camera found");
                return;
            }

            // Default used when the camera gives no map or no YUV_420_888 sizes.
            mCaptureSize = new Size(DEFAULT_CAPTURE_WIDTH, DEFAULT_CAPTURE_HEIGHT);
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map != null ? map.getOutputSizes(ImageFormat.YUV_420_888) : null;
            if (sizes != null && sizes.length > 0) {
                mCaptureSize = sizes[0];
                for (Size size : sizes) {
                    // Picks the size with the most pixels, multiplied as long so the product
                    // cannot overflow. From 1920x1080, 4000x3000 and 640x480 it picks 4000x3000
                    // (12,000,000 pixels).
                    if ((long) size.getWidth() * size.getHeight() > (long) mCaptureSize.getWidth() * mCaptureSize.getHeight()) {
                        mCaptureSize = size;
                    }
                }
            }

            mImageReader = ImageReader.newInstance(mCaptureSize.getWidth(), mCaptureSize.getHeight(), ImageFormat.YUV_420_888, 2);
            // Images are delivered on the background thread, then moved to the UI thread in the
            // listener.
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

            manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Utils.appendLog(TAG, e.getMessage());
        } catch (SecurityException e) {
            Utils.appendLog(TAG, "camera permission missing: " + e.getMessage());
        }
    }

    /**
     * Starts the repeating preview on the texture, with continuous auto-focus and auto-exposure
     * that does not drive the flash, so the flashlight button's torch mode takes effect.
     */
    private void createCameraPreviewSession() {
        try {
            if (mSurfaceTexture == null) {
                return;
            }
            // The preview buffer takes the same size as the still, whatever the view's shape.
            mSurfaceTexture.setDefaultBufferSize(mCaptureSize.getWidth(), mCaptureSize.getHeight());
            mPreviewSurface = new Surface(mSurfaceTexture);

            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);

            // Both surfaces are in the session, so a still can target the reader without
            // reconfiguring it.
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            synchronized (mCameraLock) {
                                // The device may have been closed by onPause or an error before
                                // configuration finished; the session is then not stored.
                                if (mCameraDevice == null) {
                                    return;
                                }
                                try {
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                    session.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
                                    // Stored only after the repeating request succeeds, so taps
                                    // stay ignored if starting the preview fails.
                                    mCaptureSession = session;
                                } catch (CameraAccessException e) {
                                    Utils.appendLog(TAG, e.getMessage());
                                }
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Utils.appendLog(TAG, "camera preview configuration failed");
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Utils.appendLog(TAG, e.getMessage());
        }
    }

    private void closeCamera() {
        synchronized (mCameraLock) {
            // Closed in order: session, device, reader, preview surface, so nothing is released
            // while something built on it is still open.
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
            if (mPreviewSurface != null) {
                mPreviewSurface.release();
                mPreviewSurface = null;
            }
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread == null) {
            return;
        }
        // quitSafely lets already queued messages run before the looper ends, and join waits for
        // the thread to finish.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
        } catch (InterruptedException e) {
            Utils.appendLog(TAG, e.getMessage());
        }
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }
}
