/*
 * Drives the PDF417 barcode screen the way an app would, through the controller's show, pause,
 * resume and finish calls. The screen's library callbacks are called by hand. A Recorder listener
 * logs each callback into two lists: events gets one text entry per call, and images gets each
 * bitmap argument, both in call order. The tests compare those lists. Each screen has to be opened
 * through openScreen before anything else is sent to it. Timeouts are reached by advancing the
 * main looper's clock, and cropped results by polling in waitFor.
 */
package com.norrilin.mobilesdk.detect.PDF417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.microblink.detectors.mrz.MrzDetectorResult;
import com.microblink.image.Image;
import com.microblink.metadata.ImageMetadata;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.view.recognition.RecognizerView;
import com.norrilin.mobilesdk.CardCroppingListener;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.TestSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The PDF417 barcode screen. The barcode library's stand-in refuses its licence key, so every
 * screen first takes the "NA" exit; the tests behind that check then act as the library would,
 * calling the screen's onMetadataAvailable with a frame and onScanningDone with a result.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScreenTest {

	/**
	 * The text the scan result carries; the listener is expected to receive it unchanged, so the
	 * recorded event is "pdf417:" followed by this string.
	 */
	private static final String BARCODE = "@\n\u001e\rANSI 636014040002DL00410278DLDAQD1234562";
	/**
	 * The event that onPDF417Finish records when it is handed "NA" with its double quotes
	 * included.
	 */
	private static final String NA = "pdf417:\"NA\"";
	/** the bright card in the test frame */
	private static final int CARD_W = 400, CARD_H = 150;

	/**
	 * Its getNextStartedActivity gives back the intent each controller call starts.
	 */
	private Activity host;
	private NorrilinAndroidMobileSDKController controller;
	/**
	 * Filled by Recorder: one entry per callback, in the order the callbacks arrive.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Holds one bitmap per original or finish callback and two per cancel or timeout callback, so
	 * indexes shift. After two timeouts the list is [crop, frame, crop, frame].
	 */
	private final List<Bitmap> images = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		controller = TestSdk.freshController(host);
		TestSdk.setLicence(controller, TestSdk.passedLicence());
		controller.setCardCroppingListener(new Recorder());
	}

	@Test
	public void licenceBackOpensTheBarcodeScreenWhichTheRefusedLibraryLicenceEndsWithNA() {
		// The intent this starts has to name CameraPDF417; building that activity runs the
		// screen's own startup.
		controller.showCameraInterface(host, 0, 1, true);

		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(CameraPDF417.class.getName(), intent.getComponent().getClassName());
		CameraPDF417 screen = Robolectric.buildActivity(CameraPDF417.class, intent).setup().get();

		// Setup alone produces the NA event and marks the screen finishing, with no scan sent.
		assertEquals("[" + NA + "]", events.toString());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void scanResultReachesOnPDF417FinishAndEndsTheScreen() {
		CameraPDF417 screen = openScreen().get();

		screen.onScanningDone(results(BARCODE));

		assertEquals("[pdf417:" + BARCODE + "]", events.toString());
		assertTrue(screen.isFinishing());
		// the timeout was cancelled with the result
		idleSeconds(15);
		assertEquals(1, events.size());
	}

	@Test
	public void scanResultWithCropBarcodeCropsTheBarcodeSide() {
		controller.setCropBarcode(true);
		CameraPDF417 screen = openScreen().get();

		// Keeps a frame on the screen; the crop is cut from the last frame it got.
		screen.onMetadataAvailable(new ImageMetadata(new Image(frame())));
		screen.onScanningDone(results(BARCODE));
		waitFor("original");

		// The crop callbacks surround the barcode callback, and the frame with the card goes to
		// finish (images[0]) while original gets null (images[1]).
		assertEquals("[start, pdf417:" + BARCODE + ", finish:false/0, original]", events.toString());
		assertCard(images.get(0));
		assertNull(images.get(1));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void timeoutAfterTenSecondsThenTheAppResumesAndFinishesTheScreen() {
		CameraPDF417 screen = openScreen().get();
		RecognizerView view = recognizerView(screen);

		// No event at nine seconds, then the timeout fires in the tenth.
		idleSeconds(9);
		assertTrue(events.isEmpty());
		idleSeconds(1);
		// no frame was kept: the timeout comes without images
		assertEquals("[timeout]", events.toString());
		// images[0] is the cropped image, which is null because no frame was kept.
		assertNull(images.get(0));
		assertSame(screen, controller.getBarcodeCameraContext());

		controller.pauseScanningBarcodeCamera();
		assertTrue(view.isScanningPaused());
		controller.resumeScanningBarcodeCamera();
		assertFalse(view.isScanningPaused());
		screen.onMetadataAvailable(new ImageMetadata(new Image(frame())));
		idleSeconds(10);
		// A second timeout after resuming, this time carrying images[2] and images[3].
		waitFor("timeout", "timeout");
		// with a frame kept, the timeout brings the cropped barcode and the frame
		assertCard(images.get(2));
		// The uncropped frame, as wide as the 640-pixel test frame.
		assertEquals(640, images.get(3).getWidth());

		// Finishing reports NA and clears the controller's reference to the screen.
		controller.finishScanningBarcodeCamera();
		assertEquals("[timeout, timeout, " + NA + "]", events.toString());
		assertNull(controller.getBarcodeCameraContext());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backCancelsWithoutImagesAndEndsWithNA() {
		controller.setCropBarcodeOnCancel(false);
		CameraPDF417 screen = openScreen().get();
		screen.onMetadataAvailable(new ImageMetadata(new Image(frame())));

		screen.onBackPressed();

		assertEquals("[cancel, " + NA + "]", events.toString());
		// With crop on cancel turned off, both images are null even though a frame was kept.
		assertNull(images.get(0));
		assertNull(images.get(1));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backWithCropOnCancelGivesTheCroppedBarcodeAndTheFrame() {
		controller.setCropBarcodeOnCancel(true);
		CameraPDF417 screen = openScreen().get();
		screen.onMetadataAvailable(new ImageMetadata(new Image(frame())));

		screen.onBackPressed();
		// With cropping, the cancel is not reported during onBackPressed but arrives later, so it
		// has to be waited for.
		assertTrue(events.isEmpty());
		waitFor("cancel", NA);

		assertEquals("[cancel, " + NA + "]", events.toString());
		assertCard(images.get(0));
		assertEquals(640, images.get(1).getWidth());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void flashlightButtonSwitchesTheTorchAndItsIcon() {
		shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Drawable on = new BitmapDrawable(host.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		Drawable off = new BitmapDrawable(host.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		controller.setFlashlightImageDrawable(on, off);
		controller.setFlashlight(true);
		CameraPDF417 screen = openScreen().get();
		ImageButton button = (ImageButton) find(overlay(screen), ImageButton.class);
		// Although the flashlight is set on, the button starts with the off drawable, and each
		// click swaps it. idleSeconds(0) runs the posted work without moving the clock.
		assertSame(off, button.getDrawable());

		button.performClick();
		idleSeconds(0);
		assertSame(on, button.getDrawable());

		button.performClick();
		idleSeconds(0);
		assertSame(off, button.getDrawable());
	}

	@Test
	public void initialMessageHoldsScanningUntilTheFirstTap() {
		controller.setShowInitialMessage(true);
		CameraPDF417 screen = openScreen().get();
		RecognizerView view = recognizerView(screen);
		RelativeLayout overlay = overlay(screen);
		View message = find(overlay, TextView.class);

		// While the message shows, scanning is paused and no timeout runs, which the quiet fifteen
		// seconds confirm.
		assertTrue(view.isScanningPaused());
		assertEquals(View.VISIBLE, message.getVisibility());
		idleSeconds(15);
		assertTrue(events.isEmpty());

		tap(overlay);
		assertFalse(view.isScanningPaused());
		assertEquals(View.GONE, message.getVisibility());
		// The ten-second countdown starts at the tap.
		idleSeconds(10);
		assertEquals("[timeout]", events.toString());
		// later taps do not restart the countdown
		tap(overlay);
		idleSeconds(15);
		assertEquals(1, events.size());
	}

	/** An MRZ detection written to a parcel reads back whole: the value written after it follows. */
	@Test
	public void mrzDetectionPassesThroughAParcel() {
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(new MrzDetectorResult(0, 0, null, new float[] { 10, 20, 30, 40 }), 0);
		parcel.writeString("next");
		// Rewinds to read back both values in the order they were written.
		parcel.setDataPosition(0);
		assertNotNull(parcel.readParcelable(MrzDetectorResult.class.getClassLoader()));
		assertEquals("next", parcel.readString());
		parcel.recycle();
	}

	/** Opens the screen from the intent the controller builds; its refused library licence is then past. */
	private ActivityController<CameraPDF417> openScreen() {
		controller.showCameraInterfacePDF417(host, 0, 0);
		Intent intent = shadowOf(host).getNextStartedActivity();
		ActivityController<CameraPDF417> screen = Robolectric.buildActivity(CameraPDF417.class, intent).setup();
		// Setup's NA exit is checked and both lists are cleared, so each test sees only its own
		// callbacks.
		assertEquals("[" + NA + "]", events.toString());
		events.clear();
		images.clear();
		return screen;
	}

	private static RecognitionResults results(String text) {
		return new RecognitionResults(new BaseRecognitionResult[] { new Pdf417ScanResult(text) });
	}

	/** A 640x480 camera frame: a bright card on a dark table. */
	private static Bitmap frame() {
		// The card is centred: x from (640 − 400) / 2 = 120 to 519, and y from (480 − 150) / 2 =
		// 165 to 314.
		Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.rgb(40, 40, 40));
		int[] card = new int[CARD_W * CARD_H];
		java.util.Arrays.fill(card, Color.rgb(235, 235, 235));
		frame.setPixels(card, 0, CARD_W, 120, 165, CARD_W, CARD_H);
		return frame;
	}

	private static void assertCard(Bitmap cropped) {
		assertNotNull(cropped);
		// Allows up to 4 pixels either way for where the crop finds the card's edges.
		assertEquals(CARD_W, cropped.getWidth(), 4);
		assertEquals(CARD_H, cropped.getHeight(), 4);
	}

	private static RecognizerView recognizerView(CameraPDF417 screen) {
		// The RecognizerView is the first child of the activity's content view.
		return (RecognizerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The screen's own overlay, the last view it adds over the camera. */
	private static RelativeLayout overlay(CameraPDF417 screen) {
		RecognizerView view = recognizerView(screen);
		return (RelativeLayout) view.getChildAt(view.getChildCount() - 1);
	}

	/** the last view of the type, the one added last */
	private static View find(ViewGroup group, Class<? extends View> type) {
		// Searches from the last child down, so when several views match, the one added last wins.
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			if (type.isInstance(group.getChildAt(i))) {
				return group.getChildAt(i);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Sends only an ACTION_DOWN at (10, 10) with no matching up event.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	private static void idleSeconds(int seconds) {
		// Moves the main looper's clock forward and runs every task that falls due, including
		// delayed timeouts.
		shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
	}

	/** Runs the main looper until the events end with the given ones; the crop runs on a pool thread. */
	private void waitFor(String... last) {
		// Gives up after 20 seconds of real time and fails with the events it got.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Checks only the last event and the event last.length places from the end; anything
			// between them is not compared. For waitFor("cancel", NA) with events [cancel,
			// pdf417:"NA"], index 0 starts with cancel and index 1 starts with the NA text.
			if (events.size() >= last.length && events.get(events.size() - 1).startsWith(last[last.length - 1])
					&& events.get(events.size() - last.length).startsWith(last[0])) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("waited for " + java.util.Arrays.toString(last) + ", got " + events);
	}

	/**
	 * Turns each listener callback into a short event name, with finish carrying its flag and card
	 * mode, and keeps its bitmaps, nulls included, in images.
	 */
	private class Recorder implements CardCroppingListener {
		@Override
		public void onCardImageCaptured() {
			events.add("captured");
		}

		@Override
		public void onOriginalCapture(Bitmap originalImage) {
			events.add("original");
			images.add(originalImage);
		}

		@Override
		public void onCancelCapture(Bitmap croppedImage, Bitmap frame) {
			events.add("cancel");
			images.add(croppedImage);
			images.add(frame);
		}

		@Override
		public void onCardCroppingStart(Activity activity) {
			events.add("start");
		}

		@Override
		public void onCardCroppingFinish(Bitmap croppedCardImage, boolean isFrontCard, int cardMode) {
			events.add("finish:" + isFrontCard + "/" + cardMode);
			images.add(croppedCardImage);
		}

		@Override
		public void onCardCroppingFinish(Bitmap croppedCardImage, int cardMode) {
			events.add("finish:" + cardMode);
			images.add(croppedCardImage);
		}

		@Override
		public void onPDF417Finish(String barcodeString) {
			events.add("pdf417:" + barcodeString);
		}

		@Override
		public void onBarcodeTimeOut(Bitmap croppedImage, Bitmap frame) {
			events.add("timeout");
			images.add(croppedImage);
			images.add(frame);
		}
	}
}
