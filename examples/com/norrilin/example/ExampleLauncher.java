/*
 * Runs the example app end to end without a device. main starts the local card service, passes its
 * address to the test through a system property and runs the Host test with JUnit. Host launches
 * ExampleActivity under Robolectric, calls its job methods in order and, after each job that runs
 * in the background, pumps the main looper until the controller reports that job's state as
 * FINISHED. main then stops the service, prints how many requests it answered and exits with a
 * status that reflects test failures.
 */
package com.norrilin.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.StandInService;
import com.norrilin.mobilesdk.TaskState;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part for the example app: starts the stand-in card service, runs ExampleActivity
 * under Robolectric (the Android host here, with the tests' robolectric.properties and trust
 * store), goes through the app's calls letting each task finish, and exits.
 */
public class ExampleLauncher {
    private static final String CLOUD_URL = "example.cloudUrl";

    public static void main(String[] args) throws Exception {
        StandInService service = StandInService.start(0);
        int failures;
        try {
            // A system property is visible to the whole JVM, so the address reaches Host even
            // though Robolectric loads test classes in its own class loader.
            System.setProperty(CLOUD_URL, service.cloudUrl());
            Result result = new JUnitCore().run(Host.class);
            for (Failure failure : result.getFailures()) {
                System.out.println(failure.getTrace());
            }
            // Read inside try so the finally can stop the service before the exit status is
            // chosen.
            failures = result.getFailureCount();
        } finally {
            List<String> log = service.stop();
            System.out.println("[host] the stand-in card service answered " + log.size() + " requests");
        }
        // Exit status is 0 only when no test failed.
        System.exit(failures == 0 ? 0 : 1);
    }

    /** The device: Robolectric runs the app's activity and its main looper. */
    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void runApp() throws Exception {
            String cloudUrl = System.getProperty(CLOUD_URL);
            Intent launch = new Intent(Intent.ACTION_MAIN)
                    .putExtra(ExampleActivity.EXTRA_CLOUD_URL, cloudUrl)
                    .putExtra(ExampleActivity.EXTRA_LICENSE_KEY, "EXAMPLE-LICENSE-KEY");
            // setup() drives the activity through onCreate and onResume, so the licence validation
            // starts here.
            ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class, launch).setup();
            ExampleActivity activity = app.get();
            // Reads back the controller that the activity configured, so its task states can be
            // polled.
            NorrilinAndroidMobileSDKController sdk = NorrilinAndroidMobileSDKController.getInstance();
            settle(() -> sdk.getValidationState() == TaskState.FINISHED);

            activity.activateLicense();
            settle(() -> sdk.getActivationState() == TaskState.FINISHED);

            // Granted before the camera screens are opened, which otherwise fail without the
            // permission.
            shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
            activity.scanLicenceFront();
            activity.checkLiveFace();
            activity.readPassportChip(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));

            activity.processCard();
            settle(() -> sdk.getCardProcessingState() == TaskState.FINISHED);

            activity.logInWithSubscription("https://" + cloudUrl + "/VerifyService");
            settle(() -> sdk.getValidationState() == TaskState.FINISHED);

            // Leads to onDestroy, which calls the controller's cleanup.
            app.pause().stop().destroy();
        }

        /** Runs the main looper until the app's task has finished (tasks run on real threads). */
        private static void settle(BooleanSupplier finished) throws InterruptedException {
            // Waits at most 30 seconds; on timeout the loop ends without failing and the test goes
            // on.
            long end = System.currentTimeMillis() + 30000;
            while (!finished.getAsBoolean() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                // Callbacks that background tasks post to the main looper run only when it is
                // idled here, so a state set from such a callback becomes visible through this
                // call.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // One last idle drains whatever the finishing task posted after the state check
            // passed.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
