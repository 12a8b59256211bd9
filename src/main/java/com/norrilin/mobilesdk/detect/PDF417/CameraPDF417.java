/*
 * Runs a portrait camera screen that scans one PDF417 barcode and reports the result, a timeout or
 * a cancel to listeners held by the SDK controller singleton. onCreate reads boolean options from
 * the intent extras, configures the recognizer view and its metadata feed, and builds an overlay
 * with the optional frame image, watermark, flashlight button and initial message. Each image
 * metadata frame replaces pdf417Frame. The successful scan, the back button and the ten-tick
 * timeout timer each compress that frame to JPEG and hand it to CroppingTaskPDF417. Cropped images
 * come back through onCroppingBarcodeSideFinished, and finish reports a placeholder string when no
 * scan result was sent.
 */
package com.norrilin.mobilesdk.detect.PDF417;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.detect.InitialDescriptor;
import com.norrilin.mobilesdk.task.CroppingTaskPDF417;
import com.norrilin.mobilesdk.util.Utils;
import com.microblink.detectors.DetectorResult;
import com.microblink.detectors.quad.QuadDetectorResult;
import com.microblink.hardware.SuccessCallback;
import com.microblink.hardware.camera.CameraType;
import com.microblink.metadata.DetectionMetadata;
import com.microblink.metadata.ImageMetadata;
import com.microblink.metadata.Metadata;
import com.microblink.metadata.MetadataListener;
import com.microblink.metadata.MetadataSettings;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.recognizers.settings.RecognizerSettingsUtils;
import com.microblink.util.RecognizerCompatibility;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;
import com.microblink.view.recognition.RecognizerView;
import com.microblink.view.recognition.ScanResultListener;
import com.microblink.view.viewfinder.quadview.QuadViewManager;
import com.microblink.view.viewfinder.quadview.QuadViewManagerFactory;
import com.microblink.view.viewfinder.quadview.QuadViewPreset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Activity for PDF417 barcode scanning
 */
public class CameraPDF417 extends Activity implements BarcodeCroppingListener, MetadataListener, CameraEventsListener, ScanResultListener {

    public static final String EXTRAS_RECOGNIZER_SETTINGS_ARRAY = "EXTRAS_RECOGNIZER_SETTINGS_ARRAY";
    /**
     * Seconds left on the scan timeout. startTimer and resumeScanning set it to max_counter and
     * each tick decrements it. When it reaches 0 the timeout branch runs, and onResume will not
     * repost a tick.
     */
    int counter = 0;
    /**
     * Length of the countdown in one-second ticks; startTimer resets it to 10.
     */
    int max_counter = 10;

    /**
     * Instance of the recognizer view
     */
    private RecognizerView mRecognizerView;

    /**
     * Marks that a frame was taken for cropping, either by the capture branch of
     * onMetadataAvailable or by onScanningDone. It keeps that branch from firing more than once
     * per resume; onResume clears it.
     */
    public boolean wasCapturedBarcodeImage = false;
    /**
     * Instance of initial message view
     */
    private View initialMessageView;

    /**
     * Defines whether the initial message view should be used
     */
    private boolean showInitialMessage = false;

    /**
     * Defines whether watermark should be used
     */
    public boolean showWatermark;

    /**
     * Defines whether flashlight should be used
     */
    private boolean showFlashlight = true;

    /**
     * Defines whether barcode image should be cropped
     */
    private boolean canCropBarcode = false;

    /**
     * Defines barcode image should be cropped in the event camera was cancelled
     */
    private boolean canCropBarcodeOnCancel = false;

    /**
     * Defines whether the barcode result was sent
     */
    private boolean sendBarcodeResult = false;

    /**
     * Defines whether status bar is shown
     */
    private boolean showStatusBar = false;

    /**
     * Defines whether the action bar is shown
     */
    private boolean showActionBar = false;

    /**
     * Instance of the current activity
     */
    private CameraPDF417 instance;
    /**
     * Instance of the flash light image button
     */
    private ImageButton flashlightImageButton;
    /**
     * Boolean value used to see if torch is enabled
     */
    private boolean mTorchEnabled;

