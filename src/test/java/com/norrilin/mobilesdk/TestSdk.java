package com.norrilin.mobilesdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests share: a fresh SDK for each test, the state that a passed licence check of the
 * card service leaves, and waiting for the SDK's tasks, which run on real threads.
 */
public final class TestSdk {

	/** Drops the SDK's singletons and binds a new controller to the host. */
	public static NorrilinAndroidMobileSDKController freshController(Activity host) throws Exception {
		// Both singletons are cleared before getInstance, so the new controller and the AppContext
		// it uses share no state with an earlier test.
		setField(null, NorrilinAndroidMobileSDKController.class, "instance", null);
		setField(null, AppContext.class, "instance", null);
		return NorrilinAndroidMobileSDKController.getInstance(host);
	}

	/** Licence details as a passed check leaves them: authorized, activated, account enabled. */
	public static LicenseDetails passedLicence() {
		LicenseDetails details = new LicenseDetails();
		// A response code of "0" is what counts as authorized here.
		details.setResponseCodeAuthorization("0");
		details.setLicenseKeyActivated(true);
		details.setAccountStatus(true);
		return details;
	}

	/** Gives the controller licence details from the test itself, as its check would store them. */
	public static void setLicence(NorrilinAndroidMobileSDKController controller, LicenseDetails details) throws Exception {
		// The field is reached by name; renaming it in the controller makes this throw
		// NoSuchFieldException.
		setField(controller, NorrilinAndroidMobileSDKController.class, "norrilinLicenseDetails", details);
	}

	public static void setField(Object target, Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Runs the main looper until the condition holds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Idling the main looper runs callbacks posted by worker threads, and the 20 ms sleep lets
		// those threads progress. Waiting ends after 40 s.
		for (long end = System.currentTimeMillis() + 40000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
