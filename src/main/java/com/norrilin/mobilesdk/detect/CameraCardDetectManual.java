/*
 * Manual-mode capture screen: onCreate passes Mode.MANUAL to the base setup. Each picture the
 * preview reports is handed to the cropping listener, if one is set, and then to a
 * CroppingTaskManual started in the background.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.task.CroppingTaskManual;

import zallenix.zcard.ZCard;

public class CameraCardDetectManual extends CameraCardDetectActivityBase {

    private static final String TAG = CameraCardDetectManual.class.getName();
    
    /**
     * The framework super.onCreate is reached through the base's onCreate(Bundle, Mode), which the
     * lint check can't see.
     */
    @SuppressLint("MissingSuperCall")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, Mode.MANUAL);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void processDetected(int[] croppedImage, byte[] photo, ZCard m_zcard) {

	}

	@Override
	public void processPictureTaken(byte[] photo, int width, int height, int pictureFormat) {
		if(NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {
			NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCardImageCaptured();
		}
		
		// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool executor
		// is named to run them in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The picture's width and height are passed along with the controller's width, and
			// !isBackSide is passed, so the flag is true for the front side.
			new CroppingTaskManual(this, photo, NorrilinAndroidMobileSDKController.getInstance().getWidth(), width, height, cardType, !isBackSide, pictureFormat)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new CroppingTaskManual(this, photo, NorrilinAndroidMobileSDKController.getInstance().getWidth(), width, height, cardType, !isBackSide, pictureFormat)
			.execute();
		}
	}

}