    /**
     * Runnable implementation
     */
    private Runnable runnable;
    /**
     * Handler implementation - used for the scan timeout timer
     */
    private Handler handler;

    /**
     * False while the initial message is shown. It suppresses quad animation in
     * onMetadataAvailable until the overlay's touch listener sets it true and resumes scanning.
     */
    private boolean canCaptureBarcode = true;

    /**
     * Drawable defined by client - off flashlight image
     */
    private Drawable drwblFlashlightOff;
    /**
     * Drawable defined by client - on flashlight image
     */
    private Drawable drwblFlashlightOn;

    /**
     * Keys used in bundle
     */
    private final String WATERMARK = "WATERMARK";
    /**
     * getBoolean returns false for a missing key, so the flashlight button is off unless the
     * caller passes true, even though showFlashlight starts as true.
     */
    private final String FLASHLIGHT = "FLASHLIGHT";
    private final String CANCROPBARCODE = "canCropBarcode";
    private final String CANCROPBARCODEONCANCEL = "canCropBarcodeOnCancel";
    private final String SHOWINITIALMESSAGE = "SHOWINITIALMESSAGE";
    private final String SHOWSTATUSBAR = "showStatusBar";
    private final String SHOWACTIONBAR = "showActionBar";

    /**
     * Latest camera frame of the target barcode
     */
    private Bitmap pdf417Frame = null;

    /**
     * Cropped image of target barcode
     */
    private Bitmap croppedPdf417Frame = null;

    /**
     * Set by onBackPressed so that a crop finishing later is reported as a cancel rather than a
     * timeout; onResume clears it.
     */
    private boolean isBackPressed = false;

    /**
     * Set when onScanningDone finds a PDF417 result; onResume clears it.
     */
    private boolean isScanningSuccessfull = false;

    /**
     * Quad overlay animator created in onCreate. Every animation branch of onMetadataAvailable
     * requires it to be non-null.
     */
    private QuadViewManager mQvManager = null;

