/*
 * Drives the manual card-capture screens for both camera APIs under Robolectric and checks what
 * reaches the controller's cropping and error listeners. setUp gives a fresh controller a passed
 * licence and a Recorder. Each test starts the screen from the intent that
 * showManualCameraInterface records, then feeds it a frame drawn by card(). Camera1 receives the
 * frame as a JPEG and Camera2 as a padded YUV_420_888 image. The test then waits on the Recorder
 * while idling the main looper and asserts event order, crop size and aspect, torch state, hint
 * visibility, sensor registration and cropping state. tearDown closes the screens held in screens,
 * and one test checks the image conversions on their own.
 */
package com.norrilin.mobilesdk.detect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.zcardcapture.ViewBracketsView;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.CardCroppingListener;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.TestSdk;
import com.norrilin.mobilesdk.NorrilinErrorListener;
import com.norrilin.mobilesdk.TaskState;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import zallenix.zcard.Converter;

/**
 * The card capture screens started with the intent showManualCameraInterface builds, behind
 * the licence check (the test gives the controller the details a passed check leaves). The camera's
 * picture is a card drawn here: a light card with dark print lines on a dark background.
 */
@RunWith(RobolectricTestRunner.class)
public class CardCaptureTest {

	/**
	 * The frame size used for every drawn picture and for the preview surface.
	 */
	private static final int W = 1280;
	private static final int H = 720;
	/**
	 * ID-1 card proportions in millimetres, about 1.586.
	 */
	private static final float ID_CARD = 85.6f / 53.98f;
	/**
	 * Passport page proportions in millimetres, about 1.420.
	 */
	private static final float PASSPORT = 125f / 88f;

	/**
	 * Each new Recorder registers itself on the controller, so only the latest one hears events.
	 */
	private Recorder heard;
	private Activity host;
	private NorrilinAndroidMobileSDKController controller;
	/**
	 * Screens started in a test, closed in tearDown.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// This runs on the AppContext left by the previous test, before freshController drops it,
		// so a camera still open there is released.
		AppContext.getInstance().releaseCamera();

		host = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		controller = TestSdk.freshController(host);
		// Without the passed licence, the camera call would only report an error.
		TestSdk.setLicence(controller, TestSdk.passedLicence());

		heard = new Recorder(controller);
		shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) {
			// Drives each screen to destroy, so nothing it opened outlives the test.
			screen.pause().stop().destroy();
		}
	}

	/** Camera1: the tap, the JPEG picture, the crop of an ID card; the flashlight button's torch. */
	@Test
	public void camera1ScreenCropsTheCardAndTurnsTheTorch() throws Exception {
		// One back-facing camera at id 0 is registered for Camera1. Nothing is registered with
		// CameraManager, and the intent is expected to name the Camera1 screen.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// The requested crop width; the crop's height then follows the card's aspect.
		controller.setWidth(1250);
		controller.setFlashlight(true);
		// Asks for the uncropped picture as well, which arrives as the "original" event.
		controller.setCaptureOriginalCapture(true);

		controller.showManualCameraInterface(host, 0, 0, false);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(CameraCardDetectManual.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.hasExtra("tablet"));
		ActivityController<CameraCardDetectManual> screenController = Robolectric.buildActivity(CameraCardDetectManual.class, intent).setup();
		screens.add(screenController);
		CameraCardDetectManual screen = screenController.get();

		ViewGroup layout = content(screen);
		CameraPreviewManual preview = (CameraPreviewManual) layout.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Each registered callback receives surfaceCreated directly, after which the preview holds
		// an open camera.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = preview.mCamera;
		assertNotNull(camera);
		assertNotNull(child(layout, ViewBracketsView.class));

		// The first ImageButton among the layout's direct children is taken as the flashlight
		// button.
		ImageButton flashlight = child(layout, ImageButton.class);
		flashlight.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		flashlight.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

		// The picture size and JPEG format match the frame passed to onPictureTaken below.
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPictureSize(W, H);
		parameters.setPictureFormat(ImageFormat.JPEG);
		camera.setParameters(parameters);
		TextView holdSteady = text(layout, "HOLD STEADY");
		assertEquals(View.GONE, holdSteady.getVisibility());
		// The tap starts the capture: the hold-steady hint shows and the tap-to-focus hint hides.
		preview.performClick();
		assertEquals(View.VISIBLE, holdSteady.getVisibility());
		assertEquals(View.GONE, text(layout, "TAP TO FOCUS").getVisibility());

		// The picture callback is invoked directly with a JPEG of an ID card.
		preview.onPictureTaken(jpeg(card(ID_CARD)), camera);
		heard.await();

		// The events are: captured, cropping started, original delivered, then finish with
		// front-card true and card mode 0.
		assertEquals("[captured, start, original, finish true 0]", heard.events.toString());
		assertEquals(W, heard.original.getWidth());
		assertEquals(H, heard.original.getHeight());
		assertEquals(1250, heard.cropped.getWidth());
		// A width of 1250 at aspect 1.586 gives about 788 rows. The 0.03 tolerance on the ratio
		// accepts roughly 773 to 803.
		assertEquals(ID_CARD, 1250f / heard.cropped.getHeight(), 0.03);
		assertTrue(screen.isFinishing());
		// A finished crop also finishes the screen and sets the shared cropping state.
		assertEquals(TaskState.FINISHED, AppContext.getInstance().getCroppingState());
	}

