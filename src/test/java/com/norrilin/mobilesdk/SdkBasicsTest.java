/*
 * Checks three SDK basics under Robolectric. A camera call with no licence reports an error and
 * starts nothing. The application's preference helpers read back what they store. LongToast keeps
 * showing its toast until cancelled.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.norrilin.mobilesdk.util.LongToast;
import com.norrilin.mobilesdk.util.ManageApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkBasicsTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The camera permission is granted, so the licence is the only thing missing when the
		// camera screen is requested.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	@Test
	public void cameraCallBeforeAnyLicenceIsRefusedAndStartsNoScreen() throws Exception {
		NorrilinAndroidMobileSDKController controller = TestSdk.freshController(activity);
		final List<String> errors = new ArrayList<>();
		controller.setNorrilinErrorListener(new NorrilinErrorListener() {
			@Override
			public void didFailWithError(int code, String message) {
				errors.add(code + ":" + message);
			}
		});

		// No licence has been given to this fresh controller, so the request ends in error 9,
		// which the listener has already received when the call returns.
		controller.showManualCameraInterface(activity, CardType.DRIVERS_LICENSE, 0, false);

		assertEquals("[9:Invalid License Key]", errors.toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The cropping state stays NEVER_STARTED, so the refusal comes before any capture task.
		assertEquals(TaskState.NEVER_STARTED, AppContext.getInstance().getCroppingState());
	}

	@Test
	public void preferencesStoredThroughTheApplicationReadBack() {
		// The application Robolectric creates is expected to be ManageApp, whose getInstance the
		// test then uses.
		assertTrue(RuntimeEnvironment.getApplication() instanceof ManageApp);
		ManageApp app = ManageApp.getInstance();
		app.storeStrings("DL-1234", "lastDocument");
		app.storeInt(7, "scans");
		app.storeBoolean(false, "flash");

		assertEquals("DL-1234", app.loadStrings("lastDocument"));
		assertEquals(7, app.loadInt("scans"));
		assertEquals(false, app.loadBoolean("flash"));
		// a key never stored reads as true
		assertEquals(true, app.loadBoolean("neverStored"));
	}

	@Test
	public void longToastShowsEachSecondUntilCancelled() {
		LongToast toast = LongToast.showToast(activity, "Hold steady", 10000);
		// Running the main looper for 2.5 s of fake time should show the toast at least twice,
		// once per second.
		shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS);
		int shown = ShadowToast.shownToastCount();
		assertTrue("shown " + shown, shown >= 2);

		toast.cancel();
		// After cancel, 5 more seconds pass with no new toast, although 10 s were asked for.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertEquals(shown, ShadowToast.shownToastCount());
		assertEquals("Hold steady", ShadowToast.getTextOfLatestToast());
	}
}