    /**
     * Builds the whole screen. Window features are requested before setContentView because Android
     * rejects feature requests once content has been added. The timer starts here unless the
     * initial message must be tapped first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        showStatusBar = extras.getBoolean(SHOWSTATUSBAR, false);
        showActionBar = extras.getBoolean(SHOWACTIONBAR, false);
        // With the status bar option, only the navigation bar is hidden and the action bar follows
        // showActionBar. Otherwise the window goes full screen with no title.
        if (showStatusBar) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
            ActionBar actionBar = getActionBar();
            if (showActionBar) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        } else {
            // These calls must stay before setContentView further down, or the platform throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Orientation is fixed to portrait; configuration changes are still forwarded to the
        // recognizer view in onConfigurationChanged.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // create RecognizerView
        mRecognizerView = new RecognizerView(this);

        // setup recognition settings
        if (extras != null) {

            try {
                // On an invalid key, finish runs the override below. Because no result has been
                // sent, that override reports the placeholder string to the card cropping
                // listener. setup then carries on.
                mRecognizerView.setLicenseKey(extras.getString("EXTRAS_LICENSE_KEY"), extras.getString("EXTRAS_LICENSEE"));
            } catch (InvalidLicenceKeyException e) {
                finish();
            }

            RecognitionSettings settings = new RecognitionSettings();

            // setup array with recognizer settings
            RecognizerSettings[] settArray = setupSettingsArray();;

            // remove recognizers that require autofocus when the camera has none
            if (!RecognizerCompatibility.cameraHasAutofocus(CameraType.CAMERA_BACKFACE, this)) {
                // Without back-camera autofocus, recognizers that need it are removed from the
                // single-element array built by setupSettingsArray.
                settArray = RecognizerSettingsUtils.filterOutRecognizersThatRequireAutofocus(settArray);
            }

            settings.setRecognizerSettingsArray(settArray);

            // On device models that Utils flags, the recognizer view is told to use the legacy
            // camera path.
            if(Utils.isFocusIssueModel()) {
                mRecognizerView.setForceUseLegacyCamera(true);
            }

            mRecognizerView.setRecognitionSettings(settings);

        }

        // This activity receives both scan results (onScanningDone) and camera events
        // (onCameraPreviewStarted and the empty callbacks).
        mRecognizerView.setScanResultListener(this);

        mRecognizerView.setCameraEventsListener(this);

        MetadataSettings metadataSettings = new MetadataSettings();

        // Detection metadata drives the quad overlay animation in onMetadataAvailable.
        metadataSettings.setDetectionMetadataAllowed(true);

        MetadataSettings.ImageMetadataSettings imageMetadataSettings = new MetadataSettings.ImageMetadataSettings();

        // Image metadata is requested for successful scan frames and for every current video
        // frame. As a result, pdf417Frame keeps being replaced with the latest frame.
        imageMetadataSettings.setSuccessfulScanFrameEnabled(true);

        imageMetadataSettings.setCurrentVideoFrameEnabled(true);

        metadataSettings.setImageMetadataSettings(imageMetadataSettings);

        mRecognizerView.setMetadataListener(this, metadataSettings);

        // animate RecognizerView rotation
        mRecognizerView.setAnimateRotation(true);

        // The preview fills the view, so parts of the camera image may fall outside the screen.
        mRecognizerView.setAspectMode(CameraAspectMode.ASPECT_FILL);
        // create RecognizerView
        mRecognizerView.create();

        // set content view to RecognizerView
        setContentView(mRecognizerView);

        // Corner overlay that animates onto detected barcode quads and back to its default
        // position.
        mQvManager = QuadViewManagerFactory.createQuadViewFromPreset(mRecognizerView,
                QuadViewPreset.DEFAULT_CORNERS_FROM_PDF417_SCAN_ACTIVITY);

        // create view for ovelay elements
        RelativeLayout relativeLayout = new RelativeLayout(getApplicationContext());
        // Full-size overlay layout that holds the frame image, watermark, flashlight button and
        // initial message.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(layoutParams);

        // add PDF417 frame to overlay view
        Drawable drwbl = Utils.getDrawablePDF417();
        // The frame drawable is optional and is cast to BitmapDrawable. The cast would fail on any
        // other drawable type.
        if (drwbl != null) {
            Bitmap bmp = ((BitmapDrawable) drwbl).getBitmap();
            ImageView image = new ImageView(this);
            image.setImageBitmap(bmp);
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Aligning to both parent top and bottom stretches the image vertically between the
            // two margins. For example, on a 320 xdpi screen each margin is 200 px.
            int bottomAndTopMargin = dpToPx(100);
            imageParams.topMargin = bottomAndTopMargin;
            imageParams.bottomMargin = bottomAndTopMargin;
            image.setLayoutParams(imageParams);
            relativeLayout.addView(image);
        }

        // add watermark
        showWatermark = extras.getBoolean(WATERMARK);
        // Watermark text sits at the bottom-right, using margins taken from the controller.
        if (showWatermark) {
            TextView textViewWatermark = new TextView(mRecognizerView.getContext());
            textViewWatermark.setTextColor(Color.WHITE);
            textViewWatermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());
            textViewWatermark.setLayoutParams(params);
            relativeLayout.addView(textViewWatermark);
        }

        // add flashlight
        showFlashlight = extras.getBoolean(FLASHLIGHT);
        // The button is created only when the option is on and the device reports a camera flash.
        // Its click handler is attached later, in onCameraPreviewStarted, once torch support is
        // known.
        if (showFlashlight && this.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            drwblFlashlightOff = Utils.getDrawableFlashlightOff();
            drwblFlashlightOn = Utils.getDrawableFlashlightOn();

            // button for turning the flash on and off
            flashlightImageButton = new ImageButton(mRecognizerView.getContext());
            flashlightImageButton.setImageDrawable(drwblFlashlightOff);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom());
            flashlightImageButton.setLayoutParams(params);
            flashlightImageButton.bringToFront();
            // Clearing the background leaves only the icon drawable visible.
            flashlightImageButton.setBackground(null);
            relativeLayout.addView(flashlightImageButton);
        }

        canCropBarcode = extras.getBoolean(CANCROPBARCODE);
        canCropBarcodeOnCancel = extras.getBoolean(CANCROPBARCODEONCANCEL);

        showInitialMessage = extras.getBoolean(SHOWINITIALMESSAGE);
        // Scanning is paused and the overlay swallows every touch. Only the first touch resumes
        // scanning, hides the message and starts the countdown; later touches do nothing.
        if (showInitialMessage) {
            relativeLayout.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (canCaptureBarcode == false) {
                        canCaptureBarcode = true;

                        mRecognizerView.resumeScanning(true);

                        initialMessageView.setVisibility(View.GONE);
                        startTimer();
                    }
                    return true;
                }
            });
            mRecognizerView.pauseScanning();
            canCaptureBarcode = false;

            initialMessageView = addInitialTextView(this, relativeLayout);
        } else {

            // Without an initial message, the countdown starts at once.
            startTimer();
        }

        mRecognizerView.addChildView(relativeLayout, false);

        // Kept so that the timer runnable and the crop callback can pass this activity to
        // onBarcodeTimeOut.
        instance = this;
    }

    /**
     * Lifecycle calls are mirrored onto the recognizer view: create in onCreate, then start,
     * resume, pause, stop and destroy in the matching callbacks.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // start the recognition
        if (mRecognizerView != null) {
            mRecognizerView.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resume scanning
        isBackPressed = false;
        // Every resume starts a fresh capture cycle by clearing the back, success and capture
        // flags.
        isScanningSuccessfull = false;
        wasCapturedBarcodeImage = false;
        // The timeout tick removed in onPause is posted again while the countdown still runs.
        if (handler != null && counter > 0 && !sendBarcodeResult) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 1000);
        }
        if (mRecognizerView != null) {
            mRecognizerView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pause scanning
        if (handler != null) {
            // The pending timeout tick is removed on pause; onResume posts it again.
            handler.removeCallbacks(runnable);
        }
        if (mRecognizerView != null) {
            mRecognizerView.pause();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // stop recognition
        if (mRecognizerView != null) {
            mRecognizerView.stop();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroy and release resources
        if (mRecognizerView != null) {
            mRecognizerView.destroy();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mRecognizerView != null) {
            mRecognizerView.changeConfiguration(newConfig);
        }
    }


    /**
     * If cropping on cancel is enabled and a frame exists, the activity stays open. The crop task
     * is started, and onCroppingBarcodeSideFinished sees isBackPressed and then reports the cancel
     * with both images. Otherwise the cancel is reported with null images straight away.
     */
    @Override
    public void onBackPressed() {
        isBackPressed = true;
        if (canCropBarcodeOnCancel == true && pdf417Frame != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // crop the barcode in a background task
            try {
                // Quality 100 JPEG of the latest full frame is the input passed to the crop task.
                pdf417Frame.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                // On API 11 and later the task runs on the thread pool instead of the default
                // serial executor, so it does not queue behind other AsyncTasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new CroppingTaskPDF417(this, this, true, baos.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new CroppingTaskPDF417(this, this, true, baos.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).execute();
                }
            } catch (Exception e) {
                Utils.appendLog("Saving ALPHA image: {}", e.toString());
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        Utils.appendLog("Saving ALPHA image: {}", e.toString());
                    }
                }
            }
        } else {
            this.setResult(RESULT_CANCELED,null);
            NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCancelCapture(null, null);
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
            // The finish override also sends the placeholder string to onPDF417Finish, because no
            // scan result was sent on this path.
            finish();
        }
    }

    /**
     * The torch click handler is attached only when the flashlight option is on and the camera
     * supports a torch. The toggle completes asynchronously. The callback switches to the UI
     * thread, and mTorchEnabled and the icon change only on success, so the icon keeps matching
     * the real torch state.
     */
    @Override
    public void onCameraPreviewStarted() {
        // set listener for flashlight button
        if (showFlashlight && mRecognizerView.isCameraTorchSupported()) {
            flashlightImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRecognizerView.setTorchState(!mTorchEnabled, new SuccessCallback() {
                        @Override
                        public void onOperationDone(final boolean success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (success) {
                                        mTorchEnabled = !mTorchEnabled;
                                        if (mTorchEnabled) {
                                            flashlightImageButton.setImageDrawable(drwblFlashlightOn);
                                        }
                                        else {
                                            flashlightImageButton.setImageDrawable(drwblFlashlightOff);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }
    @Override
    public void onCameraPreviewStopped() {
    }

    /**
     * Camera errors, permission denial and autofocus events are ignored here.
     */
    @Override
    public void onError(Throwable throwable) {
    }

    @Override
    public void onCameraPermissionDenied() {
    }

    @Override
    public void onAutofocusFailed() {
    }

    @Override
    public void onAutofocusStarted(Rect[] rects) {
    }

    @Override
    public void onAutofocusStopped(Rect[] rects) {
    }
    /**
     * Scales by the screen's horizontal physical dpi relative to 160 and rounds. For example, 100
     * dp at 320 xdpi gives 100 × 2 = 200 px, and at 240 xdpi gives 150 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }
    /**
     * Pauses scanning
     */
    public final void pauseScanning() {
        // Only the recognizer is paused; a running countdown keeps ticking.
        mRecognizerView.pauseScanning();
    }

    /**
     * Resumes scanning and restarts the timeout timer
     */
    public final void resumeScanning() {
        // Restarts the countdown from max_counter and posts the first tick. This needs startTimer
        // to have run first, because handler and runnable are created there.
        counter = max_counter;
        this.handler.postDelayed(runnable, 1000);
        mRecognizerView.resumeScanning(true);
    }

    /**
     * Every exit goes through here. It removes the pending tick and, unless onScanningDone already
     * delivered a result, reports the placeholder string to onPDF417Finish.
     */
    @Override
    public void finish() {
        super.finish();
        setResult(RESULT_CANCELED);

        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (sendBarcodeResult == false) {
            NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onPDF417Finish("\"NA\"");
        }
    }

    /**
     * Starts the scan timeout timer, ticking once per second
     */
    private void startTimer() {
        // Counts down max_counter ticks, each 1000 ms apart, so the timeout fires about ten
        // seconds after the start. Each tick decrements the counter and reposts itself until the
        // counter reaches 0, then stops. At zero, a stored frame is cropped, and the result later
        // reaches onBarcodeTimeOut through onCroppingBarcodeSideFinished. Without a frame,
        // onBarcodeTimeOut is called directly with null images.
        max_counter = 10;
        counter = max_counter;
        runnable = new Runnable() {
            @Override
            public void run() {
                counter--;
                if (counter == 0) {
                    if (pdf417Frame != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // crop the barcode in a background task
                        try {
                            pdf417Frame.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new CroppingTaskPDF417(CameraPDF417.this, CameraPDF417.this, true, baos.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                new CroppingTaskPDF417(CameraPDF417.this, CameraPDF417.this, true, baos.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).execute();
                            }
                        } catch (Exception e) {
                            Utils.appendLog("Saving ALPHA image: {}", e.toString());
                        } finally {
                            if (baos != null) {
                                try {
                                    baos.close();
                                } catch (IOException e) {
                                    Utils.appendLog("Saving ALPHA image: {}", e.toString());
                                }
                            }
                        }
                    } else {
                        NorrilinAndroidMobileSDKController.getInstance().getPDF417Listener().onBarcodeTimeOut(instance, null, null);
                    }
                }
                else {
                    // The repost reads the handler field, which startTimer has already set.
                    handler.postDelayed(this, 1000);
                }
            }
        };
        // The Handler binds to the calling thread's looper; it is created from onCreate or the
        // touch listener on the UI thread.
        handler = new Handler();
        handler.postDelayed(runnable, 1000);
    }

    /**
     * First, any image metadata replaces pdf417Frame, so it always holds the newest frame. Then,
     * only while capture is allowed and the quad manager exists, one of three branches runs.
     * Detection metadata moves the quad. Image metadata may mark the capture. Any other metadata
     * sends the quad back to its default position.
     */
    @Override
    public void onMetadataAvailable(Metadata metadata) {

        if(metadata != null
                && metadata instanceof ImageMetadata
                && ((ImageMetadata) metadata).getImage() != null) {
            pdf417Frame = ((ImageMetadata)metadata).getImage().convertToBitmap();
        }

        if(canCaptureBarcode && mQvManager != null && metadata instanceof DetectionMetadata) {
            DetectorResult detectorResult = ((DetectionMetadata)metadata).getDetectionResult();
            // No detection sends the quad back to its default position and ends the call. Non-quad
            // detector results leave the quad where it is.
            if(detectorResult == null) {
                if(mQvManager != null) {
                    mQvManager.animateQuadToDefaultPosition();
                }
                return;
            }
            else if(detectorResult instanceof QuadDetectorResult) {
                mQvManager.animateQuadToDetectionPosition((QuadDetectorResult)detectorResult);
            }
        } else if (canCaptureBarcode && mQvManager != null && metadata instanceof ImageMetadata) {
            // pdf417Frame was already set by the first block; this branch also sets
            // wasCapturedBarcodeImage once per resume when cropping is enabled.
            if (wasCapturedBarcodeImage == false && canCropBarcode == true) {
                wasCapturedBarcodeImage = true;
                pdf417Frame = ((ImageMetadata) metadata).getImage().convertToBitmap();
            }
        } else if(canCaptureBarcode && mQvManager != null) {
            mQvManager.animateQuadToDefaultPosition();
        }
    }

    @Override
    public void onScanningDone(RecognitionResults results) {

        // The last PDF417 result in the array wins. If none is present, result stays null.
        BaseRecognitionResult[] baseRecognitionResults = results.getRecognitionResults();
        Pdf417ScanResult result = null;
        for (BaseRecognitionResult baseResult : baseRecognitionResults) {
            if (baseResult instanceof Pdf417ScanResult) {
                result = (Pdf417ScanResult) baseResult;
                isScanningSuccessfull = true;
            }
        }

        // The timeout is cancelled and the initial message hidden before the result is reported.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (initialMessageView != null) {
            initialMessageView.setVisibility(View.GONE);
        }

        // background thread when scanning is successful to crop the barcode
        if (canCropBarcode == true) {
            wasCapturedBarcodeImage = true;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // If no frame has arrived yet, compress throws and the catch below logs it, so no
                // crop task starts.
                pdf417Frame.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // This constructor is not given the cancel flag passed on the back and timeout
                    // paths.
                    new CroppingTaskPDF417(this, baos.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new CroppingTaskPDF417(this, baos.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).execute();
                }
            }catch (Exception e) {
                Utils.appendLog("Saving ALPHA image: {}", e.toString());
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        Utils.appendLog("Saving ALPHA image: {}", e.toString());
                    }
                }
            }
        }

        if (NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {
            // Sends the decoded string and sets sendBarcodeResult. That flag keeps finish from
            // sending the placeholder and keeps onResume from restarting the countdown.
            NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onPDF417Finish(result.getStringData());

            sendBarcodeResult = true;

            // When cropping is enabled the activity stays open for the crop task, and scanning is
            // paused so no further results arrive.
            if (canCropBarcode == false) {
                finish();
            }
            mRecognizerView.pauseScanning();
        }
    }

    /**
     * Setup settings array
     * @return recognition settings array
     */
    private RecognizerSettings[] setupSettingsArray() {
        // PDF417 recognizer; barcodes without quiet zone around them are not accepted
        Pdf417RecognizerSettings sett = new Pdf417RecognizerSettings();
        // A single PDF417 recognizer with inverse scanning off and uncertain scanning on. Barcodes
        // without a quiet zone are rejected.
        sett.setInverseScanning(false);
        sett.setUncertainScanning(true);
        sett.setNullQuietZoneAllowed(false);
        return new RecognizerSettings[] { sett };
    }

    /**
     * Creates the initial message view and adds it to the layout
     *
     * @param activity
     * @param relativeLayout
     * @return view
     */
    public static View addInitialTextView(Activity activity, RelativeLayout relativeLayout) {
        // Builds one of three views, always centered. With no descriptor and a non-empty message
        // map, it builds a styled text view with the map's text and background. With no descriptor
        // and no map, it shows the default text rotated 90 degrees. With a descriptor, it inflates
        // the descriptor's layout.
        InitialDescriptor initialDescriptor = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();
        Map<String, Object> initialMessage = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();
        View alignAndTapView = null;
        if (initialDescriptor == null) {
            alignAndTapView = new TextView(activity);
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);

            if(initialMessage != null && !initialMessage.isEmpty()) {
                ((TextView)alignAndTapView).setText((String)initialMessage.get("initialMessage"));
                ((TextView)alignAndTapView).setTextSize(33);
                ((TextView)alignAndTapView).setTextColor(Color.WHITE);
                ((TextView)alignAndTapView).setPadding(60, 15, 60, 15);
                ((TextView)alignAndTapView).setGravity(Gravity.CENTER);
                alignAndTapView.setLayoutParams(tvlp);
                relativeLayout.addView(alignAndTapView, tvlp);
                // The four colour values must be present Integers in the range 0 to 255. A missing
                // key fails on unboxing. For example, alpha 128 with red, green and blue 0 gives a
                // half-transparent black background.
                int red = (Integer) initialMessage.get("backgroundColorRed");
                int green = (Integer) initialMessage.get("backgroundColorGreen");
                int blue = (Integer) initialMessage.get("backgroundColorBlue");
                int alpha = (Integer) initialMessage.get("backgroundColorAlpha");
                alignAndTapView.setBackgroundColor(Color.argb(alpha, red, green, blue));
            } else {
                ((TextView)alignAndTapView).setText("TAP TO FOCUS");
                ((TextView)alignAndTapView).setTextSize(33);
                ((TextView)alignAndTapView).setTextColor(Color.WHITE);
                ((TextView)alignAndTapView).setPadding(60, 15, 60, 15);
                ((TextView)alignAndTapView).setGravity(Gravity.CENTER);
                ((TextView)alignAndTapView).setRotation(90);
                alignAndTapView.setLayoutParams(tvlp);
                relativeLayout.addView(alignAndTapView, tvlp);
            }
        } else {
            // A descriptor without a layout id makes this method throw, which aborts onCreate.
            if (initialDescriptor.getIdLayout() == null) {
                throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
            }
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Inflating with a null root ignores the layout's own root parameters; the centered
            // tvlp is applied instead.
            alignAndTapView = activity.getLayoutInflater().inflate(initialDescriptor.getIdLayout(), null);
            relativeLayout.addView(alignAndTapView, tvlp);
        }

        // The caller keeps this view and hides it on the first tap or on a successful scan.
        return alignAndTapView;
    }

    @Override
    public void onCroppingBarcodeSideFinished(Bitmap croppedImage) {
        // Stored so that the UI-thread runnables below can read it along with the full frame.
        croppedPdf417Frame = croppedImage;
        // After a back press, the cancel is reported with both images, the countdown is stopped
        // and the activity finishes. Otherwise both images go to onBarcodeTimeOut and the activity
        // is left open.
        if (isBackPressed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    setResult(RESULT_CANCELED, null);

                    NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCancelCapture(croppedPdf417Frame, pdf417Frame);
                    if (handler != null) {
                        handler.removeCallbacks(runnable);
                    }
                    finish();

                }
            });
        } else {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    NorrilinAndroidMobileSDKController.getInstance().getPDF417Listener().onBarcodeTimeOut(instance, croppedPdf417Frame, pdf417Frame);
                }
            });
        }
    }
}
