/*
 * Runs a full-screen front-camera preview that passes each preview frame to ZFaceLiveCapture and
 * treats an eye blink as proof of a live face. onResume opens the camera, surfaceCreated and
 * setUpSurface pick the preview size and rotation, and onPreviewFrame reads face data and records
 * eye openness. A blink reports the frame with the widest-open eyes to the SDK's facial listener
 * and closes the screen. A CountDownTimer started in onResume offers a timeout dialog, and the
 * back key reports a cancel. RotateMode, screenResolution and cameraResolution are set by
 * setUpSurface and read by the frame path, the face-box mapping and the bitmap rotation.
 */
package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.FaceCaptureView;
import com.cssnmobilesdk.R;

import zallenix.zfacelive.ZFaceInfo;
import zallenix.zfacelive.ZFaceLiveCapture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The Activity itself is the camera's preview callback and the surface holder's callback, so
 * frames and surface events arrive in these methods.
 */
public class Camera2FacialRecognitionManual extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	public final static String LOGTAG = "FACIAL";

	private Camera camera;
	private Context context;
	private boolean isCaptured;
	private SurfaceHolder holder;
	private boolean hasSurface;
	boolean previewRunning = false;
	/**
	 * Set by setUpSurface from the display rotation (0 to 3). It is passed to the face library
	 * before each frame, picks the face-box formula, and picks the bitmap rotation: 1 gives 270
	 * degrees, 2 gives 90, 3 gives 180, 0 none.
	 */
	private int RotateMode = 0;
	/**
	 * Display size in the orientation setUpSurface chose; some rotations swap width and height.
	 */
	private Point screenResolution;
	/**
	 * Preview size chosen by getCameraResolution. The face library's frame size and the face-box
	 * scaling both use it.
	 */
	private Point cameraResolution;
	/**
	 * Replaced in onResume by the SDK controller's facial timeout before the timer starts.
	 */
	private int timeoutInSeconds = 20;
	private CountDownTimer timeoutTimer = null;
	private boolean isTimeoutAlertShowing = false;
	/**
	 * Cap on how many openness values each eye list holds.
	 */
	private int numberOfFrames = 100;
	/**
	 * An eye value below this counts as closed; a value between this and openEyeThreshold counts
	 * as neither closed nor open.
	 */
	private float closeEyeThreshold;
	private float openEyeThreshold;
	/**
	 * Eye openness values from frames with a detected face. They are cleared in onResume and
	 * checked only for presence, so their order does not affect the result.
	 */
	private ArrayList<Float> left_openness;
	private ArrayList<Float> right_openness;
	/**
	 * Once true, onPreviewFrame returns at once, so only one success is reported.
	 */
	private boolean blinkDetected = false;
	/**
	 * Largest left-plus-right eye value seen so far. Only a frame that beats it replaces
	 * lastCapturedImage.
	 */
	private float maxOpenNess;
	private boolean frameProcessing = false;
	Camera.Parameters cameraParameters;
	/**
	 * Rotated bitmap of the widest-open frame. It is what the completed and timed-out callbacks
	 * receive.
	 */
	private Bitmap lastCapturedImage;
	/**
	 * Raw NV21 bytes of the latest frame, kept so the timeout path can build an image when no
	 * best-open bitmap exists.
	 */
	private byte[] lastCapturedImageBytes;
	private int lastCapturedFrameWidth;
	private int lastCapturedFrameHeight;
	private SurfaceView cameraView;
	private FaceCaptureView faceCaptureView;
	private ZFaceLiveCapture m_facecapture;
	private int cvm;
	/**
	 * Splits the comma-separated size list that getCameraResolution builds.
	 */
	private static final Pattern COMMA_PATTERN = Pattern.compile(",");
	private byte[] previewCallbackBuffer;
	private int count = 0;

	/**
	 * The window feature must be requested before setContentView. The camera is not opened here;
	 * onResume opens it, and the surface callback registered here finishes the preview setup.
	 */
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.norrilin__face_capture);
		cameraView = (SurfaceView) findViewById(R.id.CameraView);
		faceCaptureView = (FaceCaptureView) findViewById(R.id.faceCapture_view);
		faceCaptureView.setVisibility(View.VISIBLE);
		Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.norrilin__fade_in);
		faceCaptureView.startAnimation(animFadein);
		m_facecapture = new ZFaceLiveCapture();
		this.context = this.getApplication();
		this.holder = cameraView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Sets the blink window to 100 frames and the closed/open thresholds to 0.17 and 0.22.
		initBlinkThresholds();
		addWatermark();
	}

	/**
	 * Each resume starts a fresh attempt: flags and openness history are cleared and the live-face
	 * flag is set to false before the camera is opened.
	 */
	public void onResume() {
		super.onResume();
		isTimeoutAlertShowing = false;
		blinkDetected = false;
		frameProcessing = false;
		AppContext.getInstance().setLiveFaceDetected(false);
		this.isCaptured = false;
		left_openness = null;
		right_openness = null;
		// Looks for the first front-facing camera. If opening it fails, the loop stops and the
		// plain Camera.open below is tried instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					try {
						if (camera == null)
							this.camera = Camera.open(i);
						break;
					} catch (RuntimeException e) {
						break;
					}
				}
			}
		}

		try {
			if (camera == null)
				camera = Camera.open();
		} catch (RuntimeException e) {
			Utils.appendLog(LOGTAG, e.getMessage());
		}
		// Without a camera (busy, or no permission) the screen cannot run: it ends as canceled.
		if (camera == null) {
			onBackPressed();
			return;
		}
		// This early orientation setting is replaced once setUpSurface runs.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
			camera.setDisplayOrientation(90);
		else
			camera.setDisplayOrientation(0);
		camera.setPreviewCallback(this);
		camera.startPreview();
		previewRunning = true;
		// The camera is released at pause. A pause that kept the surface brings no surfaceCreated,
		// so the reopened camera is set up on that surface here.
		if (hasSurface)
			surfaceCreated(holder);
		// The timeout is read on every resume, so each return to the screen gets a full countdown.
		timeoutInSeconds = NorrilinAndroidMobileSDKController.getInstance().getFacialRecognitionTimeoutInSeconds();
		runTimer();
	}

	/**
	 * Frees the camera, the timer and the face library. The callback is cleared before release so
	 * no frame arrives for a released camera.
	 */
	protected void onDestroy() {
		if (this.camera != null) {
			this.camera.stopPreview();
			this.camera.setPreviewCallback(null);
			this.camera.release();
			this.camera = null;
		}
		this.previewRunning = false;
		super.onDestroy();
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		previewCallbackBuffer = null;
		if (m_facecapture != null) {
			m_facecapture.release();
		}
	}

	/**
	 * With a watermark text set, adds a white TextView at the bottom-right of mainView using the
	 * controller's four margins. A null text adds nothing.
	 */
	public void addWatermark() {
		String watermarkText = NorrilinAndroidMobileSDKController.getInstance().getWatermarkText();
		if (watermarkText != null) {
			final RelativeLayout mainView = (RelativeLayout) findViewById(R.id.mainView);
			final TextView textViewWatermark = new TextView(mainView.getContext());
			textViewWatermark.setTextColor(Color.WHITE);
			textViewWatermark.setText(watermarkText);

			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());
			textViewWatermark.setLayoutParams(params);
			mainView.addView(textViewWatermark);
		}
	}

	/**
	 * Any running timer is cancelled first, so only one countdown is live. Try Again depends on
	 * this to restart cleanly.
	 */
	private void runTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}

		// A CountDownTimer with a one-second tick and an empty onTick. For example, 20 seconds
		// gives 20000 ms before onFinish calls facialRecognitionTimedOut.
		timeoutTimer = new CountDownTimer(timeoutInSeconds * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				facialRecognitionTimedOut();
			}
		}.start();
	}

	protected void facialRecognitionTimedOut() {
		isTimeoutAlertShowing = true;
		// The dialog is built on the UI thread. It cannot be cancelled, so the user must choose
		// one of the two buttons.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(Camera2FacialRecognitionManual.this).setMessage("Could not recognize live face.")
						.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								isTimeoutAlertShowing = false;
								dialog.dismiss();

								// Bitmap conversion and the listener call run on a new thread, so
								// the UI thread returns to stop the preview and finish.
								new Thread(new Runnable() {

									@Override
									public void run() {
										// Uses the best-open bitmap if one exists. Otherwise it
										// converts the latest raw frame and rotates it the same
										// way the success path does. If neither exists, the
										// listener gets null.
										if (lastCapturedImage == null && lastCapturedImageBytes != null
												&& lastCapturedImageBytes.length > 0) {

											if (lastCapturedImage == null) {
												lastCapturedImage = ImageProcessing.convertNV21BytesToBMP(
														lastCapturedImageBytes, lastCapturedFrameWidth, lastCapturedFrameHeight);
												if (RotateMode == 1) {
													lastCapturedImage = ImageProcessing.rotateBitmap(lastCapturedImage, 270);
												} else if (RotateMode == 2) {
													lastCapturedImage = ImageProcessing.rotateBitmap(lastCapturedImage, 90);
												} else if (RotateMode == 3) {
													lastCapturedImage = ImageProcessing.rotateBitmap(lastCapturedImage, 180);
												}
											}
										}

										if (NorrilinAndroidMobileSDKController.getInstance().getFacialListener() != null) {
											AppContext.getInstance().setLiveFaceDetected(false);
											NorrilinAndroidMobileSDKController.getInstance().getFacialListener()
													.onFacialRecognitionTimedOut(lastCapturedImage);
										}
									}
								}).start();

								camera.stopPreview();
								finish();
							}
						}).setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
							// Keeps the screen and camera running and starts a new full countdown.
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								isTimeoutAlertShowing = false;
								runTimer();
							}
						}).show();
			}
		});
	}

	/**
	 * Also used as the failure exit for a missing camera or a failed surface setup, so every exit
	 * without a result shows up as a cancel.
	 */
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED, null);
		if (NorrilinAndroidMobileSDKController.getInstance().getFacialListener() != null) {
			AppContext.getInstance().setLiveFaceDetected(false);
			NorrilinAndroidMobileSDKController.getInstance().getFacialListener().onFacialRecognitionCanceled();
		}
		finish();
	}

	/**
	 * The parameters are read here because setUpSurface changes and applies this same object.
	 * Without a surface, setUpSurface never runs.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		try {
			camera.setPreviewDisplay(holder);
			cameraParameters = camera.getParameters();
			camera.startPreview();
			previewRunning = true;
			setUpSurface();
		} catch (IOException e) {
			Utils.appendLog(LOGTAG, e.getMessage());
		}
	}

	/**
	 * A configuration-based tablet test: true when the screen layout size class is large or
	 * bigger.
	 */
	static public boolean isTabletDevice(Context activityContext) {
		boolean device_large = ((activityContext.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

		return device_large;
	}

	/**
	 * Estimates the diagonal in inches from pixels and dpi. Devices of 8 inches or more take the
	 * tablet branch.
	 */
	private boolean isTabletDevice() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		double x = (double) metrics.widthPixels / metrics.densityDpi;
		double y = (double) metrics.heightPixels / metrics.densityDpi;
		// Example: 1600x2560 pixels at 320 dpi gives 5 and 8 inches, and sqrt(25+64) is about
		// 9.43, so the tablet branch is taken.
		double screenInches = Math.sqrt(x * x + y * y);
		if (screenInches >= 8) {

			return true;
		} else
			return false;
	}

	/**
	 * Every surface size or format change re-runs the full preview setup with the current display
	 * rotation.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		setUpSurface();
	}

	/**
	 * Only clears the flag; onResume checks it to decide whether to call surfaceCreated again.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * Maps the display rotation to a camera display orientation, RotateMode and screenResolution,
	 * then sets the preview size, focus mode and callback buffer, and restarts the preview.
	 */
	private void setUpSurface() {
		// The preview is stopped first because the preview size should not be changed while the
		// preview is running.
		if (this.previewRunning) {
			camera.stopPreview();
		}
		Display display = getWindowManager().getDefaultDisplay();
		int cameraRotate = display.getRotation();
		boolean isTablet = isTabletDevice();

		// Tablets and phones use different orientation tables. On phones the branch also depends
		// on Utils.supportFrontCamera2.
		if (isTablet) {
			if (cameraRotate == Surface.ROTATION_0) {
				cvm = 1;
				this.camera.setDisplayOrientation(0);
				this.screenResolution = new Point(display.getWidth(), display.getHeight());
				RotateMode = 3;
			} else if (cameraRotate == Surface.ROTATION_90) {
				cvm = 0;
				this.camera.setDisplayOrientation(270);
				this.screenResolution = new Point(display.getHeight(), display.getWidth());
				RotateMode = 1;
			} else if (cameraRotate == Surface.ROTATION_270) {
				cvm = 0;
				this.camera.setDisplayOrientation(90);
				this.screenResolution = new Point(display.getWidth(), display.getHeight());
				RotateMode = 2;
			} else {
				this.screenResolution = new Point(display.getWidth(), display.getHeight());
				RotateMode = 0;
			}

		} else {
			if (cameraRotate == Surface.ROTATION_0) {
				cvm = 0;
				if (Utils.supportFrontCamera2(this)) {
					this.camera.setDisplayOrientation(270);
					RotateMode = 2;
				} else {
					this.camera.setDisplayOrientation(90);
					RotateMode = 1;
				}
				this.screenResolution = new Point(display.getHeight(), display.getWidth());
			} else if (cameraRotate == Surface.ROTATION_90) {
				cvm = 1;
				if (Utils.supportFrontCamera2(this)) {
					this.camera.setDisplayOrientation(180);
					RotateMode = 0;
				} else {
					this.camera.setDisplayOrientation(0);
					RotateMode = 3;
				}
				this.screenResolution = new Point(display.getWidth(), display.getHeight());

			} else if (cameraRotate == Surface.ROTATION_270) {
				cvm = 2;
				if (Utils.supportFrontCamera2(this)) {
					this.camera.setDisplayOrientation(0);
					RotateMode = 3;
				} else {
					this.camera.setDisplayOrientation(180);
					RotateMode = 0;
				}
				this.screenResolution = new Point(display.getWidth(), display.getHeight());
			} else {
				if (Utils.supportFrontCamera2(this)) {
					this.camera.setDisplayOrientation(180);
					RotateMode = 1;
				} else {
					this.camera.setDisplayOrientation(0);
					RotateMode = 2;
				}
				this.screenResolution = new Point(display.getHeight(), display.getWidth());
			}
		}

		// Must follow the rotation step, because the size search uses the screenResolution chosen
		// just above.
		this.cameraResolution = getCameraResolution(cameraParameters, screenResolution);

		// The face library is told the frame size it will receive, so its face boxes are in
		// cameraResolution pixels.
		m_facecapture.setFrameSize(this.cameraResolution.x, this.cameraResolution.y);
		try {
			cameraParameters.setPreviewSize(this.cameraResolution.x, this.cameraResolution.y);
			List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();
			if (supportedFocusModes != null
					&& supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			if (cameraParameters != null && cameraParameters.isAutoExposureLockSupported())
				cameraParameters.setAutoExposureLock(false);

			camera.setParameters(cameraParameters);
			camera.setPreviewDisplay(holder);
			cameraParameters.getPreviewSize();
			// The buffer holds width*height*3 bytes, more than the width*height*3/2 bytes of one
			// NV21 frame.
			previewCallbackBuffer = new byte[cameraParameters.getPreviewSize().width
					* cameraParameters.getPreviewSize().height * 3];
			camera.addCallbackBuffer(previewCallbackBuffer);
			camera.setPreviewCallbackWithBuffer(this);
			previewRunning = true;
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e1) {
			// The preview is stopped and the face search cannot run: the screen ends as canceled.
			Utils.appendLog(LOGTAG, e1.getMessage());
			onBackPressed();
		}
	}

	/**
	 * Scales a face box from camera-frame pixels to screen pixels for FaceCaptureView.
	 * Multiplication comes before integer division, so precision is kept until the last step.
	 */
	public Rect convertDisplayRegion(zallenix.base.Rect reg) {

		Rect faceRegion = new Rect();
		try {
			// An all-zero region means no face, and it comes back as an empty Rect.
			if (reg.x == 0 && reg.y == 0 && reg.width == 0 && reg.height == 0) {

			} else {
				// Modes 1 and 2 mirror x and scale both axes by the height ratio. Example with a
				// 1080 screen height and a 720 camera height, x=100, width=200: left =
				// 1080-300*1080/720 = 630 and right = 1080-150 = 930.
				if (RotateMode == 1) {
					faceRegion.left = screenResolution.y - (reg.x + reg.width) * screenResolution.y / cameraResolution.y;
					faceRegion.right = screenResolution.y - reg.x * screenResolution.y / cameraResolution.y;
					faceRegion.top = reg.y * screenResolution.y / cameraResolution.y;
					faceRegion.bottom = (reg.y + reg.height) * screenResolution.y / cameraResolution.y;
				} else if (RotateMode == 0) {
					// Mode 0 scales x directly and flips y from the bottom of the screen.
					faceRegion.left = reg.x * screenResolution.x / cameraResolution.x;
					faceRegion.right = (reg.x + reg.width) * screenResolution.x / cameraResolution.x;
					faceRegion.bottom = screenResolution.y - reg.y * screenResolution.y / cameraResolution.y;
					faceRegion.top = screenResolution.y - (reg.y + reg.height) * screenResolution.y
							/ cameraResolution.y;
				} else if (RotateMode == 3) {
					// Mode 3 is plain scaling. Example on a 1920x1080 screen from 1280x720, x=320
					// and width=160 give left 480 and right 720.
					faceRegion.left = reg.x * screenResolution.x / cameraResolution.x;
					faceRegion.right = (reg.x + reg.width) * screenResolution.x / cameraResolution.x;
					faceRegion.bottom = (reg.y + reg.height) * screenResolution.y / cameraResolution.y;
					faceRegion.top = reg.y * screenResolution.y / cameraResolution.y;
				} else {
					faceRegion.left = screenResolution.y - (reg.x + reg.width) * screenResolution.y / cameraResolution.y;
					faceRegion.right = screenResolution.y - reg.x * screenResolution.y / cameraResolution.y;
					faceRegion.top = reg.y * screenResolution.y / cameraResolution.y;
					faceRegion.bottom = (reg.y + reg.height) * screenResolution.y / cameraResolution.y;
				}
			}

		} catch (Exception err) {
			Utils.appendLog(LOGTAG, err.getMessage());
		}
		return faceRegion;
	}

	/**
	 * Only shows a short toast naming the new display rotation; it changes no camera settings.
	 */
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		int orient = display.getRotation();
		switch (orient) {
		case (Surface.ROTATION_0):
			Toast.makeText(this, "Rotation 0", Toast.LENGTH_SHORT).show();
			break;
		case (Surface.ROTATION_90):
			Toast.makeText(this, "Rotation 90", Toast.LENGTH_SHORT).show();
			break;
		case (Surface.ROTATION_180):
			Toast.makeText(this, "Rotation 180", Toast.LENGTH_SHORT).show();
			break;
		case (Surface.ROTATION_270):
			Toast.makeText(this, "Rotation 270", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * Builds a "WxH,WxH" list, tries the aspect-based choice first, then the nearest listed size,
	 * and finally falls back to the screen size.
	 */
	private static Point getCameraResolution(Camera.Parameters parameters, Point screenResolution) {
		String previewSizeValueString = parameters.get("preview-size-values");
		if (previewSizeValueString == null) {
			previewSizeValueString = parameters.get("preview-size-value");
		}
		// With no size string in the parameters, the list is built from the supported sizes. For
		// example, 1280x720 and 640x480 become "1280x720,640x480".
		if (previewSizeValueString == null || previewSizeValueString.trim().equalsIgnoreCase("")) {
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			if (sizes != null && sizes.size() > 0) {
				for (int i = 0; i < sizes.size(); i++) {
					Camera.Size currentSize = sizes.get(i);
					String currentSizeString = currentSize.width + "x" + currentSize.height;
					if (i == 0 || previewSizeValueString == null)
						previewSizeValueString = currentSizeString;
					else
						previewSizeValueString += "," + currentSizeString;
				}
			}
		}
		Point cameraResolution = null;
		if (previewSizeValueString != null) {
			// The screen size itself comes back when no preview size qualifies; the nearest listed
			// size is taken then.
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			cameraResolution = getOptimalPreviewSize(sizes, screenResolution.x, screenResolution.y);
			if (cameraResolution == null || cameraResolution.equals(screenResolution))
				cameraResolution = findBestPreviewSizeValue(previewSizeValueString, screenResolution);
		}
		// Rounds each side down to a multiple of 8. For example, 1083 gives (1083>>3)<<3 = 1080.
		if (cameraResolution == null)
			cameraResolution = new Point((screenResolution.x >> 3) << 3, (screenResolution.y >> 3) << 3);

		return cameraResolution;
	}

	/**
	 * Picks the listed size with the smallest sum of width and height gaps to the screen, and
	 * stops early on an exact match. Entries without an 'x' or with a non-number are logged and
	 * skipped.
	 */
	private static Point findBestPreviewSizeValue(CharSequence previewSizeValueString, Point screenResolution) {
		int bestX = 0;
		int bestY = 0;
		int diff = Integer.MAX_VALUE;
		for (String previewSize : COMMA_PATTERN.split(previewSizeValueString)) {

			previewSize = previewSize.trim();
			int dimPosition = previewSize.indexOf('x');
			if (dimPosition < 0) {
				Log.w(LOGTAG, "Bad preview-size: " + previewSize);
				continue;
			}

			int newX;
			int newY;
			try {
				newX = Integer.parseInt(previewSize.substring(0, dimPosition));
				newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
			} catch (NumberFormatException nfe) {
				Log.w(LOGTAG, "Bad preview-size: " + previewSize);
				continue;
			}
			// Example for a 1000x600 screen: 1280x720 scores 280+120=400 and 640x480 scores
			// 360+120=480, so 1280x720 is chosen.
			int newDiff = Math.abs(newX - screenResolution.x) + Math.abs(newY - screenResolution.y);
			if (newDiff == 0) {
				bestX = newX;
				bestY = newY;
				break;
			} else if (newDiff < diff) {
				bestX = newX;
				bestY = newY;
				diff = newDiff;
			}
		}

		// Returns null when no entry parsed to positive sizes, and the caller then uses the
		// rounded screen size.
		if (bestX > 0 && bestY > 0) {
			return new Point(bestX, bestY);
		}
		return null;
	}

	/**
	 * Returns null for a zero height or a null list. Otherwise it starts from the screen size
	 * itself, which is returned unchanged when no size qualifies.
	 */
	private static Point getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		// At 100, the aspect check lets almost any ratio through at first. After that, each
		// accepted size narrows minDiff to its own ratio gap.
		final float ASPECT_TOLERANCE = 100;
		if (h == 0)
			return null;
		float targetRatio = (float) w / h;
		float minDiff = ASPECT_TOLERANCE;
		Point optimalSize = new Point(w, h);
		if (sizes == null)
			return null;

		float ratio;
		for (Camera.Size size : sizes) {
			// Only sizes smaller than the screen on both sides, at least 600x400, and smaller in
			// area than the current choice are taken. Example on 1920x1080 (ratio 1.78): 1280x720
			// (gap 0) is taken, 800x600 (gap 0.44) is refused, and 640x360 is too short.
			if (size.width < w && size.height < h) {
				ratio = (float) size.width / size.height;
				if (Math.abs(targetRatio - ratio) <= minDiff) {
					if (size.width * size.height < optimalSize.x * optimalSize.y && size.width >= 600
							&& size.height >= 400) {
						optimalSize = new Point(size.width, size.height);
						minDiff = Math.abs(targetRatio - ratio);
					}
				}
			}
		}

		return optimalSize;
	}

	public void onPause() {
		previewRunning = false;
		blinkDetected = false;
		// Other apps may use the camera while the screen is paused; onResume opens it again.
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void initBlinkThresholds() {
		numberOfFrames = 100;
		closeEyeThreshold = 0.17f;
		openEyeThreshold = 0.22f;
	}

	/**
	 * A blink in either eye is enough.
	 */
	private boolean blinked() {
		return (left_blinked() || right_blinked());
	}

	/**
	 * True only when the list holds at least two values, with one below closeEyeThreshold and one
	 * above openEyeThreshold. For example, 0.30 and 0.10 give true, while values all near 0.20
	 * give false.
	 */
	private boolean left_blinked() {
		if (left_openness == null)
			return false;
		if (left_openness.size() <= 1)
			return false;
		boolean open = false, closed = false;
		for (int i = 0; i < left_openness.size(); i++) {
			if (left_openness.get(i) < closeEyeThreshold)
				closed = true;
			else if (left_openness.get(i) > openEyeThreshold)
				open = true;
		}
		return (open && closed);
	}

	private boolean right_blinked() {
		if (right_openness == null)
			return false;
		if (right_openness.size() <= 1)
			return false;
		boolean open = false, closed = false;
		for (int i = 0; i < right_openness.size(); i++) {
			if (right_openness.get(i) < closeEyeThreshold)
				closed = true;
			else if (right_openness.get(i) > openEyeThreshold)
				open = true;
		}
		return (open && closed);
	}

	/**
	 * Synchronized on the activity, so these appends from the camera thread do not overlap with
	 * the worker threads that read the lists through blinked.
	 */
	private synchronized void populateOpenness(final ZFaceInfo faceInfo) {
		if (left_openness == null)
			left_openness = new ArrayList<Float>();
		// Appends until numberOfFrames values are held. After that, each new value goes in at the
		// front and the last entry is dropped, so the list never grows past the cap.
		if (left_openness.size() < numberOfFrames)
			left_openness.add(faceInfo.leftEyeValue);
		else {
			left_openness.add(0, faceInfo.leftEyeValue);
			left_openness.remove(left_openness.size() - 1);
		}

		if (right_openness == null)
			right_openness = new ArrayList<Float>();
		if (right_openness.size() < numberOfFrames)
			right_openness.add(faceInfo.rightEyeValue);
		else {
			right_openness.add(0, faceInfo.rightEyeValue);
			right_openness.remove(right_openness.size() - 1);
		}
	}

	/**
	 * Runs on the camera callback thread. It records the frame, asks the face library for face and
	 * eye data, and updates the on-screen face box. Blink checks and bitmap work run on a new
	 * thread for each face frame.
	 */
	public void onPreviewFrame(final byte[] bytes, Camera camera) {
		if (blinkDetected)
			return;
		frameProcessing = true;
		try {

			// The latest bytes and preview size are stored, so the timeout path can turn this
			// frame into a bitmap.
			previewCallbackBuffer = bytes;
			lastCapturedFrameHeight = camera.getParameters().getPreviewSize().height;
			lastCapturedFrameWidth = camera.getParameters().getPreviewSize().width;
			lastCapturedImageBytes = bytes;

			// The mode is set before every extraction, so a rotation change from setUpSurface
			// applies from the next frame.
			m_facecapture.setRotateMode(RotateMode);
			final ZFaceInfo faceInfo = m_facecapture.extractFaceInfo(bytes, ImageFormat.NV21);

			zallenix.base.Rect reg = faceInfo.faceRegion;
			Rect faceRegion = this.convertDisplayRegion(reg);
			// Openness is recorded here, before the worker thread starts, so blinked sees this
			// frame's values.
			if (faceInfo.flagDetectedFace) {
				populateOpenness(faceInfo);
				Thread facialThread = new Thread(new Runnable() {
					public void run() {
						// One frame's thread at a time, so a best-open frame keeps its own image
						// and one success is reported.
						synchronized (Camera2FacialRecognitionManual.this) {
							try {
								// Example: a frame with eye values 0.25 + 0.27 = 0.52 replaces a
								// best of 0.48, and its frame becomes the reported image.
								if (faceInfo.leftEyeValue + faceInfo.rightEyeValue > maxOpenNess) {
									maxOpenNess = faceInfo.leftEyeValue + faceInfo.rightEyeValue;
									lastCapturedImage = ImageProcessing.convertNV21BytesToBMP(bytes,
											lastCapturedFrameWidth, lastCapturedFrameHeight);
									if (RotateMode == 1) {
										lastCapturedImage = ImageProcessing.rotateBitmap(lastCapturedImage, 270);
									} else if (RotateMode == 2) {
										lastCapturedImage = ImageProcessing.rotateBitmap(lastCapturedImage, 90);
									} else if (RotateMode == 3) {
										lastCapturedImage = ImageProcessing.rotateBitmap(lastCapturedImage, 180);
									}

								}
								// On success, the best-open image is reported, the camera stops and
								// the screen closes. blinkDetected makes later frames return at once;
								// a frame whose thread comes after the success reports nothing.
								if (blinked() && !isFinishing()) {
									blinkDetected = true;

									// Runs once, on success, after blinkDetected is set; it comes
									// before the listener is called.
									m_facecapture.init();
									try {
										if (NorrilinAndroidMobileSDKController.getInstance().getFacialListener() != null) {
											AppContext.getInstance().setLiveFaceDetected(true);
											NorrilinAndroidMobileSDKController.getInstance().getFacialListener()
													.onFacialRecognitionCompleted(lastCapturedImage);
										}
									} catch (Exception err) {
										Utils.appendLog(LOGTAG, err.getMessage());
									} finally {
										Camera2FacialRecognitionManual.this.camera.stopPreview();
										frameProcessing = false;
										finish();
									}
								}
							} catch (Exception err) {
								Utils.appendLog(LOGTAG, err.getMessage());
							}
						}
					}

				});
				facialThread.setPriority(Thread.MAX_PRIORITY);
				facialThread.start();
				// The box computed by convertDisplayRegion is drawn while the worker thread runs.
				faceCaptureView.setFrame(faceRegion);
				faceCaptureView.drawTouchLine();
			} else {
				// With no face found, an empty frame clears the drawn box.
				faceCaptureView.setFrame(new Rect(0, 0, 0, 0));
				faceCaptureView.drawTouchLine();
			}

		} catch (Exception err) {
			Utils.appendLog(LOGTAG, err.getMessage());
		}
	}
}
