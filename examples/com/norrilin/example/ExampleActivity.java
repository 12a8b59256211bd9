/*
 * Builds a sample activity that connects every listener of the SDK's controller to a print line
 * and then starts the licence key check from onCreate. The listeners are set first because that
 * check's answer, and the answer of every later job, arrives only through them. Each public method
 * starts one job: activation, card camera, live face camera, passport chip read, card image
 * processing or subscription log-in. The outcomes come back through the same listeners, and
 * onDestroy releases the controller. The service address and licence key come from the launching
 * intent's extras, which ExampleLauncher fills in.
 */
package com.norrilin.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.norrilin.mobilesdk.Card;
import com.norrilin.mobilesdk.CardCroppingListener;
import com.norrilin.mobilesdk.FacialRecognitionListener;
import com.norrilin.mobilesdk.LicenseActivationDetails;
import com.norrilin.mobilesdk.LicenseDetails;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.NorrilinNFCCardDetails;
import com.norrilin.mobilesdk.NorrilinTagReadingListener;
import com.norrilin.mobilesdk.ProcessImageRequestOptions;
import com.norrilin.mobilesdk.WebServiceListener;

/**
 * An example of an app using the SDK: it gets the controller with the card service's address and
 * its licence key, sets the listeners so that each prints what it receives, and offers the calls
 * an app makes (each would sit behind a button).
 */
public class ExampleActivity extends Activity {
    /**
     * Extra keys read in onCreate; ExampleLauncher puts its values under these same names, so both
     * sides must change together.
     */
    public static final String EXTRA_CLOUD_URL = "cloudUrl";
    public static final String EXTRA_LICENSE_KEY = "licenseKey";

    private NorrilinAndroidMobileSDKController sdk;
    private String licenseKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because activateLicense sends the same key again later; getStringExtra
        // gives null when the intent lacks the extra.
        licenseKey = getIntent().getStringExtra(EXTRA_LICENSE_KEY);

        // The single-argument getInstance gives the controller that the listeners are set on; the
        // three-argument call at the end of onCreate comes only after all of them are in place.
        sdk = NorrilinAndroidMobileSDKController.getInstance(this);
        // NorrilinErrorListener has a single method, so a lambda can stand in for it.
        sdk.setNorrilinErrorListener((code, message) -> print("error " + code + ": " + message));
        sdk.setWebServiceListener(new WebServiceListener() {
            @Override
            public void validateLicenseKeyCompleted(LicenseDetails details) {
                print("licence valid for " + details.getCompanyName());
            }

            @Override
            public void activateLicenseKeyCompleted(LicenseActivationDetails details) {
                // Prints the activated flag together with the service's response code and both
                // descriptions, so a refusal shows its reason.
                print("activation: activated=" + details.isLicenseKeyActivated() + ", code "
                        + details.getWebResponseCode() + ", " + details.getIsLicenseKeyActivatedDescription()
                        + " / " + details.getWebResponseDescription());
            }

            @Override
            public void processImageServiceCompleted(Card card) {
                // Only the runtime class name is printed, which shows which Card subtype the
                // service returned.
                print("card processed: " + card.getClass().getSimpleName());
            }
        });
        sdk.setCardCroppingListener(new CardCroppingListener() {
            @Override
            public void onCardImageCaptured() {
                print("card captured");
            }

            @Override
            public void onOriginalCapture(Bitmap originalImage) {
                print("original image " + originalImage.getWidth() + "x" + originalImage.getHeight());
            }

            @Override
            public void onCancelCapture(Bitmap originalCard, Bitmap faceCard) {
                // Camera2CardDetectActivityBase.onBackPressed calls this with null for both
                // bitmaps, so this line reads neither of them.
                print("capture canceled");
            }

            @Override
            public void onCardCroppingStart(Activity activity) {
                print("cropping started");
            }

            @Override
            public void onCardCroppingFinish(Bitmap image, boolean isFrontCard, int cardMode) {
                print("cropped card " + image.getWidth() + "x" + image.getHeight() + ", front " + isFrontCard);
            }

            @Override
            public void onCardCroppingFinish(Bitmap image, int cardMode) {
                print("cropped card " + image.getWidth() + "x" + image.getHeight() + ", type " + cardMode);
            }

            @Override
            public void onPDF417Finish(String barcodeString) {
                print("barcode: " + barcodeString);
            }

            @Override
            public void onBarcodeTimeOut(Bitmap originalCard, Bitmap faceCard) {
                print("barcode timed out");
            }
        });
        sdk.setFacialListener(new FacialRecognitionListener() {
            @Override
            public void onFacialRecognitionCompleted(Bitmap faceImage) {
                print("live face captured");
            }

            @Override
            public void onFacialRecognitionTimedOut(Bitmap faceImage) {
                print("live face timed out");
            }

            @Override
            public void onFacialRecognitionCanceled() {
                print("live face canceled");
            }
        });
        sdk.setNorrilinTagReadingListener(new NorrilinTagReadingListener() {
            @Override
            public void tagReadSucceeded(NorrilinNFCCardDetails details, Bitmap face, Bitmap signature) {
                print("chip read");
            }

            @Override
            public void tagReadFailed(String message) {
                print("chip not read: " + message);
            }
        });

