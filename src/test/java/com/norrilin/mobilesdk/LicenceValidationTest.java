/*
 * Drives the SDK controller under Robolectric through licence validation, activation and
 * subscription login against a local StandInService, and calls the controller's answer handlers
 * and licence checks directly through reflection. setUp builds an activity and a fresh controller,
 * then installs listeners that record errors as "code:message", validated details, activation
 * details and chip-read failures in lists the tests assert on. Tests that use the network wait for
 * the controller's task state to reach FINISHED before checking those lists and the service's
 * request log; tearDown stops any service a test started.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.norrilin.mobilesdk.detect.Camera2FacialRecognitionManual;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Licence validation, activation and subscription login through the controller
 * against the stand-in card service, which refuses every key and login; and the controller's own
 * checks on malformed answers and on the licence rules, with the answers or the LicenseDetails
 * given by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceValidationTest {
    /**
     * The error listener's record of code 9 with its message, joined by a colon as setUp builds
     * it.
     */
    private static final String INVALID = "9:Invalid License Key";

    /**
     * Only tests that need the network start one, so it stays null elsewhere and tearDown skips
     * it.
     */
    private StandInService service;
    private Activity activity;
    private NorrilinAndroidMobileSDKController controller;
    /**
     * JUnit makes a new instance for each test, so these lists start empty in every test.
     */
    private final List<String> errors = new ArrayList<>();
    private final List<LicenseDetails> validated = new ArrayList<>();
    private final List<LicenseActivationDetails> activations = new ArrayList<>();
    private final List<String> tagFailures = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Later static getInstance calls are expected to act on this same controller, since the
        // tests read its state afterwards.
        controller = TestSdk.freshController(activity);
        controller.setNorrilinErrorListener((code, message) -> errors.add(code + ":" + message));
        controller.setWebServiceListener(new WebServiceListener() {
            @Override
            public void processImageServiceCompleted(Card frontCard) {
                // No test here asks for image processing, so any call to this callback fails the
                // test.
                fail("no processing was asked");
            }

            @Override
            public void activateLicenseKeyCompleted(LicenseActivationDetails details) {
                activations.add(details);
            }

            @Override
            public void validateLicenseKeyCompleted(LicenseDetails details) {
                validated.add(details);
            }
        });
        controller.setNorrilinTagReadingListener(new NorrilinTagReadingListener() {
            @Override
            public void tagReadSucceeded(NorrilinNFCCardDetails details, Bitmap face, Bitmap signature) {
                // Every chip read in these tests happens under a licence that is not valid, so
                // success is a failure.
                fail("the chip must not be read");
            }

            @Override
            public void tagReadFailed(String message) {
                tagFailures.add(message);
            }
        });
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.stop();
        }
    }

    @Test
    public void refusedKeyGivesInvalidLicenseAndBlocksCameraAndChip() throws Exception {
        service = StandInService.start(0);

        NorrilinAndroidMobileSDKController.getInstance(activity, service.cloudUrl(), "KEY-1234");
        // Validation runs in the background: the state is already RUNNING when getInstance
        // returns, before any answer has arrived.
        assertEquals(TaskState.RUNNING, controller.getValidationState());
        TestSdk.await(() -> controller.getValidationState() == TaskState.FINISHED);

        assertEquals(Arrays.asList(INVALID), errors);
        assertTrue(validated.isEmpty());
        // stop hands back the logged requests: exactly one GET to GetLicenseDetails, sent with
        // LicenseKey authorisation.
        List<String> log = service.stop();
        assertEquals(1, log.size());
        assertTrue(log.get(0), log.get(0).startsWith("GET /CSSNService/CardProcessor/GetLicenseDetails auth=LicenseKey "));
        // each value is read under its own key: the refusal lists no passport processes
        LicenseDetails stored = storedDetails();
        assertEquals("", stored.getPassportProcesses());
        // The refusal's authorisation code is kept as "-1", which the licence rules treat as not
        // authorised, as the rules test shows.
        assertEquals("-1", stored.getResponseCodeAuthorization());

        // Cleared so that the camera call's own error is counted on its own.
        errors.clear();
        // The permission is granted so that the refusal can only come from the licence.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.showManualCameraInterface(activity, 0, 0, false);
        assertEquals(Arrays.asList(INVALID), errors);
        // No activity was started for the camera.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent tag = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        controller.readNFCTag(tag, "L898902C3", "740812", "120415");
        // The chip read is refused before any reading, with this message sent to the tag listener.
        assertEquals(Arrays.asList("Not Authorized to read eChips"), tagFailures);
    }

    @Test
    public void cameraQueuedBeforeValidationOpensOnlyAfterItAndIsRefused() throws Exception {
        service = StandInService.start(0);
        controller.setCloudUrl(service.cloudUrl());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // The camera is asked for before any licence is known; no error comes yet because the call
        // waits for validation to finish.
        NorrilinAndroidMobileSDKController.getInstanceAndShowCameraInterface(activity, "KEY-1234", activity, 2, 0, false);
        assertTrue(errors.isEmpty());
        TestSdk.await(() -> controller.getValidationState() == TaskState.FINISHED);

        // the queued camera call and the validation each meet the refused licence
        assertEquals(Arrays.asList(INVALID, INVALID), errors);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void activationHandsBackNotActivatedDetails() throws Exception {
        service = StandInService.start(0);
        controller.setCloudUrl(service.cloudUrl());

        // Activation runs in the background; its result reaches the web service listener, not the
        // error listener.
        controller.callActivateLicenseKeyService("KEY-1234");
        TestSdk.await(() -> controller.getActivationState() == TaskState.FINISHED);

        assertTrue(errors.isEmpty());
        assertEquals(1, activations.size());
        LicenseActivationDetails details = activations.get(0);
        assertFalse(details.isLicenseKeyActivated());
        // The refused activation carries a negative web response code, with both descriptions
        // filled in.
        assertTrue(details.getWebResponseCode() < 0);
        assertFalse(details.getIsLicenseKeyActivatedDescription().isEmpty());
        assertFalse(details.getWebResponseDescription().isEmpty());
        List<String> log = service.stop();
        // The key is sent as the last path segment of ActivateLicenseKey.
        assertTrue(log.get(0), log.get(0).startsWith("GET /CSSNService/CardProcessor/ActivateLicenseKey/KEY-1234 "));
    }

    @Test
    public void refusedSubscriptionLoginGivesErrorOne() throws Exception {
        service = StandInService.start(0);

        // The verify URL is built from the service's port; the login goes to its subscriptions
        // path with Basic authorisation.
        NorrilinAndroidMobileSDKController.getInstance(activity, "user", "secret", "sub-1",
                "https://localhost:" + service.port() + "/VerifyService");
        TestSdk.await(() -> controller.getValidationState() == TaskState.FINISHED);

        assertEquals(Arrays.asList("1:Unable to authentication subscription"), errors);
        assertTrue(validated.isEmpty());
        // Unlike a refused key, a refused login leaves no stored details at all.
        assertNull(storedDetails());
        assertEquals(Arrays.asList("GET /VerifyService/subscriptions auth=Basic body=none -> 401"), service.stop());
    }

    @Test
    public void emptyOrUnchangedKeyStartsNoValidation() throws Exception {
        // Empty, blank and null keys each start nothing.
        NorrilinAndroidMobileSDKController.getInstance(activity, "localhost:1", "");
        NorrilinAndroidMobileSDKController.getInstance(activity, "localhost:1", "   ");
        NorrilinAndroidMobileSDKController.getInstance(activity, "localhost:1", null);
        // Setting an empty key through the setter starts nothing either.
        controller.setLicensekey("");
        // The key is put straight into the field so that the next call sees a key already in
        // place.
        TestSdk.setField(controller, NorrilinAndroidMobileSDKController.class, "licensekey", "KEY-1234");
        // The lower-case key counts as unchanged, so the comparison ignores case and no validation
        // starts.
        NorrilinAndroidMobileSDKController.getInstance(activity, "localhost:1", "key-1234");
        // Idling the main looper runs anything posted, so a validation started by these calls
        // would show in the state.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(TaskState.NEVER_STARTED, controller.getValidationState());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void malformedAnswersGiveErrorFour() throws Exception {
        // An empty body with code 200 gives the generic unknown message under code 4.
        complete("validateLicenseKeyCompleted", "", 200);
        assertEquals("4:NorrilinErrorUnknown", errors.remove(0));
        // A body with a non-200 code is passed through as the error message.
        complete("validateLicenseKeyCompleted", "failed to connect", 4);
        assertEquals("4:failed to connect", errors.remove(0));

        // an answer lacking a key the controller reads is reported, then thrown to the caller
        try {
            // This JSON lacks AddressVerification; the handler reports it and rethrows, and
            // reflection wraps the IllegalStateException in InvocationTargetException.
            complete("validateLicenseKeyCompleted", "{\"AccountStatus\":true}", 200);
            fail("a missing key must throw");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
        assertEquals("4:No value for AddressVerification", errors.remove(0));
        assertNull(storedDetails());

        // A body that is not JSON, even with leading spaces, gives the generic message.
        complete("validateConnectSubscriptionCompleted", "  <html>Service Unavailable</html>", 200);
        assertEquals("4:NorrilinErrorUnknown", errors.remove(0));

        complete("activateLicenseKeyRequestCompleted", "", 200);
        assertEquals("4:NorrilinErrorUnknown", errors.remove(0));
        // A missing activation key is reported under code 4 but not thrown, since no catch is
        // needed here.
        complete("activateLicenseKeyRequestCompleted", "{\"IsLicenseKeyActivated\":true}", 200);
        assertEquals("4:No value for IsLicenseKeyActivatedDesc", errors.remove(0));

        assertTrue(errors.isEmpty());
        assertTrue(validated.isEmpty());
        assertTrue(activations.isEmpty());
        // Both states end FINISHED although every answer was malformed.
        assertEquals(TaskState.FINISHED, controller.getValidationState());
        assertEquals(TaskState.FINISHED, controller.getActivationState());
    }

    @Test
    public void licenceRulesCheckAuthorizedThenActivatedThenAccount() throws Exception {
        // Only the first failing rule is reported: with everything false, just the invalid licence
        // error appears.
        assertFalse(withDetails("-1", false, false));
        // An authorisation code that is not a number fails the first rule even when activated and
        // the account is enabled.
        assertFalse(withDetails("not a number", true, true));
        assertFalse(withDetails("0", false, false));
        assertFalse(withDetails("0", true, false));
        // Four checks give four errors, in rule order: authorisation, activation, account.
        assertEquals(Arrays.asList(INVALID, INVALID, "9:License Key is not Activated", "10:Account disabled."), errors);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With all three rules passed the call returns true, adds no error and starts the face
        // capture activity.
        assertTrue(withDetails("0", true, true));
        assertEquals(4, errors.size());
        assertEquals(Camera2FacialRecognitionManual.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Gives the controller the details of a passed check, then asks for the face screen. */
    private boolean withDetails(String authorization, boolean activated, boolean account) throws Exception {
        LicenseDetails details = new LicenseDetails();
        details.setResponseCodeAuthorization(authorization);
        details.setLicenseKeyActivated(activated);
        details.setAccountStatus(account);
        // Facial capture is allowed so that only the three licence rules decide the outcome.
        details.setFacialAllowed(true);
        TestSdk.setLicence(controller, details);
        return controller.showManualFacialCameraInterface(activity);
    }

    /** Hands an answer to the controller as its request task would. */
    private void complete(String method, String result, int code) throws Exception {
        // Handlers take the answer text and the response code; setAccessible lets the test reach
        // them even when they are not public.
        Method m = NorrilinAndroidMobileSDKController.class.getDeclaredMethod(method, String.class, int.class);
        m.setAccessible(true);
        m.invoke(controller, result, code);
    }

    private LicenseDetails storedDetails() throws Exception {
        // The details the controller keeps after a validation answer, null when none were stored.
        Field f = NorrilinAndroidMobileSDKController.class.getDeclaredField("norrilinLicenseDetails");
        f.setAccessible(true);
        return (LicenseDetails) f.get(controller);
    }

}