	/** Camera2: the preview session, the torch, the tap's capture, the YUV still of a passport. */
	@Test
	public void camera2ScreenCropsThePassportAndTurnsTheTorch() throws Exception {
		// A width of 1478 at passport aspect 1.420 gives about 1040 rows.
		controller.setWidth(1478);
		controller.setFlashlight(true);
		Camera2CardDetectManual screen = startCamera2(2);

		ImageButton flashlight = child(screen.mContentView, ImageButton.class);
		flashlight.performClick();
		// Camera2 keeps the torch in the preview request builder, and each click flips FLASH_MODE
		// between TORCH and OFF.
		assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) screen.mPreviewRequestBuilder.get(CaptureRequest.FLASH_MODE));
		flashlight.performClick();
		assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) screen.mPreviewRequestBuilder.get(CaptureRequest.FLASH_MODE));

		assertEquals(View.INVISIBLE, screen.finalMessageView.getVisibility());
		// A tap on the content view shows the final message and hides the initial one.
		screen.mContentView.performClick();
		assertEquals(View.VISIBLE, screen.finalMessageView.getVisibility());
		assertEquals(View.GONE, screen.initialMessageView.getVisibility());

		screen.imageCaptured(yuvImage(card(PASSPORT)));
		heard.await();

		// Camera2 reports through the two-argument finish, so no front-card flag appears. original
		// is null because it was not requested, though its event still fires.
		assertEquals("[captured, start, original, finish 2]", heard.events.toString());
		assertNull(heard.original);
		assertEquals(1478, heard.cropped.getWidth());
		assertEquals(PASSPORT, 1478f / heard.cropped.getHeight(), 0.03);
	}

	/**
	 * On a tablet without setCanShowBracketsOnTablet no brackets are drawn; a passport asked for as
	 * a licence gives error 16, a frame with no card a null crop, and back cancels.
	 */
	@Test
	@Config(qualifiers = "xlarge")
	public void camera2ScreenWrongDocumentNoCardAndBack() throws Exception {
		Camera2CardDetectManual screen = startCamera2(0);
		// On an xlarge configuration without the tablet-brackets setting, no ViewBracketsView is
		// among the children.
		assertNull(child(screen.mContentView, ViewBracketsView.class));

		// A passport frame sent to a type-0 request ends in error 16 with no crop, instead of a
		// finish.
		screen.imageCaptured(yuvImage(card(PASSPORT)));
		heard.await();
		assertEquals("[captured, start, original, error 16]", heard.events.toString());
		assertEquals("Incorrect document type scanned. ID was expected, but Passport was scanned.", heard.error);
		assertNull(heard.cropped);

		// The new Recorder takes over the listeners, so the first one hears nothing more.
		Recorder noCardHeard = new Recorder(controller);
		Camera2CardDetectManual noCard = startCamera2(1);
		// A frame with no card still finishes, with a null crop and card mode 1.
		noCard.imageCaptured(yuvImage(card(0)));
		noCardHeard.await();
		assertEquals("[captured, start, original, finish 1]", noCardHeard.events.toString());
		assertNull(noCardHeard.cropped);

		Recorder backHeard = new Recorder(controller);
		// Back on a fresh screen reports a cancel with no images and marks cropping as CANCELED.
		startCamera2(0).onBackPressed();
		backHeard.await();
		assertEquals("[cancel null null]", backHeard.events.toString());
		assertEquals(TaskState.CANCELED, AppContext.getInstance().getCroppingState());
	}

	/**
	 * Camera1 on a device with motion sensors: a picture that fails arms the tap again for a retry,
	 * and leaving the screen releases the sensors.
	 */
	@Test
	@Config(shadows = ShadowFailingCamera.class)
	public void camera1FailedPictureArmsTheTapAgainAndLeavingReleasesTheSensors() {
		SensorManager sensors = (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
		// Motion sensors are added so that the preview registers as their listener.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		controller.showManualCameraInterface(host, 0, 0, false);
		// Not added to screens, because this test closes the screen itself below.
		ActivityController<CameraCardDetectManual> screenController = Robolectric.buildActivity(CameraCardDetectManual.class, shadowOf(host).getNextStartedActivity()).setup();
		ViewGroup layout = content(screenController.get());
		CameraPreviewManual preview = (CameraPreviewManual) layout.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}

		// The tap reaches the shadow's takePicture, which throws.
		preview.performClick();
		// After the failure, the click listener is still set and the hold-steady hint is hidden
		// again, so another tap can retry.
		assertTrue(preview.hasOnClickListeners());
		assertEquals(View.GONE, text(layout, "HOLD STEADY").getVisibility());
		assertTrue(shadowOf(sensors).hasListener(preview));

		// Pause, stop and destroy must unregister the preview from the sensor manager.
		screenController.pause().stop().destroy();
		assertFalse(shadowOf(sensors).hasListener(preview));
	}

	/** On a Nexus 5X the crop is turned upright also when the original capture is not kept. */
	@Test
	public void nexus5XCropIsUprightWithoutTheOriginal() throws Exception {
		// Sets Build.MODEL so the device-specific rotation path runs.
		ShadowBuild.setModel("Nexus 5X");
		Camera2CardDetectManual screen = startCamera2(0);
		screen.imageCaptured(yuvImage(card(ID_CARD)));
		heard.await();

		assertNull(heard.original);
		// upright, the card's print lies right of its first third
		Bitmap crop = heard.cropped;
		// card() draws print only right of the card's first third, so column width/6 falls on
		// plain card (red 0xe6) on every row. Turned half a turn, the print would cross this
		// column on its print rows. The top and bottom tenth of the rows are skipped to allow crop
		// margin.
		for (int y = crop.getHeight() / 10; y < crop.getHeight() * 9 / 10; y++) {
			assertTrue("print at row " + y, Color.red(crop.getPixel(crop.getWidth() / 6, y)) > 128);
		}
	}

	/** ARGB to NV21, NV21 through a padded YUV_420_888 image and back, and NV21 to ARGB. */
	@Test
	public void conversionsKeepTheFrame() {
		int w = 6;
		int h = 4;
		// A 6 by 4 frame built from 2 by 2 blocks of one colour each, with block = column/2 +
		// 3*(row/2). For example, i=8 is column 2, row 1, which is block 1, green. Each block
		// shares one NV21 chroma sample, so its colour survives subsampling.
		int[] colours = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff, 0xff000000, 0xff808080 };
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++) {
			int block = (i % w) / 2 + 3 * ((i / w) / 2);
			argb[i] = colours[block];
		}
		byte[] nv21 = Converter.RGB2NV21(argb, w, h);
		// NV21 holds w*h luma bytes plus w*h/2 interleaved VU bytes: 24 + 12 = 36.
		assertEquals(w * h * 3 / 2, nv21.length);
		// Converting the padded YuvImage back must drop the padding exactly.
		assertArrayEquals(nv21, ImageProcessing.convertYUV420ToNV21(new YuvImage(nv21, w, h)));

		Bitmap bitmap = ImageProcessing.convertNV21BytesToBMP(nv21, w, h);
		for (int i = 0; i < argb.length; i++) {
			int pixel = bitmap.getPixel(i % w, i / w);
			// Shifts 0, 8 and 16 check blue, green and red, and each may differ by at most 4 after
			// the round trip.
			for (int shift = 0; shift <= 16; shift += 8) {
				int expected = (argb[i] >> shift) & 0xff;
				int actual = (pixel >> shift) & 0xff;
				assertTrue("pixel " + i + ": " + Integer.toHexString(pixel), Math.abs(expected - actual) <= 4);
			}
		}
	}

	/** Starts the camera2 screen from the controller's intent and waits for its preview session. */
	private Camera2CardDetectManual startCamera2(int cardType) throws Exception {
		CameraManager manager = (CameraManager) host.getSystemService(Context.CAMERA_SERVICE);
		// A back-facing camera "0" with FULL hardware level and per-frame sync latency is
		// registered once. Later calls in the same test reuse it.
		if (manager.getCameraIdList().length == 0) {
			CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
			ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
			shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
			shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
			shadow.set(CameraCharacteristics.SYNC_MAX_LATENCY, CameraCharacteristics.SYNC_MAX_LATENCY_PER_FRAME_CONTROL);
			shadowOf(manager).addCamera("0", characteristics);
		}

		controller.showManualCameraInterface(host, cardType, 0, false);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(Camera2CardDetectManual.class.getName(), intent.getComponent().getClassName());
		ActivityController<Camera2CardDetectManual> screenController = Robolectric.buildActivity(Camera2CardDetectManual.class, intent).setup();
		screens.add(screenController);
		Camera2CardDetectManual screen = screenController.get();

		TextureView texture = (TextureView) screen.mContentView.getChildAt(0);
		// Reporting the TextureView's surface as available at W by H starts opening the camera.
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), W, H);
		// The session is set up through callbacks on the main looper, so the looper is idled every
		// 10 ms, for up to 10 s, until mCaptureSession is set.
		long end = System.currentTimeMillis() + 10000;
		while (screen.mCaptureSession == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull(screen.mCaptureSession);
		return screen;
	}

	/** The camera's picture fails, as it does on a device whose camera is busy. */
	@Implements(Camera.class)
	public static class ShadowFailingCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
			// Every picture request made while this shadow is in use throws.
			throw new RuntimeException("takePicture failed");
		}
	}

	/** Hears the capture screen's listener calls and the errors, in order. */
	private static final class Recorder implements CardCroppingListener, NorrilinErrorListener {
		/**
		 * A synchronized list and volatile fields, because the SDK's tasks run on their own
		 * threads.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Released by the first finish, cancel or error callback, which ends await.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		volatile Bitmap cropped;
		volatile Bitmap original;
		volatile String error;

		Recorder(NorrilinAndroidMobileSDKController controller) {
			controller.setCardCroppingListener(this);
			controller.setNorrilinErrorListener(this);
		}

		/** Runs the main looper until the last callback arrives. */
		void await() throws InterruptedException {
			long end = System.currentTimeMillis() + 30000;
			// Waits in 10 ms slices for up to 30 s, idling the main looper between slices so
			// callbacks posted there can run.
			while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			// One more idle runs any callback posted just before the latch opened.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, done.getCount());
		}

		public void onCardImageCaptured() {
			events.add("captured");
		}

		public void onOriginalCapture(Bitmap originalImage) {
			events.add("original");
			original = originalImage;
		}

		public void onCancelCapture(Bitmap originalCard, Bitmap faceCard) {
			// Null images print as "null", which gives "cancel null null".
			events.add("cancel " + originalCard + " " + faceCard);
			done.countDown();
		}

		public void onCardCroppingStart(Activity activity) {
			events.add("start");
		}

		public void onCardCroppingFinish(Bitmap image, boolean isFrontCard, int cardMode) {
			events.add("finish " + isFrontCard + " " + cardMode);
			cropped = image;
			done.countDown();
		}

		public void onCardCroppingFinish(Bitmap image, int cardMode) {
			events.add("finish " + cardMode);
			cropped = image;
			done.countDown();
		}

		public void onPDF417Finish(String barcodeString) {
			events.add("pdf417");
		}

		public void onBarcodeTimeOut(Bitmap originalCard, Bitmap faceCard) {
			events.add("timeout");
		}

		public void didFailWithError(int code, String message) {
			events.add("error " + code);
			error = message;
			done.countDown();
		}
	}

	/** A W x H frame: dark background, and a light card of the given aspect (none for 0). */
	private static int[] card(float aspect) {
		int[] argb = new int[W * H];
		Arrays.fill(argb, 0xff202428);
		if (aspect > 0) {
			// The card is 60% of the width, 768 px. For ID_CARD, ch = round(768/1.586) = 484, x0 =
			// 256+17 = 273 and y0 = 118-9 = 109, so the card sits slightly off centre.
			int cw = (int) (W * 0.6f);
			int ch = Math.round(cw / aspect);
			int x0 = (W - cw) / 2 + 17;
			int y0 = (H - ch) / 2 - 9;
			for (int y = y0; y < y0 + ch; y++) {
				// Print rows are the last 10 of every 40, starting below the top third and
				// stopping 40 rows above the card's bottom edge.
				boolean printLine = (y - y0) % 40 >= 30 && (y - y0) > ch / 3 && (y - y0) < ch - 40;
				for (int x = x0; x < x0 + cw; x++) {
					// Print runs from a third of the way across to 30 px before the right edge,
					// leaving the left third plain.
					boolean print = printLine && x > x0 + cw / 3 && x < x0 + cw - 30;
					argb[y * W + x] = print ? 0xff303030 : 0xffe6e2d8;
				}
			}
		}
		return argb;
	}

	private static byte[] jpeg(int[] argb) throws Exception {
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		// TYPE_INT_RGB drops alpha, and the JPEG written from it is lossy.
		image.setRGB(0, 0, W, H, argb, 0, W);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static Image yuvImage(int[] argb) {
		return new YuvImage(Converter.RGB2NV21(argb, W, H), W, H);
	}

	/**
	 * A YUV_420_888 image laid out as camera2 delivers it: Y rows padded to a wider stride, and U
	 * and V in one interleaved buffer (pixel stride 2), each plane starting at its own sample.
	 */
	private static final class YuvImage extends Image {
		private final int width;
		private final int height;
		private final Plane[] planes;

		YuvImage(byte[] nv21, int width, int height) {
			this.width = width;
			this.height = height;
			// Each Y row gets 16 bytes of padding, so at W=1280 the stride is 1296.
			int yStride = width + 16;
			byte[] y = new byte[yStride * height];
			for (int row = 0; row < height; row++) {
				System.arraycopy(nv21, row * width, y, row * yStride, width);
			}
			// Chroma rows hold width bytes of interleaved V and U (width/2 pairs) plus 8 bytes of
			// padding, with height/2 rows because chroma is halved vertically.
			int cStride = width + 8;
			byte[] vu = new byte[cStride * (height / 2)];
			for (int row = 0; row < height / 2; row++) {
				System.arraycopy(nv21, width * height + row * width, vu, row * cStride, width);
			}
			// V starts at byte 0 and U one byte later, both stepping by 2. The U slice is one byte
			// shorter so that it ends with the array.
			ByteBuffer v = ByteBuffer.wrap(vu);
			ByteBuffer u = ByteBuffer.wrap(vu, 1, vu.length - 1).slice();
			// The planes come in Y, U, V order, as YUV_420_888 defines.
			planes = new Plane[] { plane(ByteBuffer.wrap(y), yStride, 1), plane(u, cStride, 2), plane(v, cStride, 2) };
		}

		private static Plane plane(final ByteBuffer buffer, final int rowStride, final int pixelStride) {
			return new Plane() {
				public int getRowStride() {
					return rowStride;
				}

				public int getPixelStride() {
					return pixelStride;
				}

				public ByteBuffer getBuffer() {
					return buffer;
				}
			};
		}

		public int getFormat() {
			return ImageFormat.YUV_420_888;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public long getTimestamp() {
			return 0;
		}

		public int getTransform() {
			return 0;
		}

		public int getScalingMode() {
			return 0;
		}

		public Plane[] getPlanes() {
			return planes;
		}

		public void close() {
		}
	}

	private static ViewGroup content(Activity activity) {
		// The screen's root layout is the first child of android.R.id.content.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static <T extends View> T child(ViewGroup layout, Class<T> type) {
		// Searches direct children only, returning the first view of the type or null, and the
		// bracket test relies on that null.
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (type.isInstance(layout.getChildAt(i))) {
				return type.cast(layout.getChildAt(i));
			}
		}
		return null;
	}

	private static TextView text(ViewGroup layout, String text) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View view = layout.getChildAt(i);
			// contentEquals compares the text as a CharSequence. The first TextView with exactly
			// this text is returned, or null if there is none.
			if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
				return (TextView) view;
			}
		}
		return null;
	}
}