        // Validates the key with the card service; the answer reaches the listeners above.
        print("validating the licence key");
        // The returned controller is ignored; the call is made for the validation it starts, and
        // ExampleLauncher waits for that through getValidationState.
        NorrilinAndroidMobileSDKController.getInstance(this, getIntent().getStringExtra(EXTRA_CLOUD_URL), licenseKey);
    }

    public void activateLicense() {
        print("activating the licence key");
        sdk.callActivateLicenseKeyService(licenseKey);
    }

    public void scanLicenceFront() {
        print("opening the card camera");
        // The result arrives through the cropping listener set in onCreate; ExampleLauncher grants
        // the CAMERA permission before calling this.
        sdk.showManualCameraInterface(this, 0, 0, false);
    }

    public void checkLiveFace() {
        print("opening the live face camera");
        sdk.showManualFacialCameraInterface(this);
    }

    /** Called with the intent of a discovered passport chip. */
    public void readPassportChip(Intent tagIntent) {
        print("reading the passport chip");
        // The chip values are fixed here; success or failure comes back through tagReadSucceeded
        // or tagReadFailed.
        sdk.readNFCTag(tagIntent, "L898902C3", "740812", "120415");
    }

    public void processCard() {
        print("sending a card image for processing");
        ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();
        options.norrilinCardType = 0;
        options.iRegion = 0;
        // Sends the 1012 by 638 image from drawCard; the answer arrives in
        // processImageServiceCompleted, and ExampleLauncher waits on getCardProcessingState.
        sdk.callProcessImageServices(drawCard(), null, null, this, options);
    }

    public void logInWithSubscription(String serviceUrl) {
        print("logging in with a subscription");
        // Fixed sample credentials; ExampleLauncher waits on the validation state again after this
        // call.
        NorrilinAndroidMobileSDKController.getInstance(this, "example-user", "example-password", "example-subscription", serviceUrl);
    }

    @Override
    protected void onDestroy() {
        // Releases the controller before the activity itself is torn down.
        NorrilinAndroidMobileSDKController.cleanup();
        super.onDestroy();
    }

    /** A licence-sized card: a light body with a photo box and a few text lines. */
    private static Bitmap drawCard() {
        // 1012 / 638 ≈ 1.586, the width-to-height proportion of an ID-1 card.
        Bitmap card = Bitmap.createBitmap(1012, 638, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.rgb(225, 235, 245));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(120, 120, 130));
        // The photo box spans x 40 to 300, so the text lines start to its right at x 340; their
        // baselines step down from y 90 to 320.
        canvas.drawRect(40, 140, 300, 480, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(36);
        canvas.drawText("DRIVER LICENSE", 340, 90, paint);
        canvas.drawText("DOE, JANE", 340, 200, paint);
        canvas.drawText("1 MAIN ST SPRINGFIELD IL 62701", 340, 260, paint);
        canvas.drawText("DOB 08/12/1974", 340, 320, paint);
        return card;
    }

    private static void print(String line) {
        // The "[app]" prefix tells these lines apart from the launcher's "[host]" lines in the
        // same output.
        System.out.println("[app] " + line);
    }
}
