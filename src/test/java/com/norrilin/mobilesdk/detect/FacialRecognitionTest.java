package com.norrilin.mobilesdk.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.zcardcapture.FaceCaptureView;
import com.cssnmobilesdk.R;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.FacialRecognitionListener;
import com.norrilin.mobilesdk.LicenseDetails;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.TestSdk;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The live face screen started as showManualFacialCameraInterface starts it, behind the
 * licence check (the test gives the controller the details a passed check leaves). Frames are NV21
 * pictures drawn here: a mid-grey background with a uniform box whose brightness the face stand-in
 * reads as both eyes' openness (luma / 255).
 */
@RunWith(RobolectricTestRunner.class)
public class FacialRecognitionTest {

	/**
	 * Fills the whole NV21 buffer, so the chroma half is 128 too, the neutral value, and every
	 * frame stays grey.
	 */
	private static final int BACKGROUND = 128;

	/**
	 * A semaphore rather than a latch because one test starts the screen twice and needs each
	 * completion separately. The waits use timeouts because the listener may be called from
	 * another thread.
	 */
	private final Semaphore completions = new Semaphore(0);
	/**
	 * The count stays at 1 as long as no timeout was reported; one test asserts exactly that.
	 */
	private final CountDownLatch timedOut = new CountDownLatch(1);
	/**
	 * Counts every cancel; one test expects 2 after two screens end as canceled.
	 */
	private final AtomicInteger canceled = new AtomicInteger();
	/**
	 * Volatile so the test thread sees images that listener calls from another thread store here.
	 */
	private volatile Bitmap completedImage;
	private volatile Bitmap timedOutImage;

	private Activity host;
	private NorrilinAndroidMobileSDKController controller;
	private ActivityController<Camera2FacialRecognitionManual> screenController;
	private Camera2FacialRecognitionManual screen;
	private Camera camera;
	private long startedAt;

	/** The host's camera while another app holds it, or refusing the screen's settings. */
	@Implements(Camera.class)
	public static class RefusingCamera extends ShadowCamera {
		/**
		 * Static because the shadowed open methods are static. It outlives a test, so setUp sets
		 * it back to false.
		 */
		static boolean refusing;

		@Implementation
		protected static Camera open(int id) {
			if (refusing)
				throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(id);
		}

		/**
		 * Routed through open(int) so the no-argument path refuses as well.
		 */
		@Implementation
		protected static Camera open() {
			return open(0);
		}

		@Implementation
		protected void setParameters(Camera.Parameters params) {
			if (refusing)
				throw new RuntimeException("setParameters failed");
			super.setParameters(params);
		}
	}

	@Before
	public void setUp() throws Exception {
		RefusingCamera.refusing = false;
		// Camera id 0 is registered as front-facing; the expected RotateMode values are those of a
		// front camera.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);

		host = Robolectric.buildActivity(Activity.class).setup().get();
		controller = TestSdk.freshController(host);
		LicenseDetails details = TestSdk.passedLicence();
		details.setFacialAllowed(true);
		TestSdk.setLicence(controller, details);

		controller.setFacialListener(new FacialRecognitionListener() {
			public void onFacialRecognitionCompleted(Bitmap faceImage) {
				completedImage = faceImage;
				completions.release();
			}

			public void onFacialRecognitionTimedOut(Bitmap faceImage) {
				timedOutImage = faceImage;
				timedOut.countDown();
			}

			public void onFacialRecognitionCanceled() {
				canceled.incrementAndGet();
			}
		});
	}

	/** Starts the screen from the controller's intent and gives it its surface. */
	private void startScreen() throws Exception {
		assertTrue(controller.showManualFacialCameraInterface(host));
		// The timeout is measured from here; the timeout test idles relative to this instant.
		startedAt = SystemClock.elapsedRealtime();
		// Robolectric only records the started intent, so the screen is built from it by hand.
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(Camera2FacialRecognitionManual.class.getName(), intent.getComponent().getClassName());
		screenController = Robolectric.buildActivity(Camera2FacialRecognitionManual.class, intent).setup();
		screen = screenController.get();

		SurfaceView cameraView = (SurfaceView) screen.findViewById(R.id.CameraView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cameraView).getFakeSurfaceHolder();
		// The fake holder never reports a surface by itself. Calling surfaceCreated on every
		// callback is what opens the camera and starts the preview.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		camera = (Camera) field("camera");
		assertTrue(shadowOf(camera).isPreviewing());
	}

	private Object field(String name) throws Exception {
		// getDeclaredField finds only fields declared in Camera2FacialRecognitionManual itself,
		// not inherited ones.
		Field f = Camera2FacialRecognitionManual.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}

