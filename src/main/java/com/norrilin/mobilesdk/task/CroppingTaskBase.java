/*
 * Shared base for the asynchronous cropping tasks: it holds the image buffers, target width and
 * card type that subclasses fill in, and static helpers that deliver results on the UI thread. A
 * subclass calls callCssnCardCroppingListenerOnStart from onPreExecute, which raises the global
 * cropping flag, and one or both finish helpers from onPostExecute. Each finish helper marks the
 * cropping state FINISHED, closes the capture activity, notifies the controller's listeners and
 * then clears the cropping flag.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.NorrilinErrorListener;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.TaskState;

public abstract class CroppingTaskBase extends AsyncTask<String, Void, Void> {

	/**
	 * Full decoded capture; subclasses fill it in the background and may hand it to
	 * onOriginalCapture.
	 */
	protected Bitmap originalCapture = null;

	protected Bitmap croppedCard = null;

	protected byte[] photo = null;
	protected byte[] originalPhoto = null;
	protected static final String TEMP_FOLDER_NAME = "NorrilinMobileSDK";
	protected static final String TEMP_PHOTO_FILENAME = "NorrilinTempPhoto.jpg";

	/**
	 * Width in pixels the crop is scaled to; 0 keeps the size returned by the detector.
	 */
	protected int resizeWidth = 0;

	/**
	 * Requested document type, compared in callNorrilinCardCroppingListenerOnFinish with the type
	 * actually detected.
	 */
	protected int cardType = 0;
	protected boolean isFrontCard = false;
	protected Activity norrilinActivity;

	protected static final int DEFAULT_CROP_PASSPORT_WIDTH = 1478;
	public static final int DEFAULT_CROP_MANUAL_WIDTH = 1250;
	public static final int DEFAULT_CROP_MANUAL_HEIGHT = 795;

	/**
	 * This method will fire onCardCroppingStart in NorrilinCardCroppingListener
	 */
	protected static void callCssnCardCroppingListenerOnStart(
			final Activity activity) {
		// Raised on the calling thread, before any listener callback runs.
		AppContext.getInstance().setCropping(true);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (NorrilinAndroidMobileSDKController.getInstance()
						.getCardCroppingListener() != null) {
					NorrilinAndroidMobileSDKController.getInstance()
							.getCardCroppingListener()
							.onCardCroppingStart(activity);
				}
			}
		});
	}

	protected static void callNorrilinCardCroppingListenerOnFinish(
			final Activity norrilinActivity, final Bitmap bitmap,
			final Boolean isFrontCard, final int cardType, final int detectedCardType) {
		norrilinActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				AppContext.getInstance().setCroppingState(TaskState.FINISHED);
				norrilinActivity.finish();

				// A result is accepted when isAssureIDWS() is true, when the detected type equals
				// the requested one, or when a medical insurance card was requested and a driver's
				// license detected; for example PASSPORT requested with DRIVERS_LICENSE detected
				// fails all three and takes the error branch.
				if (NorrilinAndroidMobileSDKController.getInstance()
						.isAssureIDWS()
						|| (cardType == detectedCardType || (cardType == CardType.MEDICAL_INSURANCE && detectedCardType == CardType.DRIVERS_LICENSE))) {

					if (NorrilinAndroidMobileSDKController.getInstance()
							.getCardCroppingListener() != null) {
						// Only card type 0 passes the front-card flag to the listener; the other
						// types use the two-argument overload.
						if (cardType == CardType.DRIVERS_LICENSE) {
							NorrilinAndroidMobileSDKController.getInstance()
									.getCardCroppingListener()
									.onCardCroppingFinish(bitmap,
											isFrontCard.booleanValue(), detectedCardType);

						} else {
							
							NorrilinAndroidMobileSDKController.getInstance()
									.getCardCroppingListener()
									.onCardCroppingFinish(bitmap, detectedCardType);

						}

					}
				} else {

					if (NorrilinAndroidMobileSDKController.getInstance()
							.getNorrilinErrorListener() != null) {
						NorrilinErrorListener errorListener = NorrilinAndroidMobileSDKController
								.getInstance().getNorrilinErrorListener();
						// Every rejected pair reports code 16; only the three pairs below get a
						// specific message, any other pair keeps the generic one.
						int errorCode = 16;
						String message = "Incorrect document type scanned.";

						if (cardType == CardType.PASSPORT && detectedCardType == CardType.DRIVERS_LICENSE){
							message = "Incorrect document type scanned. Passport was expected,but ID was scanned.";

						}else if(cardType == CardType.DRIVERS_LICENSE && detectedCardType == CardType.PASSPORT){
							message = "Incorrect document type scanned. ID was expected, but Passport was scanned.";
							
						}else if(cardType == CardType.MEDICAL_INSURANCE && detectedCardType == CardType.PASSPORT){
							message = "Incorrect document type scanned. Medical Card was expected,but Passport was scanned.";
							
						}

						errorListener.didFailWithError(errorCode, message);
					}
				}
				// Cleared last, after the listener or error callback has run.
				AppContext.getInstance().setCropping(false);
			}
		});
	}

	protected static void callNorrilinOriginalCaptureListenerOnFinish(
			final Activity norrilinActivity, final Bitmap bitmap) {

		norrilinActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				AppContext.getInstance().setCroppingState(TaskState.FINISHED);
				norrilinActivity.finish();

				if (NorrilinAndroidMobileSDKController.getInstance()
						.getCardCroppingListener() != null) {
					NorrilinAndroidMobileSDKController
							.getInstance()
							.getCardCroppingListener()
							.onOriginalCapture(bitmap);
				}

				AppContext.getInstance().setCropping(false);
			}
		});
	}

}