	/**
	 * Gives one preview frame of the camera's preview size and returns it: a box of the given luma
	 * filling the middle quarter, or no box for a negative luma, and a black dot near the top left
	 * corner, too small to count for the face, that shows which way the frame is turned.
	 */
	private byte[] sendFrame(int faceLuma) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// NV21 holds w*h luma bytes, then w*h/2 interleaved VU bytes; for 640x480 that is 307200 +
		// 153600 = 460800.
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, (byte) BACKGROUND);
		// A negative luma must skip the box; cast to a byte, -1 would become 255.
		if (faceLuma >= 0)
			for (int y = h / 4; y < h * 3 / 4; y++)
				Arrays.fill(nv21, y * w + w / 4, y * w + w * 3 / 4, (byte) faceLuma);
		// A 4x4 black dot at (w/8, h/8). The pixel-by-pixel check after a blink confirms it lands
		// where the rotation puts it.
		for (int y = h / 8; y < h / 8 + 4; y++)
			Arrays.fill(nv21, y * w + w / 8, y * w + w / 8 + 4, (byte) 0);
		shadowOf(camera).invokePreviewCallback(nv21);
		return nv21;
	}

	private void waitForBestFrame() throws Exception {
		// The best frame is looked for off the main thread, so this waits in real time, at most 10
		// s.
		long end = System.currentTimeMillis() + 10000;
		while (field("lastCapturedImage") == null && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertNotNull("the open-eyed frame is kept", field("lastCapturedImage"));
	}

	private void idle(long millis) {
		// Advances the paused main looper's clock and runs the tasks that fall due, such as the
		// screen's timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void blinkCompletesWithBestFrameAndLiveFace() throws Exception {
		controller.setWatermarkText("WATERMARK", 1, 2, 3, 4);
		startScreen();

		FaceCaptureView overlay = (FaceCaptureView) screen.findViewById(R.id.faceCapture_view);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		RelativeLayout mainView = (RelativeLayout) screen.findViewById(R.id.mainView);
		View last = mainView.getChildAt(mainView.getChildCount() - 1);
		assertEquals("WATERMARK", ((TextView) last).getText().toString());

		// 230/255 = 0.90 reads as open and 20/255 = 0.078 as closed, so open then closed is one
		// blink.
		byte[] open = sendFrame(230);
		waitForBestFrame();
		sendFrame(20);

		assertTrue(completions.tryAcquire(10, TimeUnit.SECONDS));
		// The app receives the open-eyed frame turned as the screen turns it (the front camera on a
		// phone held upright, rotate mode 1: 270 degrees clockwise), grey (BT.601) pixel for pixel.
		assertEquals(1, field("RotateMode"));
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// Rotating by 270 degrees swaps the sides: the image is h wide and w high.
		assertEquals(h, completedImage.getWidth());
		assertEquals(w, completedImage.getHeight());
		for (int y = 0; y < w; y++)
			for (int x = 0; x < h; x++) {
				// Output (x, y) comes from source row x, column w-1-y. Grey is (Y-16)*1192/1024,
				// clamped at 0. For Y=230, 214*1192 = 255088, >>10 = 249; for Y=128 it is 130.
				// With luma at most 230 here, grey fits in one colour byte.
				int grey = Math.max(0, (open[x * w + w - 1 - y] & 0xff) - 16) * 1192 >> 10;
				assertEquals(0xff000000 | grey * 0x10101, completedImage.getPixel(x, y));
			}
		assertTrue(AppContext.getInstance().isLiveFaceDetected());
		// Still 1: no timeout was reported.
		assertEquals(1, timedOut.getCount());
		assertEquals(0, canceled.get());
	}

	@Test
	public void blinkNeedsOpennessStrictlyBeyondBothThresholds() throws Exception {
		// Closed is below 0.17, open above 0.22: 42/255 = 0.1647 is closed, 44/255 = 0.1725 is
		// not, 57/255 = 0.2235 is open, 56/255 = 0.2196 is not.
		startScreen();
		sendFrame(57);
		waitForBestFrame();
		sendFrame(44);
		// Frames without a face add no closed samples.
		sendFrame(-1);
		assertFalse(completions.tryAcquire(500, TimeUnit.MILLISECONDS));
		sendFrame(42);
		assertTrue(completions.tryAcquire(10, TimeUnit.SECONDS));

		// The same controller and listener serve a second screen. The first completion was already
		// taken from the semaphore.
		startScreen();
		// This time the closed frame comes first and the open one after; that order completes as
		// well.
		sendFrame(42);
		waitForBestFrame();
		sendFrame(56);
		assertFalse(completions.tryAcquire(500, TimeUnit.MILLISECONDS));
		assertFalse(AppContext.getInstance().isLiveFaceDetected());
		sendFrame(57);
		assertTrue(completions.tryAcquire(10, TimeUnit.SECONDS));
		assertTrue(AppContext.getInstance().isLiveFaceDetected());
	}

	@Test
	public void noFaceRunsIntoTimeoutDialogWithTryAgainAndYes() throws Exception {
		controller.setFacialRecognitionTimeoutInSeconds(5);
		// Below 5 s is ignored: the 5 s set before stays.
		controller.setFacialRecognitionTimeoutInSeconds(3);
		assertEquals(5, controller.getFacialRecognitionTimeoutInSeconds());
		startScreen();

		sendFrame(-1);
		// Idles to 4.9 s after the start, 100 ms short of the 5 s timeout.
		idle(startedAt + 4900 - SystemClock.elapsedRealtime());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Now 5.1 s past the start, so the timeout dialog is showing.
		idle(200);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Could not recognize live face.", shadowOf(dialog).getMessage().toString());

		// Try Again closes the dialog and waits the full timeout again.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Try Again restarts the full 5 s: after 4.9 s nothing is showing, and after 200 ms more a
		// new dialog appears.
		idle(4900);
		assertFalse(dialog.isShowing());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		sendFrame(-1);
		idle(200);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());

		// Yes reports the timeout with the last raw frame and closes the screen.
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted without moving the clock.
		idle(0);
		assertTrue(timedOut.await(10, TimeUnit.SECONDS));
		assertNotNull(timedOutImage);
		assertFalse(AppContext.getInstance().isLiveFaceDetected());
		assertTrue(screen.isFinishing());
		assertEquals(0, completions.availablePermits());
	}

	@Test
	public void backCancels() throws Exception {
		startScreen();
		screen.onBackPressed();
		assertEquals(1, canceled.get());
		assertFalse(AppContext.getInstance().isLiveFaceDetected());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pauseReleasesTheCameraAndResumeStartsItAgain() throws Exception {
		startScreen();
		// Pause must release the camera. On resume the screen opens a new one and sets its preview
		// display without another surfaceCreated call.
		screenController.pause();
		assertTrue(shadowOf(camera).isReleased());
		screenController.resume();
		Camera reopened = (Camera) field("camera");
		assertNotSame(camera, reopened);
		assertTrue(shadowOf(reopened).isPreviewing());
		assertNotNull(shadowOf(reopened).getPreviewDisplay());
		// Later frames must go to the reopened camera's callback.
		camera = reopened;
		sendFrame(230);
		waitForBestFrame();
		sendFrame(20);
		assertTrue(completions.tryAcquire(10, TimeUnit.SECONDS));
	}

	@Test
	@Config(shadows = RefusingCamera.class)
	public void cameraThatCannotRunEndsTheScreenAsCanceled() throws Exception {
		// The camera refuses the settings when the surface changes.
		startScreen();
		// Set only after startScreen, so the first open and settings succeed and only the resize
		// fails.
		RefusingCamera.refusing = true;
		screen.surfaceChanged(null, 0, 320, 470);
		assertEquals(1, canceled.get());
		assertTrue(screen.isFinishing());

		// The camera is held by another app when the screen starts.
		assertTrue(controller.showManualFacialCameraInterface(host));
		Intent intent = shadowOf(host).getNextStartedActivity();
		screen = Robolectric.buildActivity(Camera2FacialRecognitionManual.class, intent).setup().get();
		assertEquals(2, canceled.get());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void previewSizeIsOneTheCameraSupports() throws Exception {
		startScreen();
		Camera.Parameters params = camera.getParameters();
		assertTrue(params.getSupportedPreviewSizes().contains(params.getPreviewSize()));
	}

	@Test
	public void turnedScreensSetUpThePreview() throws Exception {
		// A phone upside down.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		startScreen();
		assertEquals(2, field("RotateMode"));

		// A phone turned to 270 degrees whose front camera takes the camera2 path.
		CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
		shadowOf(front).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
				CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		// Adding a camera2 front camera with FULL hardware level makes the screen take the camera2
		// path.
		shadowOf((CameraManager) host.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", front);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		startScreen();
		assertEquals(3, field("RotateMode"));
		assertEquals(0, shadowOf(camera).getDisplayOrientation());

		// A 10-inch tablet upside down.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		startScreen();
		assertEquals(0, field("RotateMode"));
	}

	@Test
	@Config(qualifiers = "w784dp-h1104dp")
	public void eightAndAHalfInchTabletTakesTheTabletRotation() throws Exception {
		startScreen();
		assertEquals(3, field("RotateMode"));
	}
}
