/*
 * Runs an identity-document capture SDK through one shared controller object. It handles license
 * or subscription validation, launching the capture cameras, uploading card images, parsing the
 * results, device location for address matching, and reading NFC chips. A getInstance call starts
 * a validation task, and its completion handler fills norrilinLicenseDetails. Those details then
 * gate the camera, facial, NFC and location features, and may open a camera that
 * getInstanceAndShowCameraInterface queued. Capture activities report through
 * internalCardCroppingListener. The app then calls callProcessImageServices, whose completion
 * handler parses the response for the cardType, cardRegion and barcodeString stored in fields, so
 * calls that overlap share that state. Task progress lives in AppContext as TaskState values for
 * validation, activation, cropping and card processing.
 */
package com.norrilin.mobilesdk;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.android.zcardcapture.FaceCaptureView;
import com.norrilin.mobilesdk.detect.Camera2CardDetectManual;
import com.norrilin.mobilesdk.detect.Camera2FacialRecognitionManual;
import com.norrilin.mobilesdk.detect.CameraCardDetectManual;
import com.norrilin.mobilesdk.detect.FinalDescriptor;
import com.norrilin.mobilesdk.detect.InitialDescriptor;
import com.norrilin.mobilesdk.detect.PDF417.CameraPDF417;
import com.norrilin.mobilesdk.task.NdefReaderTask;
import com.norrilin.mobilesdk.util.HttpActivateLicenseRequestTask;
import com.norrilin.mobilesdk.util.HttpDeleteInstanceConnectRequest;
import com.norrilin.mobilesdk.util.HttpProcessImageConnectRequestTask;
import com.norrilin.mobilesdk.util.HttpProcessImageRequestTask;
import com.norrilin.mobilesdk.util.HttpValidateConnectSubscriptionRequestTask;
import com.norrilin.mobilesdk.util.HttpValidateLicenseRequestTask;
import com.norrilin.mobilesdk.util.NetworkListener;
import com.norrilin.mobilesdk.util.Utils;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.settings.RecognizerSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One controller object is shared by every static getInstance variant. The first call creates it,
 * and later calls reuse it and only replace the stored activity. It also acts as the
 * LocationListener passed to requestLocationUpdates, which is why cleanup calls
 * removeUpdates(instance) to stop the updates.
 */
public class NorrilinAndroidMobileSDKController implements LocationListener{
	
	private static final String TAG =NorrilinAndroidMobileSDKController.class.getName();
	
	/**
	 * Created lazily by the getInstance variants and never set back to null. cleanup only clears
	 * activity and listener references, so the license key, credentials and license details
	 * outlive it.
	 */
	private static NorrilinAndroidMobileSDKController instance;
	
	private final String NORRILIN_WEB_SERVER="cardservice.example";
    /**
     * A full base URL. It becomes the default only where a connect flow finds cloudUrl null.
     * Because cloudUrl starts as the card service host, it applies only after cloudUrl was set to
     * null explicitly.
     */
    private final String CONNECT_WEB_SERVER="https://verify.example/VerifyService";
	/**
	 * The activity from the most recent getInstance or setContext call. It is used for
	 * runOnUiThread posting, for constructing validation tasks and for the network check.
	 * activityparent, on the next line, is the activity that camera screens are started from.
	 */
	private Activity context;
	private Activity activityparent;	
	
	/**
	 * These NFC fields are set by setNorrilinTagReadingListener and listenNFC. readNFCTag hands
	 * nfcContextActivty to each NdefReaderTask it starts.
	 */
	private NorrilinTagReadingListener tagListener = null;
	private NfcAdapter nfcAdapter = null;
	private Activity nfcContextActivty = null;
    public final String MIME_TEXT_PLAIN = "text/plain";
	
	/**
	 * Null until a validation response has been parsed. Each validation completion resets it to
	 * null first, so a failed validation leaves every feature gate closed until the next
	 * successful one.
	 */
	private LicenseDetails norrilinLicenseDetails;	
	
	/**
	 * New keys are compared against this value trimmed and ignoring case, so passing the same key
	 * again starts no new validation. It is emptied when connect credentials are accepted.
	 */
	private String licensekey = "";
	
	/**
	 * The three connect credentials are set together only by the connect getInstance variant. All
	 * license-key getInstance paths reset them to empty strings.
	 */
	private String connectUsername = "";
	private String connectPassword = "";
	private String connectSubscription = "";	
	
	//Location
	
	private LocationManager locationManager;
	/**
	 * Holds the last known fix from updateLocation or the latest onLocationChanged value.
	 * updateAddress reverse-geocodes it into address, which every getDevice* accessor reads.
	 */
	private Location location;
	private double latitude;
	private double longitude;
	private Geocoder geocoder;
	private Address address;
	
	//Scanning parameters
	private int cardType;
	/**
	 * Sent to the card camera as the "isBackSide" extra. For driver licenses in region 0 or 1 it
	 * also routes showCameraInterface to the barcode camera.
	 */
	private boolean isBackSide;
	

	// Callbacks
	private WebServiceListener webServiceListener = null;
	private ConnectWebserviceListener connectWebServiceListener = null;
	private CardCroppingListener norrilinCardCroppingListener = null;
	private NorrilinErrorListener norrilinErrorListener = null;
	
	/**
	 * A quoted sentinel of four characters, quotes included. While it keeps this value,
	 * checkResponseErrorCodes also checks the state-detection codes for regions 0 and 1.
	 * onPDF417Finish replaces it with the decoded barcode output.
	 */
	private String barcodeString="\"NA\"";
	
	/**
	 * Captured by pdf417Listener when the barcode camera reports a timeout. The pause, resume and
	 * finish methods act on this activity, so they depend on that callback having happened.
	 */
	private CameraPDF417 cameraPdf417Activity = null;
	
	/**
	 * Set to true only when the connect getInstance variant accepts a new set of credentials. It
	 * is never set back to false in the code shown.
	 */
	private boolean isAssureIDWS = false;

	/**
	 * Forwarded as the "canShowBrackets" extra to both card camera activities.
	 */
	private boolean canShowBrackets;
	
	private boolean isGPSEnabled = false;
	
	/**
	 * Becomes true as soon as enableLocationAuthentication is called, even when that call then
	 * stops to request a permission. Every getDevice* accessor requires it.
	 */
	private boolean locationTrackingEnabled = false;
	
	/**
	 * Set by updateLocation once at least one provider is enabled. It keeps
	 * enableLocationAuthentication from registering location updates a second time.
	 */
	private boolean locationTrackingStarted = false;

	private boolean isNetworkEnabled = false;
	
	private boolean canGetLocation = false;
	
	/**
	 * The minimum distance argument of requestLocationUpdates, which is in metres, so updates need
	 * a move of at least 1000 m.
	 */
	private final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1000;
	
	/**
	 * Minimum time between updates in milliseconds: 1000 * 60 * 5 = 300000 ms, which is five
	 * minutes.
	 */
	private final long MIN_TIME_BW_UPDATES = 1000 * 60 * 5;
	
	private FacialRecognitionListener facialListener = null;
	
	/**
	 * The facial capture timeout in seconds. setFacialRecognitionTimeoutInSeconds ignores values
	 * below 5, so this default of 20 stays until a value of 5 or more is set.
	 */
	private int facialRecognitionTimeoutInSeconds = 20;
	
	/**
	 * Writes and reads through the static instance rather than this. Because the class is used as
	 * a singleton, that is the same object.
	 */
	public void setFacialListener(FacialRecognitionListener facialListener) {
		instance.facialListener = facialListener;
	}
	public FacialRecognitionListener getFacialListener() {
		return instance.facialListener;
	}
	
	/**
	 * Drawables are not sent as intent extras. The show*Camera methods hand them to static Utils
	 * setters just before starting each capture activity.
	 */
	public void setPdf417BarcodeImageDrawable(
			Drawable pdf417BarcodeImageDrawable) {
		mPdf417BarcodeImageDrawable = pdf417BarcodeImageDrawable;
	}
	
	public void setFlashlightImageDrawable(
			Drawable flashlightOnImageDrawable,Drawable flashlightOffImageDrawable) {
		mFlashlightOnImageDrawable = flashlightOnImageDrawable;
		mFlashlightOffImageDrawable = flashlightOffImageDrawable;
	}
		
	/**
	 * Overwrites cloudUrl on every call, null included; an empty or null value later falls back to
	 * the card service host inside callValidateLicenseKeyService. Example: after getInstance(a,
	 * url, "KEY1"), calling getInstance(a, url, " key1 ") trims to "key1", which equals "KEY1"
	 * ignoring case. No validation starts and the stored key stays "KEY1". A different non-blank
	 * key is stored untrimmed, clears the connect credentials and starts validation.
	 */
	public static synchronized NorrilinAndroidMobileSDKController getInstance(
			Activity contextActivity,String cloudUrl,String license) {

		if (instance == null) {
			instance = new NorrilinAndroidMobileSDKController();
		}

		instance.setContext(contextActivity);
		instance.cloudUrl = cloudUrl;
		if(license != null && !license.trim().equalsIgnoreCase("") && !license.trim().equalsIgnoreCase(instance.licensekey)){
			instance.licensekey = license;
			instance.connectPassword = "";
			instance.connectUsername = "";
			instance.connectSubscription = "";
			instance.callValidateLicenseKeyService(license);
		}
		return instance;
	}
	
	/**
	 * Follows the same license rule as the variant above but leaves cloudUrl unchanged, so
	 * validation goes to whatever host is already stored.
	 */
	public static synchronized NorrilinAndroidMobileSDKController getInstance(
			Activity contextActivity,String license) {

		if (instance == null) {
			instance = new NorrilinAndroidMobileSDKController();
		}

		instance.setContext(contextActivity);
		if(license != null && !license.trim().equalsIgnoreCase("") && !license.trim().equalsIgnoreCase(instance.licensekey)){
			instance.licensekey = license;
			instance.connectPassword = "";
			instance.connectUsername = "";
			instance.connectSubscription = "";
			instance.callValidateLicenseKeyService(license);
		}
		return instance;
	}
	
	/**
	 * Every credential must be non-blank and differ from the stored one after trimming, ignoring
	 * case, and url must be non-blank. Only then are they stored, the license key cleared,
	 * isAssureIDWS set and subscription validation started. If only the password changes, the
	 * unchanged username fails the first test and nothing happens.
	 */
	public static synchronized NorrilinAndroidMobileSDKController getInstance(
			Activity contextActivity,String username,String password,String subscription,String url) {

		if (instance == null) {
			instance = new NorrilinAndroidMobileSDKController();
		}

		instance.setContext(contextActivity);
		if(username != null && !username.trim().equalsIgnoreCase("") && !username.trim().equalsIgnoreCase(instance.connectUsername)){
			if(password != null && !password.trim().equalsIgnoreCase("") && !password.trim().equalsIgnoreCase(instance.connectPassword)){
				if(subscription != null && !subscription.trim().equalsIgnoreCase("") && !subscription.trim().equalsIgnoreCase(instance.connectSubscription)){
					if(url != null && !url.trim().equalsIgnoreCase("") ){
						instance.licensekey = "";
						instance.connectPassword = password;
						instance.connectUsername = username;
						instance.connectSubscription = subscription;
						instance.cloudUrl=url;
						instance.isAssureIDWS = true;
						instance.callValidateConnectSubscriptionService(instance.connectUsername,instance.connectPassword,instance.connectSubscription);
					}
				}
			}
		}
		return instance;
	}
	
	public synchronized boolean isAssureIDWS() {
		return instance.isAssureIDWS;
	}
	
	/**
	 * Only rebinds the activity and starts no validation, so license details come from an earlier
	 * call.
	 */
	public static synchronized NorrilinAndroidMobileSDKController getInstance(
			Activity contextActivity) {

		if (instance == null) {
			instance = new NorrilinAndroidMobileSDKController();
		}

		instance.setContext(contextActivity);
		return instance;
	}
	
	/**
	 * Throws until one of the Activity-taking variants has created the instance.
	 */
	public static synchronized NorrilinAndroidMobileSDKController getInstance() {

		if (instance == null) {
			throw new IllegalStateException(
					"You must call 'public static NorrilinMobileSdkController getInstance(Activity contextActivity)' first.");
		}

		return instance;
	}
	
	/**
	 * Stores the scan parameters and sets canShowCamera, so that the next validation completion
	 * opens the camera through showCameraInterface. If the license equals the stored key, no
	 * validation starts here, and the camera waits for a later validation to finish.
	 */
	public static synchronized NorrilinAndroidMobileSDKController getInstanceAndShowCameraInterface(
			Activity contextActivity,String license,Activity activity,int cardType,int region,boolean isBackSide) {

		if (instance == null) {
			instance = new NorrilinAndroidMobileSDKController();
		}

		instance.setContext(contextActivity);
		if(license != null && !license.trim().equalsIgnoreCase("") && !license.trim().equalsIgnoreCase(instance.licensekey)){
			instance.licensekey = license;
			instance.connectPassword = "";
			instance.connectUsername = "";
			instance.connectSubscription = "";
			instance.callValidateLicenseKeyService(license);
		}
		instance.cardRegion=region;
		instance.cardType=cardType;
		instance.activityparent=activity;
		instance.isBackSide = isBackSide;
		instance.canShowCamera = true;
		
		return instance;
	}
	
	//Camera
	private boolean canShowCamera=false;
	
	/**
	 * Static accessor for helpers without a reference to the controller. It returns null when no
	 * instance exists or after cleanup has cleared the activity.
	 */
	public static Context getSdkContext() {
		Context ctx = null;
		if(instance!=null && instance.getContext()!=null){
			ctx = instance.getContext();
		}
		return ctx;
	}

	/**
	 * Removes location updates before nulling locationManager, because once the reference is gone
	 * the listener can no longer be unregistered. The license details, license key, credentials
	 * and configuration fields are kept for the next getInstance call.
	 */
	public static synchronized void cleanup() {
		
		instance.context = null;
		instance.activityparent = null;
		
		if(instance.locationManager != null){
			instance.locationManager.removeUpdates(instance);
			  instance.locationManager = null;
		}
		instance.norrilinErrorListener = null;
		instance.tagListener = null;
		instance.nfcAdapter = null;
		instance.nfcContextActivty = null;
		instance.webServiceListener = null;
		instance.connectWebServiceListener = null;
		instance.norrilinCardCroppingListener = null;
		instance.norrilinErrorListener = null;
		instance.cameraPdf417Activity = null;
		instance.facialListener = null;
		Log.d(TAG, "cleanup");
	}
	
	public void setCloudUrl(String cloudUrl) {
		this.cloudUrl=cloudUrl;
	}

	/**
	 * The show and hide flags below are copied into intent extras at the moment a camera is
	 * launched, so changes made later do not reach a camera that is already open.
	 */
	public void setShowStatusBar(boolean showStatusBar) {
		this.showStatusBar = showStatusBar;
	}

	public void setShowActionBar(boolean showActionBar) {
		this.showActionBar = showActionBar;
	}

	public void setShowWatermark(boolean showWatermark) {
		this.showWatermark = showWatermark;
	}

	/**
	 * This setter and setShowInitialMessageAndStopCapture both set showInitialMessage. They differ
	 * only in stopScanning, which the barcode camera receives as the "stopScanning" extra.
	 */
	public void setShowInitialMessage(boolean showInitialMessage) {
		this.showInitialMessage = showInitialMessage;
		this.stopScanning = false;
	}
	
	public void setShowInitialMessageAndStopCapture(boolean showInitialMessageAndStopCapture) {
		this.showInitialMessage = showInitialMessageAndStopCapture;
		this.stopScanning = true;
	}

	/**
	 * Setting watermark text and margins also turns the watermark on.
	 */
	public void setWatermarkText(String watermarkText, int left, int top, int right, int bottom) {
		this.watermark = watermarkText;
		this.watermarkMarginLeft = left;
		this.watermarkMarginTop = top;
		this.watermarkMarginRight = right;
		this.watermarkMarginBottom = bottom;
		this.showWatermark = true;
	}

	/**
	 * When paint is null, builds a default paint: anti-aliased, dithered, white, bold, text size
	 * 50 and centered. setSubInstructionText builds the same style at size 30.
	 */
	public void setInstructionText(String instructionStr, int left, int top, Paint paint) {
		this.instructionText = instructionStr;
		this.instructionMarginLeft = left;
		this.instructionMarginTop = top;
		if (paint == null) {
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
			Typeface bold = Typeface.create(textPaint.getTypeface(), Typeface.BOLD);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(50);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTypeface(bold);
			this.instructionPaint = textPaint;
		} else
			this.instructionPaint = paint;
	}

	public void setSubInstructionText(String subInstructionStr, int left, int top, Paint paint) {
		this.subInstructionText = subInstructionStr;
		this.subInstructionMarginLeft = left;
		this.subInstructionMarginTop = top;
		if (paint == null) {
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
			Typeface bold = Typeface.create(textPaint.getTypeface(), Typeface.BOLD);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(30);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTypeface(bold);
			this.subInstructionPaint = textPaint;
		} else
			this.subInstructionPaint = paint;
	}

	/**
	 * This overload only toggles the flag. The margin overload below always turns the flashlight
	 * on.
	 */
	public void setFlashlight(boolean showFlashlight) {
		this.showFlashlight = showFlashlight;
	}
	
	public void setFlashlight(int left, int top, int right, int bottom) {
		this.flashlightMarginLeft = left;
		this.flashlightMarginTop = top;
		this.flashlightMarginRight = right;
		this.flashlightMarginBottom = bottom;
		this.showFlashlight = true;
		
	}

	public void setCropBarcode(boolean canCropBarcode) {
		this.canCropBarcode=canCropBarcode;
	}
	
	public void setCaptureOriginalCapture(boolean canCaptureOriginalImage){
		this.canCaptureOriginalImage=canCaptureOriginalImage;
	}
	
	/**
	 * Exposes the original-capture flag for readers outside the controller. Unlike the other
	 * camera flags, it is not put into the intent extras built in this file.
	 */
	public boolean canCaptureOriginalImage(){
		return this.canCaptureOriginalImage; 
	}
	
	public void setCropBarcodeOnCancel(boolean canCropBarcodeOnCancel) {
		this.canCropBarcodeOnCancel=canCropBarcodeOnCancel;
	}

	/**
	 * Uses the same dedupe rule as getInstance, comparing against the singleton's stored key.
	 * Unlike getInstance, it does not clear the connect credentials.
	 */
	public void setLicensekey(String licensekey) {
		if(licensekey != null && !licensekey.trim().equalsIgnoreCase("") && !licensekey.trim().equalsIgnoreCase(instance.licensekey)){	
			this.licensekey = licensekey;
			callValidateLicenseKeyService(this.licensekey);
		}
	}

	public void setWebServiceListener(WebServiceListener listener) {
		this.webServiceListener = listener;
	}
	
	public void setConnectWebServiceListener(ConnectWebserviceListener listener){
		this.connectWebServiceListener=listener;
	}
	
	public void setCanShowBracketsOnTablet(boolean canShowBrackets) {
		this.canShowBrackets = canShowBrackets;
	}

	public void setWidth(int width) {
		this.width = width;
	}
	/**
	 * Returns the internal forwarding listener, not the one passed to setCardCroppingListener.
	 * Capture activities call this wrapper, and it forwards each event to the app listener only
	 * when one is set.
	 */
	public CardCroppingListener getCardCroppingListener(){
		return this.internalCardCroppingListener;
	}
	
	public NorrilinErrorListener getNorrilinErrorListener(){
		return this.norrilinErrorListener;
	}
	
	public void setCardCroppingListener(
			CardCroppingListener norrilinCardCroppingListener) {
		this.norrilinCardCroppingListener = norrilinCardCroppingListener;
	}

	public void setNorrilinErrorListener(NorrilinErrorListener norrilinErrorListener) {
		this.norrilinErrorListener = norrilinErrorListener;
	}
	
	/**
	 * The barcode camera reports timeouts here. The callback also records the camera activity so
	 * the pause, resume and finish methods can reach it.
	 */
	public PDF417Listener getPDF417Listener(){		
		return this.pdf417Listener;
	}
	
	/**
	 * Returns the barcode camera activity recorded by the last timeout callback, or null before
	 * any timeout and after finishScanningBarcodeCamera.
	 */
	public Context getBarcodeCameraContext(){		
		return this.cameraPdf417Activity;
	}
	
	public void pauseScanningBarcodeCamera(){
		cameraPdf417Activity.pauseScanning();
	}
	
	public void resumeScanningBarcodeCamera(){
		cameraPdf417Activity.resumeScanning();
	}
	
	/**
	 * Finishes the recorded barcode camera and drops the reference, so a later pause or resume
	 * needs a new timeout callback first.
	 */
	public void finishScanningBarcodeCamera(){
		cameraPdf417Activity.finish();
		cameraPdf417Activity = null;
	}	
	
	/**
	 * Task states are kept in the AppContext singleton rather than in this controller, and the
	 * call and completion methods here update them.
	 */
	public TaskState getValidationState() {
		return AppContext.getInstance().getValidationState();
	}
	
	public TaskState getActivationState() {
		return AppContext.getInstance().getActivationState();
	}
	
	public TaskState getCroppingState() {
		return AppContext.getInstance().getCroppingState();
	}
	
	public TaskState getCardProcessingState() {
		return AppContext.getInstance().getCardProcessingState();
	}
	
	/**
	 * Resets all four task states to NEVER_STARTED. The methods here only log an alert when a
	 * state is already RUNNING, so this does not block or cancel work in flight.
	 */
	public synchronized void reinitTaskStates(){
		AppContext.getInstance().setValidationState(TaskState.NEVER_STARTED);
		AppContext.getInstance().setActivationState(TaskState.NEVER_STARTED);
		AppContext.getInstance().setCroppingState(TaskState.NEVER_STARTED);
		AppContext.getInstance().setCardProcessingState(TaskState.NEVER_STARTED);
	}
	
	//Setter cropping callbacks - initialMessage and finalMessage descriptors.
	public void setInitialMessageDescriptor(Integer idLayout){
		// Each call replaces the descriptor with a new object that holds only the layout id.
		// setFinalMessageDescriptor(Integer) does the same for the final descriptor.
		this.initialDescriptor = new InitialDescriptor();
		this.initialDescriptor.setIdLayout(idLayout);
	}
	
	public void setInitialMessageDescriptor(String initialMessage, int backgroundColorRed, int backgroundColorGreen, int backgroundColorBlue, int backgroundColorAlpha){
		// Writes into a map that persists across calls, so repeated calls overwrite the same five
		// keys. getInitialMessage returns this live map, not a copy.
		this.initialMessage.put("initialMessage", initialMessage);
		this.initialMessage.put("backgroundColorRed", backgroundColorRed);
		this.initialMessage.put("backgroundColorGreen", backgroundColorGreen);
		this.initialMessage.put("backgroundColorBlue", backgroundColorBlue);
		this.initialMessage.put("backgroundColorAlpha", backgroundColorAlpha);
	}
	
	public void setFinalMessageDescriptor(Integer idLayout){
		this.finalDescriptor = new FinalDescriptor();
		this.finalDescriptor.setIdLayout(idLayout);
	}
	
	public void setFinalMessageDescriptor(String finalMessage, int backgroundColorRed, int backgroundColorGreen, int backgroundColorBlue, int backgroundColorAlpha){
		// Uses the same five-key layout as the initial message, with the text under
		// "finalMessage". This map is separate from the one built by setInitialMessageDescriptor.
		this.finalMessage.put("finalMessage", finalMessage);
		this.finalMessage.put("backgroundColorRed", backgroundColorRed);
		this.finalMessage.put("backgroundColorGreen", backgroundColorGreen);
		this.finalMessage.put("backgroundColorBlue", backgroundColorBlue);
		this.finalMessage.put("backgroundColorAlpha", backgroundColorAlpha);
	}
	
	//Getter cropping callbacks - initialMessage and finalMessage descriptors.
		public InitialDescriptor getInitialDescriptor(){
			return this.initialDescriptor;
		}
		
		/**
		 * Returns the live raw map, so any change a caller makes is seen by later readers.
		 */
		public Map getInitialMessage(){
			return this.initialMessage;
		}
		
		public FinalDescriptor getFinalDescriptor(){
			return this.finalDescriptor;
		}
		
		public Map getFinalMessage(){
			return this.finalMessage;
		}
	
	/**
	 * Builds a CSSNService endpoint URL from the card type, the images provided and the request
	 * options, then runs an upload task on the activity's UI thread. The response arrives in
	 * processImageRequestCompleted, which reports through webServiceListener or
	 * norrilinErrorListener.
	 */
	public synchronized void callProcessImageServices(final Bitmap frontImage,
			final Bitmap backImage,final String pdf417, final Activity implementedActivity,
			final ProcessImageRequestOptions options) {		
		
		// A facial request missing either image is answered at once without any network call. The
		// result has facialMatch false, a null confidence rating and the liveness flag from
		// AppContext.
		if(options.norrilinCardType == CardType.FACIAL_RECOGNITION && (frontImage == null || backImage == null)){
			FacialData facialData = new FacialData();
        	facialData.facialMatch = false;
        	facialData.faceLivelinessDetection = AppContext.getInstance().isLiveFaceDetected();
        	facialData.facialMatchConfidenceRating = null;
        	webServiceListener.processImageServiceCompleted(facialData);
		}else{
			// A processing state already RUNNING only produces a log entry. The call continues and
			// sets RUNNING again.
			if (TaskState.RUNNING.equals(AppContext.getInstance()
					.getCardProcessingState())) {
				Utils.appendLog("Alert",
						"You already have a processing call in progress.");
			}
			
			AppContext.getInstance().setCardProcessingState(TaskState.RUNNING);
			
			// cardType is stored in a field because processImageRequestCompleted reads cardType
			// and cardRegion from the fields. If a second call arrives before the first response,
			// it changes how that first response is parsed.
			cardType = options.norrilinCardType;
			
			// Falls back only when cloudUrl is null; an empty string is kept as is.
			if(cloudUrl == null){
				cloudUrl = NORRILIN_WEB_SERVER;
			}
			
			CodeMessageValue error = new CodeMessageValue("",HttpURLConnection.HTTP_OK);
			
			if(frontImage == null){
				error.code = 2;
				error.message = "Failed to process card because a front image was not provided.";
				if (this.norrilinErrorListener != null) {
					this.norrilinErrorListener
							.didFailWithError(error.code, error.message);
				}
			}
			
			boolean frontOnlyDL = false;
			String webUrl="";
			// Example for driver licenses: front image only gives ProcessDriversLicense. Front and
			// back with pdf417 null or at most 2 characters give ProcessDLDuplex. Any other
			// combination, such as a longer pdf417 string, gives ProcessDLDuplexBS. The order of
			// the path segments differs between endpoints, so changes must keep each order as it
			// is.
			switch(cardType){
			case CardType.DRIVERS_LICENSE:
				cardRegion=options.iRegion;
				// frontOnlyDL tells the request task that no back image accompanies the front.
				// This is the only branch that appends imageSettings.
				if (frontImage != null && backImage == null && pdf417 ==null) {
					webUrl="https://"+cloudUrl+"/CSSNService/CardProcessor/ProcessDriversLicense/"
							+options.iRegion+"/"+options.autoDetectState+"/"+options.stateID+"/"+options.faceDetec+"/"+options.signDetec+"/"+options.reformatImage+"/"+
							options.reformatImageColor+"/"+options.DPI+"/"+options.cropImage+"/"+options.getImageSource()+"/true/"+options.logTransaction+"/"+options.imageSettings;
					frontOnlyDL=true;
				} else if (frontImage != null && backImage != null && (pdf417 == null || pdf417.length()<=2)) {
					webUrl="https://"+cloudUrl+"/CSSNService/CardProcessor/ProcessDLDuplex/"
							+options.iRegion+"/"+options.autoDetectState+"/"+options.stateID+"/"+options.faceDetec+"/"+options.signDetec+"/"+options.reformatImage+"/"+
							options.reformatImageColor+"/"+options.DPI+"/"+options.getImageSource()+"/"+options.cropImage+"/true/"+options.logTransaction;
				} else {
					//get output back side only
					webUrl="https://"+cloudUrl+"/CSSNService/CardProcessor/ProcessDLDuplexBS/"
							+options.iRegion+"/"+options.autoDetectState+"/"+options.stateID+"/"+options.faceDetec+"/"+options.signDetec+"/"+options.reformatImage+"/"+
							options.reformatImageColor+"/"+options.DPI+"/"+options.getImageSource()+"/"+options.logTransaction;
				}
				break;
			// Medical insurance cards use only the reformat, DPI, crop and logging options. Region
			// and detection flags are not sent.
			case CardType.MEDICAL_INSURANCE:
				webUrl="https://"+cloudUrl+"/CSSNService/CardProcessor/ProcessMedInsuranceCard/"
						+options.reformatImage+"/"+options.reformatImageColor+"/"+options.DPI+"/"+options.cropImage+"/"+options.logTransaction;
				break;
			case CardType.PASSPORT:
				webUrl="https://"+cloudUrl+"/CSSNService/CardProcessor/ProcessPassport/"
						+options.faceDetec+"/"+options.signDetec+"/"+options.reformatImage+"/"+options.reformatImageColor+"/"+options.DPI+"/"+options.cropImage+"/"+options.getImageSource()+"/true/"+options.logTransaction;
				break;
			// Facial matching sends only the logTransaction flag in the path; the images go in the
			// request body built by the task.
			case CardType.FACIAL_RECOGNITION:
				webUrl="https://"+cloudUrl+"/CSSNService/CardProcessor/FacialMatch/"
						+options.logTransaction;
				break;
			// Any other card type throws here, after the processing state was already set to
			// RUNNING.
			default: throw new IllegalArgumentException("The options.NorrilinCardType can not be processed. This method is wrong implemented or you passed wrong values.");
			}
			
			// toASCIIString percent-encodes any non-ASCII characters in the path before the task
			// receives it.
			URI uri = null;
			try {
				uri = new URI(webUrl);
			} catch (URISyntaxException e) {
				Utils.appendLog(TAG,"Error while parsing url in for the webservice");
			}
			final String uriRequest=uri.toASCIIString();
			
			final boolean frontOnlyDriverLicense = frontOnlyDL;
			
			// The task is created and executed on the given activity's UI thread, and its callback
			// passes the result to processImageRequestCompleted.
			implementedActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					// cardType, cardRegion and licensekey are read from the fields when the
					// runnable runs, not when it is posted, so a change made in between is what
					// gets sent.
					HttpProcessImageRequestTask request = new HttpProcessImageRequestTask(implementedActivity.getApplicationContext(),frontImage,
							backImage,frontOnlyDriverLicense,cardType,cardRegion,licensekey,pdf417);						
					
					request.setListener(new NetworkListener(){

						@Override
						public void networkRequestCompleted(String result,
								int code) {
							processImageRequestCompleted(result,code);
						}
						
					});
					
					request.execute(new String[]{uriRequest});
					
				}
				
			});
					
		}
	}
	
	/**
	 * The connect counterpart of callProcessImageServices. It authenticates with the stored
	 * connect username, password and subscription instead of a license key. It runs the task
	 * immediately on the calling thread, and processImageConnectRequestCompleted receives the
	 * result.
	 */
	public synchronized void callProcessImageConnectServices(final Bitmap frontImage,
			final Bitmap backImage,final String pdf417, final Activity implementedActivity,
			final ProcessImageRequestOptions options) {		
		
		if (TaskState.RUNNING.equals(AppContext.getInstance()
				.getCardProcessingState())) {
			Utils.appendLog("Alert",
					"You already have a processing call in progress.");
		}
		
		AppContext.getInstance().setCardProcessingState(TaskState.RUNNING);
		
		cardType = options.norrilinCardType;
		
		if(cloudUrl == null){
			cloudUrl = CONNECT_WEB_SERVER;
		}
		
		CodeMessageValue error = new CodeMessageValue("",HttpURLConnection.HTTP_OK);
		
		if(frontImage == null){
			error.code = 2;
			error.message = "Failed to process card because a front image was not provided.";
			if (this.norrilinErrorListener != null) {
				this.norrilinErrorListener
						.didFailWithError(error.code, error.message);
			}
		}
		
		// A driver license needs either a back image or a PDF417 string for the connect service.
		// Otherwise it reports code 2.
		if(backImage == null && pdf417 == null && cardType==CardType.DRIVERS_LICENSE){
			error.code = 2;
			error.message = "Failed to process card because a back image or PDF417 string was not provided.";
			if (this.norrilinErrorListener != null) {
				this.norrilinErrorListener
						.didFailWithError(error.code, error.message);
			}
		}
				
		// cloudUrl is handed to the task through setCloudUrl, not appended here, so its value must
		// be the full connect base URL.
		HttpProcessImageConnectRequestTask request = new HttpProcessImageConnectRequestTask(implementedActivity.getApplicationContext(),frontImage,
				backImage,pdf417,cardType,instance.connectUsername,instance.connectPassword,instance.connectSubscription);						
		
		request.setCloudUrl(cloudUrl);
		
		request.setListener(new NetworkListener(){

			@Override
			public void networkRequestCompleted(String result,
					int code) {
				processImageConnectRequestCompleted(result,code);
			}
			
		});
		
		request.excecute();
					
	}
	
	
	/**
	 * Asks the connect service to delete an instance by id, using the stored username and
	 * password. The subscription is not sent.
	 */
	public synchronized void deleteInstanceConnectServices(
			final Activity implementedActivity, final String instanceID) {

		if (TaskState.RUNNING.equals(AppContext.getInstance().getCardProcessingState())) {
			Utils.appendLog("Alert","You already have a processing call in progress.");
		}

		AppContext.getInstance().setCardProcessingState(TaskState.RUNNING);

		if (cloudUrl == null) {
			cloudUrl = CONNECT_WEB_SERVER;
		}

		CodeMessageValue error = new CodeMessageValue("",HttpURLConnection.HTTP_OK);

		HttpDeleteInstanceConnectRequest request = new HttpDeleteInstanceConnectRequest(implementedActivity.getApplicationContext(), 
				instance.connectUsername, instance.connectPassword, instanceID);

		request.setCloudUrl(cloudUrl);

		request.setListener(new NetworkListener() {

			@Override
			public void networkRequestCompleted(String result, int code) {
				// Only HTTP 200 counts as success and echoes instanceID back. Any other code
				// reaches deleteImageConnectServiceFailed with the raw response body.
				if(HttpURLConnection.HTTP_OK == code){
					connectWebServiceListener.deleteImageConnectServiceCompleted(instanceID);
				}else{
					connectWebServiceListener.deleteImageConnectServiceFailed(code, result);
				}
			}

		});

		// From Honeycomb on, AsyncTask runs tasks serially by default. Using THREAD_POOL_EXECUTOR
		// keeps this request from queuing behind other tasks, such as a validation in progress.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			 request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { });
		} else {
			 request.execute(new String[] { });
		}

	}
	
	/**
	 * Activates licenseKey through the activation task. Unlike validation, it changes neither the
	 * stored key nor the license details. activateLicenseKeyRequestCompleted reports the outcome.
	 */
	public synchronized void callActivateLicenseKeyService(final String licenseKey){
		// make sure we don't already have an activation task running
		if (TaskState.RUNNING.equals(AppContext.getInstance().getActivationState())) {
			Utils.appendLog("Alert","You already have a activation call in progress.");
		}

		// set the running flag to be true
		
		if (TextUtils.isEmpty(cloudUrl)) {
			// Uses TextUtils.isEmpty, so an empty cloudUrl is replaced as well as a null one.
			cloudUrl = NORRILIN_WEB_SERVER;
		}
		
		AppContext.getInstance().setActivationState(TaskState.RUNNING);

		// The task is created on the UI thread of the stored activity, and the host is read from
		// cloudUrl when the runnable runs.
		context.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				HttpActivateLicenseRequestTask request = new HttpActivateLicenseRequestTask(getContext().getApplicationContext());
				request.setCloudAddress(cloudUrl);
				request.setLicenseKey(licenseKey);			
				request.setListener(new NetworkListener(){
					@Override
					public void networkRequestCompleted(String result, int code) {
						activateLicenseKeyRequestCompleted(result, code);
					}
				});
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					 request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { });
				} else {
					 request.execute(new String[] { });
				}				
			}
	    });
	}

	/*
    *  Validates the license key with the web service.
    */
	public synchronized void callValidateLicenseKeyService(String licensekey)
	{			
		// make sure we don't already have a validation task running
		if (TaskState.RUNNING.equals(AppContext.getInstance().getValidationState())) {
			// Validations are not serialized: a second call logs this alert and starts another
			// request. The validation state ends FINISHED when the first one completes.
			Utils.appendLog("Alert","You already have a validation call in progress.");
		}

		// set the running flag to be true
		AppContext.getInstance().setValidationState(TaskState.RUNNING);
		// Stores the key before the request, so later image requests send this key whatever the
		// validation outcome.
		this.licensekey = licensekey;
		if (TextUtils.isEmpty(cloudUrl)) {
			cloudUrl = NORRILIN_WEB_SERVER;
		}
		
		// kick off the request
		HttpValidateLicenseRequestTask httpValidateLicenseRequestTask = new HttpValidateLicenseRequestTask(context);
		httpValidateLicenseRequestTask.setCloudAddress(cloudUrl);
		httpValidateLicenseRequestTask.setLicenseKey(this.licensekey);			
		httpValidateLicenseRequestTask.setListener(new NetworkListener(){

			@Override
			public void networkRequestCompleted(String result, int code) {
				validateLicenseKeyCompleted(result, code);				
			}
			
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			httpValidateLicenseRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { });
		} else {
			httpValidateLicenseRequestTask.execute(new String[] { });
		}
	}

    /*
    *  Validates the connect username, password and subscription with the web service.
    */
	private synchronized void callValidateConnectSubscriptionService(String username,String password,String subscription)
	{			
		// make sure we don't already have a validation task running
		if (TaskState.RUNNING.equals(AppContext.getInstance().getValidationState())) {
			Utils.appendLog("Alert","You already have a validation call in progress.");
		}

		// set the running flag to be true
		AppContext.getInstance().setValidationState(TaskState.RUNNING);
		// Only a null cloudUrl is replaced here, unlike the isEmpty check used for license
		// validation.
		if (cloudUrl == null) {
			cloudUrl = CONNECT_WEB_SERVER;
		}
		
		// kick off the request
		HttpValidateConnectSubscriptionRequestTask httpValidateConnectSubscriptionRequestTask = new HttpValidateConnectSubscriptionRequestTask(context);
		httpValidateConnectSubscriptionRequestTask.setCloudAddress(cloudUrl);
		httpValidateConnectSubscriptionRequestTask.setUsername(username);
		httpValidateConnectSubscriptionRequestTask.setPassword(password);
		httpValidateConnectSubscriptionRequestTask.setSubcription(subscription);
		
		httpValidateConnectSubscriptionRequestTask.setListener(new NetworkListener(){

			@Override
			public void networkRequestCompleted(String result, int code) {
				validateConnectSubscriptionCompleted(result, code);				
			}
			
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			httpValidateConnectSubscriptionRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { });
		} else {
			httpValidateConnectSubscriptionRequestTask.execute(new String[] { });
		}
	}
	
	/*
	 *  Opens the PDF417 barcode camera for the back side of region 0/1 driver licenses,
	 *  otherwise the manual card camera.
	 */
	@Deprecated 
	public synchronized void showCameraInterface(Activity context,
			int inputCardType, int inputRegion,boolean inputIsBackSide) {
		
		// Stores the scan parameters in fields because the helpers below and
		// checkResponseErrorCodes read cardRegion and cardType later.
		cardRegion=inputRegion;
		cardType=inputCardType;
		activityparent = context;
		isBackSide=inputIsBackSide;
		
		// Example: a driver license in region 1 with back side true opens the barcode camera,
		// while region 2 back side opens the manual camera. Medical and passport always open the
		// manual camera with back side false. Any other card type opens nothing.
		switch(inputCardType) {
		case CardType.DRIVERS_LICENSE: 
			if ((inputRegion == 0 || inputRegion == 1) && isBackSide) {
				showCameraInterfacePDF417(activityparent, inputCardType, inputRegion);
			} else {
				showManualCameraInterface(activityparent, inputCardType, inputRegion,inputIsBackSide);
			}
			break;
		case CardType.MEDICAL_INSURANCE: 
			showManualCameraInterface(activityparent, inputCardType, inputRegion,false);
			break;
		case CardType.PASSPORT: 
			showManualCameraInterface(activityparent, inputCardType, inputRegion,false);
			break;
		}
	}
	
	/**
	 * Checks the camera permission, network and license gates, then starts the camera2 or the
	 * legacy card capture activity with identical extras. Captured images come back through
	 * internalCardCroppingListener.
	 */
	public synchronized void showManualCameraInterface(Activity context,
			int inputCardType, int inputRegion, boolean inputIsBackSide) {	
		
		cardRegion=inputRegion;
		cardType=inputCardType;
		activityparent = context;
		isBackSide=inputIsBackSide;
				
		// Without the camera permission, it requests it with request code 100 and returns. Nothing
		// launches, so the caller must invoke this again after the grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    int permissionCheck = ContextCompat.checkSelfPermission(context,Manifest.permission.CAMERA);     

		    if (permissionCheck != PackageManager.PERMISSION_GRANTED || permissionCheck == PackageManager.PERMISSION_DENIED) {
		        context.requestPermissions(new String[] {Manifest.permission.CAMERA}, 100);
		        
		        return;
		    }
		}
		// The network check only reports error code 0 when offline and does not stop the launch.
		validateUserConnection();
		// All capture launches pass through validateUserAction, which needs authorized, activated
		// and enabled license details and reports code 9 or 10 otherwise.
		if (validateUserAction()) {
			if (TaskState.RUNNING.equals(AppContext.getInstance()
					.getCroppingState())) {
				Utils.appendLog("Alert",
						"You already have a cropping in progress.");
			}

			AppContext.getInstance().setCroppingState(TaskState.RUNNING);
			
			// supportCamera2 requires Lollipop or later and a back camera with FULL hardware level
			// or per-frame sync control. Otherwise the legacy camera activity is used.
			if(supportCamera2(context)){
				Utils.appendLog(TAG, "camera2 selected");
				Intent mIntent = new Intent(context, Camera2CardDetectManual.class);
				mIntent.putExtra("cardType", inputCardType);
				mIntent.putExtra("isBackSide", isBackSide);
				mIntent.putExtra("width", this.width);
				mIntent.putExtra("height", this.height);				
				mIntent.putExtra("showWatermark", this.showWatermark);
				mIntent.putExtra("FLASHLIGHT", this.showFlashlight);
				mIntent.putExtra("showStatusBar", this.showStatusBar);
				mIntent.putExtra("showActionBar", this.showActionBar);
				mIntent.putExtra("canShowBrackets", this.canShowBrackets);
				mIntent.putExtra("tablet", FaceCaptureView.isTabletDevice(context));
				// Drawables are handed over through static Utils setters rather than intent
				// extras, right before startActivity, so the capture activity reads the latest
				// ones.
				Utils.setDrawableFlashlightOn(mFlashlightOnImageDrawable);
				Utils.setDrawableFlashlightOff(mFlashlightOffImageDrawable);
				context.startActivity(mIntent);
			}else{
				Utils.appendLog(TAG, "camera1 selected");
				Intent mIntent = new Intent(context, CameraCardDetectManual.class);
				mIntent.putExtra("cardType", inputCardType);
				mIntent.putExtra("isBackSide", isBackSide);
				mIntent.putExtra("width", this.width);
				mIntent.putExtra("height", this.height);
				mIntent.putExtra("showWatermark", this.showWatermark);
				mIntent.putExtra("FLASHLIGHT", this.showFlashlight);
				mIntent.putExtra("showStatusBar", this.showStatusBar);
				mIntent.putExtra("showActionBar", this.showActionBar);
				mIntent.putExtra("canShowBrackets", this.canShowBrackets);
				mIntent.putExtra("tablet", FaceCaptureView.isTabletDevice(context));
				Utils.setDrawableFlashlightOn(mFlashlightOnImageDrawable);
				Utils.setDrawableFlashlightOff(mFlashlightOffImageDrawable);
				context.startActivity(mIntent);
			}
		}
	}
	
	/**
	 * Values below 5 are ignored. For example, 3 leaves the previous value and 30 replaces it.
	 */
	public synchronized void setFacialRecognitionTimeoutInSeconds(int seconds){
		if(seconds >= 5){
			facialRecognitionTimeoutInSeconds = seconds;
		}
	}
	
	public synchronized int getFacialRecognitionTimeoutInSeconds(){
		return facialRecognitionTimeoutInSeconds;
	}
	
	/**
	 * Returns true only when the facial capture activity was started. That needs the license gates
	 * and FacialAllowed, and validateUserAction has already ensured the details are non-null.
	 */
	public synchronized boolean showManualFacialCameraInterface(Activity context) {	
		
		activityparent = context;
				
		validateUserConnection();
		if (validateUserAction()) {
			if (TaskState.RUNNING.equals(AppContext.getInstance()
					.getCroppingState())) {
				Utils.appendLog("Alert",
						"You already have a cropping in progress.");
			}

			AppContext.getInstance().setCroppingState(TaskState.RUNNING);
			if(norrilinLicenseDetails.isFacialAllowed()){
				Intent mIntent = new Intent(context, Camera2FacialRecognitionManual.class);
				mIntent.putExtra("width", this.width);
				mIntent.putExtra("height", this.height);
				mIntent.putExtra("FLASHLIGHT", this.showFlashlight);
				mIntent.putExtra("showStatusBar", this.showStatusBar);
				mIntent.putExtra("showActionBar", this.showActionBar);

				Utils.setDrawableFlashlightOn(mFlashlightOnImageDrawable);
				Utils.setDrawableFlashlightOff(mFlashlightOffImageDrawable);

				context.startActivity(mIntent);
				return true;
			}
				
		}
		return false;
	}
	
	/**
	 * Opens the barcode scanning camera with the configured flags. The camera reports timeouts
	 * through pdf417Listener, and decoded output arrives through onPDF417Finish.
	 */
	public synchronized void showCameraInterfacePDF417(Activity context, int inputCardType, int inputRegion) {
		cardRegion=inputRegion;
		cardType=inputCardType;
		activityparent = context;
		
		validateUserConnection();
		if (validateUserAction()) {
			if (TaskState.RUNNING.equals(AppContext.getInstance()
					.getCroppingState())) {
				Utils.appendLog("Alert",
						"You already have a cropping in progress.");
			}			
			
			// The intent is built with the stored activity but started from the activity passed
			// in.
			Intent mIntent = new Intent(this.context, CameraPDF417.class);
			
			Utils.setDrawableFlashlightOn(mFlashlightOnImageDrawable);
			Utils.setDrawableFlashlightOff(mFlashlightOffImageDrawable);
			Utils.setDrawablePDF417(mPdf417BarcodeImageDrawable);
			
			mIntent.putExtra("FLASHLIGHT", this.showFlashlight);
			mIntent.putExtra("SHOWINITIALMESSAGE", this.showInitialMessage);
			mIntent.putExtra("WATERMARK", this.showWatermark);
			mIntent.putExtra("canCropBarcode", this.canCropBarcode);
			mIntent.putExtra("canCropBarcodeOnCancel", this.canCropBarcodeOnCancel);
			mIntent.putExtra("showStatusBar", this.showStatusBar);
			mIntent.putExtra("showActionBar", this.showActionBar);
			
			mIntent.putExtra("stopScanning", this.stopScanning);
	        
			// The license key and licensee for the barcode recognizer are passed to the camera as
			// intent extras.
			final String norrilinLicenseKey = "YOUR_MICROBLINK_LICENSE_KEY";
			final String norrilinLicensee = "YOUR_MICROBLINK_LICENSEE";
			
			mIntent.putExtra("EXTRAS_LICENSE_KEY", norrilinLicenseKey);
			mIntent.putExtra("EXTRAS_LICENSEE", norrilinLicensee);

			// Pdf417 settings
			Pdf417RecognizerSettings settings = new Pdf417RecognizerSettings();
			settings.setNullQuietZoneAllowed(true);
			// The recognizer settings go to the camera as a one-element array under the
			// "EXTRAS_RECOGNIZER_SETTINGS_ARRAY" key.
			RecognizerSettings[] commonSettings = new RecognizerSettings[] {
			        settings
			};
			
			// add recognition settings array as an extra to intent
			mIntent.putExtra("EXTRAS_RECOGNIZER_SETTINGS_ARRAY", commonSettings);
			
			context.startActivity(mIntent);
		}
	}
	
	/**
	 * Like every getDevice* accessor, this returns null unless location tracking is enabled, the
	 * license allows AssureID and an address has been geocoded.
	 */
	public String getDeviceCountryName(){
		String countryName = null;
		
		if(locationTrackingEnabled && norrilinLicenseDetails.isAssureIDAllowed() && address != null){
			countryName = address.getCountryName();
		}
		
		return countryName;		
	}
	
	public String getDeviceCountryCode(){
		String countryCode = null;
		
		if(locationTrackingEnabled && norrilinLicenseDetails.isAssureIDAllowed() && address != null){
			countryCode = address.getCountryCode();
		}
		
		return countryCode;
	}
	
	/**
	 * Starts with the admin area. For US addresses it is replaced by the last two-letter uppercase
	 * token found between spaces in the joined address lines, so it returns a state abbreviation
	 * comparable with card data.
	 */
	public String getDeviceState(){
		String state = null;
		if(locationTrackingEnabled && norrilinLicenseDetails.isAssureIDAllowed() && address != null){
			state = address.getAdminArea();
			
			if(this.getDeviceCountryCode()!=null && this.getDeviceCountryCode().equalsIgnoreCase("US")){
				String fullAddress = "";
				int maxLines = address.getMaxAddressLineIndex();
				
				// The loop bound is inclusive, because getMaxAddressLineIndex returns the last
				// valid index, or -1 when there are no lines. Each line is prefixed with a space
				// so that a token at the start of a line can match.
				for (int i = 0; i <= maxLines; i++) {
					if(address.getAddressLine(i) != null)
						fullAddress = fullAddress + " " + address.getAddressLine(i);
				}
				
				state = null;
				
				// Requiring a space on both sides skips tokens followed by punctuation. For
				// example, in "... XX 12345, USA" only " XX " matches, while " ST," does not.
				Pattern statePattern = Pattern.compile(" [A-Z]{2} ");
				
				// search only the part before "USA", or the whole address if it has none
				int usaIndex = fullAddress.toUpperCase().indexOf("USA");
				// Only the text before the first "USA" is searched, so characters after the
				// country cannot be taken for a state. If nothing matches, state stays null.
				String addressBeforeUsa = usaIndex >= 0 ? fullAddress.toUpperCase().substring(0, usaIndex) : fullAddress.toUpperCase();
				
				Matcher m = statePattern.matcher(addressBeforeUsa);
				// Each match overwrites the previous one, so the match closest to "USA" wins.
				while (m.find()) {
					state = m.group().trim();
				}
			}
		}	
		
		return state;
	}
	
	public String getDeviceArea(){
		String area = null;		
		if(locationTrackingEnabled && norrilinLicenseDetails.isAssureIDAllowed() && address != null){
			area = address.getSubLocality();
		}
		
		return area;
	}
	
	public String getDeviceCity(){
		String city = null;		
		if(locationTrackingEnabled && norrilinLicenseDetails.isAssureIDAllowed() && address != null){
			city = address.getLocality();
		}
		
		return city;
	}
	
	public String getDeviceZipCode(){
		String zipCode = null;		
		if(locationTrackingEnabled && norrilinLicenseDetails.isAssureIDAllowed() && address != null){
			zipCode = address.getPostalCode();
		}
		return zipCode;
	}
	
	/**
	 * The index check excludes addresses with no lines, whose maximum index is -1. Only the first
	 * address line is returned.
	 */
	public String getDeviceAddress(){
		String deviceAddress = null;		
		if(locationTrackingEnabled && norrilinLicenseDetails.isAssureIDAllowed() && address != null && address.getMaxAddressLineIndex() >= 0){
			deviceAddress = address.getAddressLine(0);
		}
		return deviceAddress;
	}
	
	/**
	 * Starts location updates and reverse geocoding when the license allows AssureID. The
	 * validation completion handlers call it automatically when tracking is not yet enabled.
	 */
	public void enableLocationAuthentication(Activity activity){
		
		// Set before the license and permission checks, so a later validation completion will not
		// call this again automatically, even if tracking never started.
		locationTrackingEnabled = true;
		
		if(!locationTrackingStarted && norrilinLicenseDetails != null && norrilinLicenseDetails.isAssureIDAllowed()){
			//get location information
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			    int permissionCheck = ContextCompat.checkSelfPermission(activity,Manifest.permission.ACCESS_FINE_LOCATION);     

			    // Without fine location permission, it requests it with request code 200 and
			    // returns. The caller must call this again after the grant to start tracking.
			    if (permissionCheck != PackageManager.PERMISSION_GRANTED || permissionCheck == PackageManager.PERMISSION_DENIED) {
			        activity.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 200);
			        	
			        return;
			    }
			}
			
			// Uses the application context for the location service so it does not depend on the
			// current activity.
			if(instance!=null && instance.context!=null && instance.context.getApplicationContext()!=null){
				updateLocation(instance.context.getApplicationContext());
			}		
			
			// Geocodes the last known fix at once. Later fixes arrive through onLocationChanged.
			this.updateAddress();
		}
	}
	
	/**
	 * Reverse-geocodes the current location into address, keeping only the first result. If the
	 * lookup fails with an IOException or an IllegalArgumentException, or returns nothing, the
	 * previous address stays.
	 */
	private void updateAddress(){
		/*Getting location name*/
		try {
			if(this.geocoder == null && this.getContext() != null){
				this.geocoder = new Geocoder(this.getContext(), Locale.getDefault());
			}
			if(this.location != null && this.geocoder != null){
				// getFromLocation can block while looking up the address, and it runs on whatever
				// thread calls this method.
				List<Address> addresses = this.geocoder.getFromLocation(this.location.getLatitude(), this.location.getLongitude(), 1);
				
				if(addresses != null && addresses.size()>0){
					this.address = addresses.get(0);
				}
			}
		} catch (IOException e) {
		} catch (IllegalArgumentException e){
		}
		/*End getting location name*/
	}
	
	/**
	 * Registers this controller for location updates and takes a last known fix, trying the
	 * network provider first. Any exception, such as a SecurityException without permission, is
	 * only logged.
	 */
	private void updateLocation(Context appContext) {
		try {
			locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
			isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// With no provider enabled, nothing is registered and locationTrackingStarted stays
			// false. This lets a later enableLocationAuthentication try again.
			if (!isGPSEnabled && !isNetworkEnabled) {
				//No network provider is enabled
			} else {
				this.canGetLocation = true;
				locationTrackingStarted = true;
				//First get location from Network Provider
				if (isNetworkEnabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					if (locationManager != null) {
						location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (location != null) {
							latitude = location.getLatitude();
							longitude = location.getLongitude();
						}
					}
				}
				// if GPS Enabled get lat/long using GPS Services
				if (isGPSEnabled) {
					// GPS updates are registered only when the network provider gave no last known
					// fix. With a network fix, only network updates are requested.
					if (location == null) {
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
						if (locationManager != null) {
							location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location != null) {
								latitude = location.getLatitude();
								longitude = location.getLongitude();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Utils.appendLog(TAG, e.getMessage());
		}
	}
	

	/**
	 * Each new fix replaces location and immediately re-geocodes the address that the getDevice*
	 * accessors use.
	 */
	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		updateAddress();
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	/**
	 * Compares address fields from the card with the geocoded device location. Each result is 1
	 * for a match ignoring case, 0 for a mismatch, and 2 when either side is null. It mutates card
	 * in place and returns it.
	 */
	private Card updateDeviceLocationTest(Card card,int cardType){
		
		switch(cardType){
		case CardType.DRIVERS_LICENSE:
			DriversLicenseCard dl = (DriversLicenseCard)card;
			
			if(dl.getZip() != null && this.getDeviceZipCode() != null){
				if(dl.getZip().equalsIgnoreCase(this.getDeviceZipCode())){
					card.idLocationZipcodeTestResult = 1;
				}else{
					card.idLocationZipcodeTestResult = 0;
				}
			}else{
				card.idLocationZipcodeTestResult = 2;
			}
			
			if(dl.getCity() != null && this.getDeviceCity() != null){
				if(dl.getCity().equalsIgnoreCase(this.getDeviceCity())){
					card.idLocationCityTestResult = 1;
				}else{
					card.idLocationCityTestResult = 0;
				}
			}else{
				card.idLocationCityTestResult = 2;
			}
			
			// getDeviceState returns a two-letter abbreviation for US devices, so this compares
			// against the card's state in that form.
			if(dl.getState() != null && this.getDeviceState() != null){
				if(dl.getState().equalsIgnoreCase(this.getDeviceState())){
					card.idLocationStateTestResult = 1;
				}else{
					card.idLocationStateTestResult = 0;
				}
			}else{
				card.idLocationStateTestResult = 2;
			}
			
			// Driver licenses compare their country with the device country name, while passports
			// compare nationality with the device country code.
			if(dl.getIdCountry() != null && this.getDeviceCountryName() != null){
				if(dl.getIdCountry().equalsIgnoreCase(this.getDeviceCountryName())){
					card.idLocationCountryTestResult = 1;
				}else{
					card.idLocationCountryTestResult = 0;
				}
			}else{
				card.idLocationCountryTestResult = 2;
			}
			
			break;
		case CardType.MEDICAL_INSURANCE:
			MedicalCard medicalCard = (MedicalCard)card;
			
			if(medicalCard.getZip() != null && this.getDeviceZipCode() != null){
				if(medicalCard.getZip().equalsIgnoreCase(this.getDeviceZipCode())){
					card.idLocationZipcodeTestResult = 1;
				}else{
					card.idLocationZipcodeTestResult = 0;
				}
			}else{
				card.idLocationZipcodeTestResult = 2;
			}
			
			if(medicalCard.getCity() != null && this.getDeviceCity() != null){
				if(medicalCard.getCity().equalsIgnoreCase(this.getDeviceCity())){
					card.idLocationCityTestResult = 1;
				}else{
					card.idLocationCityTestResult = 0;
				}
			}else{
				card.idLocationCityTestResult = 2;
			}
			
			if(medicalCard.getState() != null && this.getDeviceState() != null){
				if(medicalCard.getState().equalsIgnoreCase(this.getDeviceState())){
					card.idLocationStateTestResult = 1;
				}else{
					card.idLocationStateTestResult = 0;
				}
			}else{
				card.idLocationStateTestResult = 2;
			}
			// Medical cards have no country field, so the country result is always 2.
			card.idLocationCountryTestResult = 2;
			break;
		case CardType.PASSPORT:
			PassportCard passport = (PassportCard)card;
			
			// A passport is not checked against zip, city or state, so those three results are
			// always 2.
			card.idLocationZipcodeTestResult = 2;
			card.idLocationCityTestResult = 2;
			card.idLocationStateTestResult = 2;
			
			if(passport.getNationality() != null && this.getDeviceCountryCode() != null){
				if(passport.getNationality().equalsIgnoreCase(this.getDeviceCountryCode())){
					card.idLocationCountryTestResult = 1;
				}else{
					card.idLocationCountryTestResult = 0;
				}
			}else{
				card.idLocationCountryTestResult = 2;
			}
			
			break;
		}
		
		return card;
	}
	

	/**
	 * Defaults to the card service host. The connect flows override it through the connect
	 * getInstance variant or setCloudUrl.
	 */
	private String cloudUrl=NORRILIN_WEB_SERVER;
	
	// variables for scanning
	private int cardRegion;

	// Camera View stuff
	private int width = 0;

	/**
	 * width and height are sent to the card and facial cameras as extras. Only width has a setter;
	 * height stays 0 in the code shown.
	 */
	private int height = 0;
	
	private InitialDescriptor initialDescriptor=null;

	private FinalDescriptor finalDescriptor=null;

	private Map<String, Object> initialMessage = new HashMap<String, Object>();
	
	private Map<String, Object> finalMessage = new HashMap<String, Object>();

	private boolean showStatusBar = false;

	private boolean showActionBar = false;
	
	/**
	 * The watermark is on by default, and setWatermarkText turns it on again.
	 */
	private boolean showWatermark = true;

	private boolean showInitialMessage = false;
	
	private boolean stopScanning = false;	

	private String watermark = "Powered By IdVerify";

	private String instructionText = "Blink";

	private String subInstructionText = "Analyzing";

	private Paint instructionPaint = null;

	private Paint subInstructionPaint = null;

	private int watermarkMarginLeft = 0;

	private int watermarkMarginRight = 30;

	private int watermarkMarginTop = 0;

	private int watermarkMarginBottom = 0;

	private int instructionMarginLeft = 100;

	private int instructionMarginTop = 0;

	private int subInstructionMarginLeft = 100;

	private int subInstructionMarginTop = 50;	

	private boolean showFlashlight = false;

	private int flashlightMarginLeft = 0;

	private int flashlightMarginRight = 30;

	private int flashlightMarginTop = 0;

	private int flashlightMarginBottom = 0;

	private boolean canCaptureOriginalImage=false;
	
	//PDF417 Cropping related vars

	private boolean canCropBarcode=false;
	
	private boolean canCropBarcodeOnCancel=false;

	private Drawable mPdf417BarcodeImageDrawable;

	private Drawable mFlashlightOnImageDrawable;

	private Drawable mFlashlightOffImageDrawable;
	
	private int screenWidth=-1;
	
	private int screenHeight=-1;
	
	
	
	// PDF417 cropping listener
	private PDF417Listener pdf417Listener = new PDF417Listener() {
		@Override
		public void onBarcodeTimeOut(CameraPDF417 activity, Bitmap finalImage, Bitmap originalImage) {
			// Recording the activity is what lets pauseScanningBarcodeCamera,
			// resumeScanningBarcodeCamera and finishScanningBarcodeCamera reach the running
			// barcode camera.
			cameraPdf417Activity = activity;
	        if(internalCardCroppingListener != null){
	            internalCardCroppingListener.onBarcodeTimeOut(finalImage, originalImage);
	        }
		}
    };
    
	/**
	 * Capture activities fetch this through getCardCroppingListener. Because it stays fixed, the
	 * app listener can be swapped or cleared while a capture is running without breaking the
	 * callbacks.
	 */
	private CardCroppingListener internalCardCroppingListener = new CardCroppingListener() {

		@Override
		public void onCardCroppingStart(Activity activity) {
			if (norrilinCardCroppingListener != null) {
				norrilinCardCroppingListener.onCardCroppingStart(activity);
    		}			
		}

		@Override
		public void onOriginalCapture(Bitmap originalBitmap) {
			if (norrilinCardCroppingListener != null) {
				norrilinCardCroppingListener.onOriginalCapture(originalBitmap);
			}
		}
		
		@Override
		public void onCancelCapture(Bitmap finalImage, Bitmap originalImage) {
			if (norrilinCardCroppingListener != null) {
				norrilinCardCroppingListener.onCancelCapture(finalImage, originalImage);
			}
		}
		
		@Override
        public void onBarcodeTimeOut(Bitmap finalImage, Bitmap originalImage) {
	        if (norrilinCardCroppingListener != null) {
	            norrilinCardCroppingListener.onBarcodeTimeOut(finalImage, originalImage);
	        }
	    }

		@Override
		public void onCardCroppingFinish(Bitmap image, int inputCardType) {
			if (norrilinCardCroppingListener != null) {
				norrilinCardCroppingListener.onCardCroppingFinish(image, inputCardType);				
			}
		}

		@Override
		public void onCardCroppingFinish(Bitmap image, boolean isFrontCard, int inputCardType) {

			if (norrilinCardCroppingListener != null) {
				norrilinCardCroppingListener.onCardCroppingFinish(image,
						isFrontCard, inputCardType);				
			}
		}

		@Override
		public void onPDF417Finish(String CSSNOutput) {

			if (norrilinCardCroppingListener != null) {
				// The barcode output is stored only when an app listener is set. Without one,
				// barcodeString keeps its previous value, which affects the checks in
				// checkResponseErrorCodes.
				barcodeString=CSSNOutput;
				norrilinCardCroppingListener.onPDF417Finish(CSSNOutput);				
			}
		}

		@Override
		public void onCardImageCaptured() {
			if (norrilinCardCroppingListener != null) {
				// This callback is posted to the stored activity's UI thread before it reaches the
				// app listener; the other callbacks run on the caller's thread.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						norrilinCardCroppingListener.onCardImageCaptured();
					}
				});
			}
		}

	};

	//Web service response related methods

	private void processImageRequestCompleted(String result, int code) {
		// Marks processing FINISHED before any checks, so the state is updated even when no
		// listener is set and the rest of the method is skipped.
		AppContext.getInstance().setCardProcessingState(TaskState.FINISHED);	
		
		try {
			if (this.webServiceListener != null) {
				CodeMessageValue error = new CodeMessageValue("",HttpURLConnection.HTTP_OK);
				// A null body is reported as error 4, and no listener result is sent.
				if(result == null) {
					error.code = 4;
					error.message = "NorrilinErrorUnknown";
					if (norrilinErrorListener != null) {
						norrilinErrorListener.didFailWithError(error.code, error.message);
					}
					return;
				}
								
				// A code rejected by isRequestValid is passed on together with the raw body as the
				// message.
				if(!isRequestValid(code)){
					error.code = code;
					error.message = result;
					if (norrilinErrorListener != null) {
						norrilinErrorListener.didFailWithError(error.code, error.message);
					}
					return;
				}
				
				// A null return means the response fields show no error. Otherwise the returned
				// code and message go to the error listener.
				error = checkResponseErrorCodes(result);
				
				if(error == null){
				
					// Parses the JSON into the class for the stored cardType and adds the location
					// match results. Facial data gets no location test.
					switch(cardType){
					case CardType.DRIVERS_LICENSE:
						DriversLicenseCard licenseCard = DriversLicenseCard.licenseCardWithJson(result, cardRegion);
						licenseCard = (DriversLicenseCard)updateDeviceLocationTest(licenseCard, CardType.DRIVERS_LICENSE);
						webServiceListener.processImageServiceCompleted(licenseCard);
						break;
					case CardType.MEDICAL_INSURANCE:
						MedicalCard medicalCard = MedicalCard.NorrilinMedicalCardWithJson(result);
						medicalCard = (MedicalCard)updateDeviceLocationTest(medicalCard, CardType.MEDICAL_INSURANCE);
						webServiceListener.processImageServiceCompleted(medicalCard);
						break;
					case CardType.PASSPORT:
						PassportCard passportCard = PassportCard.NorrilinPassportCardWithJson(result);
						passportCard = (PassportCard)updateDeviceLocationTest(passportCard, CardType.PASSPORT);
						webServiceListener.processImageServiceCompleted(passportCard);
						break;
					
					case CardType.FACIAL_RECOGNITION:
						FacialData facialData = FacialData.NorrilinFacialDataWithJson(result);
						webServiceListener.processImageServiceCompleted(facialData);
						break;
					default: 
						throw new IllegalStateException("This method is wrong implemented or the current cardType is not valid.");
					}
				}
				else if(norrilinErrorListener != null){
					norrilinErrorListener.didFailWithError(error.code, error.message);
				}

			}
		} catch (Exception e) {
			Utils.appendLog(TAG, "Error: "+e.getMessage());
			if (norrilinErrorListener != null) {
				norrilinErrorListener.didFailWithError(4, e.getMessage());
			}
		}

	}
	
	/**
	 * The connect counterpart of processImageRequestCompleted. It skips card parsing and passes
	 * the raw response string to connectWebServiceListener for driver licenses and passports. Any
	 * other stored cardType throws, and the catch reports that as code 4.
	 */
	private void processImageConnectRequestCompleted(String result, int code) {
		AppContext.getInstance().setCardProcessingState(TaskState.FINISHED);

		try {
			if (this.connectWebServiceListener != null) {
				CodeMessageValue error = new CodeMessageValue("",HttpURLConnection.HTTP_OK);
				if(result == null) {
					error.code = 4;
					error.message = "NorrilinErrorUnknown";
					if (norrilinErrorListener != null) {
						norrilinErrorListener.didFailWithError(error.code, error.message);
					}
					return;
				}

				if(!isRequestValid(code)){
					error.code = code;
					error.message = result;
					if (norrilinErrorListener != null) {
						norrilinErrorListener.didFailWithError(error.code, error.message);
					}
					return;
				}
				
				if (error.code == HttpURLConnection.HTTP_OK) {
					
					switch(cardType){
					case CardType.DRIVERS_LICENSE:
						connectWebServiceListener.processImageConnectServiceCompleted(result);						
						break;					
					case CardType.PASSPORT:
						connectWebServiceListener.processImageConnectServiceCompleted(result);
						break;					
					default: 
						throw new IllegalStateException(
								"This method is wrong implemented or the current cardType is not valid.");
					}
				} else if (norrilinErrorListener != null) {
					norrilinErrorListener.didFailWithError(error.code,
							error.message);
				}

			}
		} catch (Exception e) {
			Utils.appendLog(TAG, "Error: " + e.getMessage());
			if (norrilinErrorListener != null) {
				norrilinErrorListener.didFailWithError(4, e.getMessage());
			}
		}

	}
	
	
	private void activateLicenseKeyRequestCompleted(String result, int code) {

		AppContext.getInstance().setActivationState(TaskState.FINISHED);
		try {
			// The error code starts as the HTTP code, so a rejected request reports that code with
			// the raw body as its message.
			CodeMessageValue error = new CodeMessageValue("",code);
			if (result==null || result.length()== 0) {
				error.code = 4;
				error.message = "NorrilinErrorUnknown";
				if (norrilinErrorListener != null) {
					norrilinErrorListener.didFailWithError(error.code, error.message);
				}
				return;
			}
						
			
			if(!isRequestValid(code)){
				error.message = result;
				if (norrilinErrorListener != null) {
					norrilinErrorListener.didFailWithError(error.code, error.message);
				}
				return;
			}
			
			// Every one of the four keys is required, and a missing one throws a JSONException,
			// which is reported as error 4.
			JSONObject response = new JSONObject(result);
			//WebResponseDescription, WebResponseCode, IsLicenseKeyActivatedDesc, IsLicenseKeyActivated
			LicenseActivationDetails activationDetails = new LicenseActivationDetails(); 
			
			activationDetails.setIsLicenseKeyActivatedDescscription(response.getString("IsLicenseKeyActivatedDesc"));
			activationDetails.setWebResponseDescription(response.getString("WebResponseDescription"));
			activationDetails.setWebResponseCode(response.getInt("WebResponseCode"));
			activationDetails.setIsLicenseKeyActivated(response.getBoolean("IsLicenseKeyActivated"));
			
			webServiceListener.activateLicenseKeyCompleted(activationDetails);
			
		} catch (JSONException e) {
			Utils.appendLog(TAG, e.getMessage());
			if (norrilinErrorListener != null) {
				norrilinErrorListener.didFailWithError(4, e.getMessage());
			}
		}
	}
	
	/*
	 *  This method is required to complete the license validation cycle
	 *  It receives the response from the web service and manages license validation
	 *  logic based on the response received
	 *  After the license is validated, it also triggers the Camera
	 *  Whether the camera launches or not depends on the current state
	 *  of camera.
	 */
	private void validateLicenseKeyCompleted(String result, int code) {
		Utils.appendLog(TAG, "public void validateLicenseKeyCompleted(String result, int code)");
		Utils.appendLog(TAG, "result="+result);
				
		// Marks validation FINISHED first, so the state is updated on every path, including the
		// error returns and the exception.
		AppContext.getInstance().setValidationState(TaskState.FINISHED);

		try {
			// Cleared before parsing so that any failure leaves the gates in validateUserAction
			// closed.
			norrilinLicenseDetails = null;
			CodeMessageValue error = new CodeMessageValue("",code);
			
			if (result == null || result.length() == 0 )
			{
				error.message = "NorrilinErrorUnknown";
				error.code = 4;
				if (norrilinErrorListener != null) {
					norrilinErrorListener.didFailWithError(error.code, error.message);
				}
				return;
			}
			
			if(!isRequestValid(code)){
				error.message= result;
				error.code=code;
				if(norrilinErrorListener != null){
					norrilinErrorListener.didFailWithError(error.code, error.message);
				}
				return;
			}					

			//de-serialization		
			JSONObject resultJsonObject = new JSONObject(result);

			// Every key read here is required. One missing or mistyped field makes the whole
			// response fail with error 4.
			norrilinLicenseDetails = new LicenseDetails();
			
			norrilinLicenseDetails.setAccountStatus(resultJsonObject.getBoolean("AccountStatus"));
			norrilinLicenseDetails.setAddressVerification(resultJsonObject.getBoolean("AddressVerification"));
			norrilinLicenseDetails.setBarcodeAllowed(resultJsonObject.getBoolean("BarcodeAllowed"));
			norrilinLicenseDetails.setBarcodeProcesses(resultJsonObject.getString("BarcodeProcesses"));
			norrilinLicenseDetails.setCompanyName(resultJsonObject.getString("CompanyName"));
			norrilinLicenseDetails.setCustomerName(resultJsonObject.getString("CustomerName"));
			norrilinLicenseDetails.setDriversLicenseAllowed(resultJsonObject.getBoolean("DriversLicenseAllowed"));
			norrilinLicenseDetails.setDriversLicenseProcesses(resultJsonObject.getString("DriversLicenseProcesses"));
			norrilinLicenseDetails.setEmail(resultJsonObject.getString("Email"));
			norrilinLicenseDetails.setInsuranceAllowed(resultJsonObject.getBoolean("InsuranceAllowed"));
			norrilinLicenseDetails.setInsuranceProcesses(resultJsonObject.getString("InsuranceProcesses"));
			norrilinLicenseDetails.setLicenseKeyActivated(resultJsonObject.getBoolean("IsLicenseKeyActivated"));
			norrilinLicenseDetails.setPassportAllowed(resultJsonObject.getBoolean("PassportAllowed"));
			norrilinLicenseDetails.setPassportProcesses(resultJsonObject.getString("PassportProcesses"));
			norrilinLicenseDetails.setResponseCodeAuthorization(resultJsonObject.getString("ResponseCodeAuthorization"));
			norrilinLicenseDetails.setResponseMessageAuthorization(resultJsonObject.getString("ResponseMessageAuthorization"));
			norrilinLicenseDetails.setSoftwareProvider(resultJsonObject.getString("SoftwareProvider"));
			norrilinLicenseDetails.setWebResponseCode(resultJsonObject.getString("WebResponseCode"));
			norrilinLicenseDetails.setWebResponseDescription(resultJsonObject.getString("WebResponseDescription"));
			norrilinLicenseDetails.setFacialAllowed(resultJsonObject.getBoolean("FacialAllowed"));
			norrilinLicenseDetails.setAssureIDAllowed(resultJsonObject.getBoolean("AssureIDAllowed"));
						
			// The queued camera opens before the listener is notified, and the flag is cleared
			// first so it opens only once. Its gate check reports license problems itself.
			if(canShowCamera){
				canShowCamera=false;
				showCameraInterface(this.activityparent, this.cardType, this.cardRegion, this.isBackSide);	
			}
					
			// The listener receives LicenseDetails.Factory.clone of the details, and only when the
			// license passes all three gates in validateUserAction.
			if(validateUserAction() && webServiceListener!=null) {
				webServiceListener.validateLicenseKeyCompleted(LicenseDetails.Factory.clone(norrilinLicenseDetails));
			}
			
			// Starts location tracking on the first successful AssureID validation. In every other
			// case, including when tracking is already enabled, the location fields are cleared.
			if(!locationTrackingEnabled && norrilinLicenseDetails.isAssureIDAllowed()){
				enableLocationAuthentication(context);
			}else{
				this.canGetLocation = false;
				this.locationManager = null;
				this.geocoder = null;
				this.address = null;
			}
		} catch (JSONException e) {
			norrilinLicenseDetails = null;
			if (norrilinErrorListener != null) {
				norrilinErrorListener.didFailWithError(4, e.getMessage());
			}
			// After reporting error 4, it rethrows as an IllegalStateException, so the exception
			// also reaches the task that invoked the callback.
			throw new IllegalStateException("Error parsing the response from web server.",e);		
		}	
	}

	/* 
	* This method is to complete the subscription validation cycle.
	* This method is equivalent to validateLicenseKeyCompleted() 
	* for License key validation.
	*/
	private void validateConnectSubscriptionCompleted(String result, int code) {
		Utils.appendLog(TAG, "public void validateConnectSubscriptionCompleted(String result, int code)");
		Utils.appendLog(TAG, "result="+result);
				
		AppContext.getInstance().setValidationState(TaskState.FINISHED);

		try {
			norrilinLicenseDetails = null;
			CodeMessageValue error = new CodeMessageValue("",code);
			
			if (result == null || result.length() == 0 )
			{
				error.message = "NorrilinErrorUnknown";
				error.code = 4;
				if (norrilinErrorListener != null) {
					norrilinErrorListener.didFailWithError(error.code, error.message);
				}
				return;
			}
			
			// A body starting with "<" is not JSON, so it is reported as error 4 before any code
			// check or parse.
			if(result.trim().startsWith("<")){
				error.message= "NorrilinErrorUnknown";
				error.code=4;
				if(norrilinErrorListener != null){
					norrilinErrorListener.didFailWithError(error.code, error.message);
				}
				return;
			}

			if(!isRequestValid(code)){
				error.message= result;
				error.code=code;
				if(norrilinErrorListener != null){
					norrilinErrorListener.didFailWithError(error.code, error.message);
				}
				return;
			}		

			//de-serialization		
			JSONArray resultJsonArray = new JSONArray(result);
			JSONObject resultJsonObject = null;
			
			if(resultJsonArray!=null && resultJsonArray.length()>0){
				for (int i=0;i<resultJsonArray.length();i++){
					// Picks the first array entry whose "Id" equals the stored subscription,
					// ignoring case. Every entry must have an "Id", or getString throws.
					String subscriptionId = resultJsonArray.getJSONObject(i).getString("Id");
					if(subscriptionId!=null && instance.connectSubscription!=null && subscriptionId.equalsIgnoreCase(instance.connectSubscription)){
						resultJsonObject = resultJsonArray.getJSONObject(i);
						break;
					}
				}
				
				// A subscription gets fixed permissions: barcode, driver license, passport and
				// AssureID are allowed, while insurance and facial are not. The "IsActive" value
				// sets both the account status and the activation flag.
				if(resultJsonObject!=null){
					norrilinLicenseDetails = new LicenseDetails();
					norrilinLicenseDetails.setAccountStatus(resultJsonObject.getBoolean("IsActive"));
					norrilinLicenseDetails.setBarcodeAllowed(true);
					norrilinLicenseDetails.setDriversLicenseAllowed(true);
					norrilinLicenseDetails.setInsuranceAllowed(false);
					norrilinLicenseDetails.setLicenseKeyActivated(resultJsonObject.getBoolean("IsActive"));
					norrilinLicenseDetails.setPassportAllowed(true);
					// The authorization code "0" parses as 0.0, which passes the >= 0 test in
					// isLicenseKeyAuthorized.
					norrilinLicenseDetails.setResponseCodeAuthorization("0");
					norrilinLicenseDetails.setFacialAllowed(false);
					norrilinLicenseDetails.setAssureIDAllowed(true);
				}
			}					
						
			if(canShowCamera){
				canShowCamera=false;
				showCameraInterface(this.activityparent, this.cardType, this.cardRegion, this.isBackSide);					
			}
					
			// With no matching subscription, or an inactive one, the error listener gets code 1.
			// An active one reaches webServiceListener just as a license validation does.
			if(norrilinLicenseDetails != null && norrilinLicenseDetails.accountStatus()){				
				if(webServiceListener!=null){
					webServiceListener.validateLicenseKeyCompleted(LicenseDetails.Factory.clone(norrilinLicenseDetails));
				}
			}else{
				error.code=1;
				error.message="Unable to authentication subscription";
				if(norrilinErrorListener!=null){
					norrilinErrorListener.didFailWithError(error.code, error.message);												
				}
			}
			
			if(!locationTrackingEnabled && (norrilinLicenseDetails!= null && norrilinLicenseDetails.isAssureIDAllowed())){
				enableLocationAuthentication(context);
			}else{
				this.canGetLocation = false;
				this.locationManager = null;
				this.geocoder = null;
				this.address = null;
			}
		} catch (JSONException e) {
			norrilinLicenseDetails = null;
			if (norrilinErrorListener != null) {
				norrilinErrorListener.didFailWithError(4, e.getMessage());
			}
			throw new IllegalStateException(
					"Error parsing the response from web server.", e);
		}	
	}
	
	//Utility methods

	private boolean validateUserAction() {			
		// The checks run in order: authorization, then activation, then account status. The first
		// failure reports code 9, 9 or 10 and returns false. For example, details with
		// authorization "0", activated true and account status false report code 10, "Account
		// disabled.".
		boolean canContinue=false;
		if (!isLicenseKeyAuthorized()) {
			String msg="Invalid License Key";
			Utils.appendLog(TAG, msg);
			if (norrilinErrorListener != null) {
				norrilinErrorListener.didFailWithError(9, msg);
			}
		} else if(!isLicenseKeyActivated()){
			String msg="License Key is not Activated";
			Utils.appendLog(TAG, msg);						
			if (norrilinErrorListener != null) {
				norrilinErrorListener.didFailWithError(9, msg);
			}
		} else if (!canUseSDK()) {
			String msg="Account disabled.";
			Utils.appendLog(TAG, msg);						
			if (norrilinErrorListener != null) {
				norrilinErrorListener.didFailWithError(10, msg);
			}
		} else {
			canContinue = true;
		}
		
		return canContinue;
	}
	

	/**
	 * Only reports code 0 when there is a stored activity and the network is unavailable. It
	 * returns nothing, so callers go on regardless.
	 */
	private void validateUserConnection() {

		if (context != null && !Utils.isNetworkAvailable(context)) {
			String msg="Internet connection appears to be offline. Please check your network settings.";
			Utils.appendLog(TAG, msg);
			if (norrilinErrorListener != null) {
				norrilinErrorListener.didFailWithError(0, msg);
			}
		}
	}
	
	private boolean canUseSDK(){
		return (norrilinLicenseDetails != null && norrilinLicenseDetails.accountStatus());
	}

	/**
	 * Returns null when the fields show no error, or a code and message for the first failing
	 * field. cardType 0, 1 and 2 each check a different set of fields, and any other type returns
	 * null. Any exception, such as a missing key or a non-numeric value, gives code 4.
	 */
	private CodeMessageValue checkResponseErrorCodes(String result){
		CodeMessageValue error = null;
		try {
			JSONObject jsonResponse = new JSONObject(result);

			if(cardType == 0){
				String strResponseCodeAuthorization = jsonResponse.getString("ResponseCodeAuthorization");
				// An empty string counts as 0, which passes the "< 0" tests but fails the
				// WebResponseCode "< 1" test.
				int ResponseCodeAuthorization = strResponseCodeAuthorization.isEmpty()?0:Integer.parseInt(strResponseCodeAuthorization);
				String strWebResponseCode = jsonResponse.getString("WebResponseCode");
				int WebResponseCode = strWebResponseCode.isEmpty()?0:Integer.parseInt(strWebResponseCode);
				int ResponseCodeProcBarcode=0;
				// The barcode code is read only for regions 0 and 1. In other regions it stays 0
				// and never fails.
				if(this.cardRegion == 0 || this.cardRegion == 1){
					String strResponseCodeProcBarcode = jsonResponse.getString("ResponseCodeProcBarcode");
					ResponseCodeProcBarcode = strResponseCodeProcBarcode.isEmpty()?0:Integer.parseInt(strResponseCodeProcBarcode);
				}
				// State checks run when no barcode output was recorded or the region has no
				// barcode. For example, region 0 with barcodeString still "\"NA\"" and
				// ResponseCodeAutoDetectState "-1" gives code 6 with
				// "ResponseCodeAutoDetectStateDesc".
				if(barcodeString.equalsIgnoreCase("\"NA\"") || (this.cardRegion != 0 && this.cardRegion != 1)) {
					String strResponseCodeAutoDetectState = jsonResponse.getString("ResponseCodeAutoDetectState");
					int ResponseCodeAutoDetectState = strResponseCodeAutoDetectState.isEmpty()?0:Integer.parseInt(strResponseCodeAutoDetectState);
					String strResponseCodeProcState = jsonResponse.getString("ResponseCodeProcState");
					int ResponseCodeProcState = strResponseCodeProcState.isEmpty()?0:Integer.parseInt(strResponseCodeProcState);
					if(ResponseCodeAutoDetectState < 0){
						error = new CodeMessageValue(jsonResponse.getString("ResponseCodeAutoDetectStateDesc"),6);
					}else if(ResponseCodeProcState < 0){
						error = new CodeMessageValue(jsonResponse.getString("ResponseCodeProcStateDesc"),2);
					}
				}
				// a state error takes precedence over the remaining checks
				if(error == null){
					// The later checks run only when the state checks found nothing. Their order
					// of precedence is barcode, then authorization, then web response code.
					if(ResponseCodeProcBarcode < 0){
						// Uses the description when present and otherwise falls back to the raw
						// barcode code string as the message.
						error = new CodeMessageValue(jsonResponse.optString("ResponseCodeProcBarcodeDesc", jsonResponse.getString("ResponseCodeProcBarcode")),2);
					}else if(ResponseCodeAuthorization < 0){
						error = new CodeMessageValue(jsonResponse.getString("ResponseMessageAuthorization"),1);
					}else if(WebResponseCode < 1){
						error = new CodeMessageValue(jsonResponse.getString("WebResponseDescription"),7);
					}
				}
			}else if(cardType == 1){
				String strResponseCodeAuthorization = jsonResponse.getString("ResponseCodeAuthorization");
				int ResponseCodeAuthorization = strResponseCodeAuthorization.isEmpty()?0:Integer.parseInt(strResponseCodeAuthorization);
				String strResponseCodeProcMedicalCard = jsonResponse.getString("ResponseCodeProcMedicalCard");
				int ResponseCodeProcMedicalCard = strResponseCodeProcMedicalCard.isEmpty()?0:Integer.parseInt(strResponseCodeProcMedicalCard);
				String strWebResponseCode = jsonResponse.getString("WebResponseCode");
				int WebResponseCode = strWebResponseCode.isEmpty()?0:Integer.parseInt(strWebResponseCode);
				// For cardType 1 the authorization check comes before the card check, unlike
				// cardType 0, where state and barcode errors take precedence.
				if(ResponseCodeAuthorization < 0){
					error = new CodeMessageValue(jsonResponse.getString("ResponseMessageAuthorization"),1);
				}else if(ResponseCodeProcMedicalCard < 0){
					error = new CodeMessageValue(jsonResponse.getString("ResponseCodeProcMedicalCardDesc"),2);
				}else if(WebResponseCode < 1){
					error = new CodeMessageValue(jsonResponse.getString("WebResponseDescription"),7);
				}
			}else if (cardType == 2){
				String strResponseCodeAuthorization = jsonResponse.getString("ResponseCodeAuthorization");
				int ResponseCodeAuthorization = strResponseCodeAuthorization.isEmpty()?0:Integer.parseInt(strResponseCodeAuthorization);
				String strResponseCodeProcPassport = jsonResponse.getString("ResponseCodeProcPassport");
				int ResponseCodeProcPassport = strResponseCodeProcPassport.isEmpty()?0:Integer.parseInt(strResponseCodeProcPassport);
				String strWebResponseCode = jsonResponse.getString("WebResponseCode");
				int WebResponseCode = strWebResponseCode.isEmpty()?0:Integer.parseInt(strWebResponseCode);
				if(ResponseCodeAuthorization < 0){
					error = new CodeMessageValue(jsonResponse.getString("ResponseMessageAuthorization"),1);
				}else if(ResponseCodeProcPassport < 0){
					error = new CodeMessageValue(jsonResponse.getString("ResponseCodeProcPassportDesc"),2);							
				}else if(WebResponseCode < 1){
					error = new CodeMessageValue(jsonResponse.getString("WebResponseDescription"),7);
				}
			}
		} catch (Exception e) {
			Utils.appendLog(TAG, e.getMessage());
			error = new CodeMessageValue(e.getMessage(),4);					
		}
		
		return error;
	}
	
	/**
	 * Only codes 0, 3, 4 and 5 are rejected, and every other value, HTTP statuses included,
	 * passes. For example, 200 is valid and 4 is not.
	 */
	private boolean isRequestValid(int code){
		boolean valid = true;
		
		switch (code) {
		    case 0: valid = false;
		    break;
		    case 3: valid = false;
		    break;
		    case 4: valid = false;
		    break;
		    case 5: valid = false;
		    break;
		}
		
		return valid;
	}
	
	/**
	 * The authorization code is parsed as a float and must be at least 0. For example, "0" passes,
	 * "-1" fails, and a non-numeric or null value fails through the caught exception.
	 */
	private boolean isLicenseKeyAuthorized() {
		float result = -1;
		boolean retVal = false;

		try {
			if (norrilinLicenseDetails != null)
			{
				String responseCode = norrilinLicenseDetails.getResponseCodeAuthorization();
				result = Float.parseFloat(responseCode);
				if(result >= 0){
					retVal = true;
				}
			}
			
		} catch (NumberFormatException nfe) {
		}

		return retVal;
	}

	private boolean isLicenseKeyActivated() {
		return norrilinLicenseDetails != null && norrilinLicenseDetails.isLicenseKeyActivated();
	}
	
	private Drawable getPdf417BarcodeImageDrawable() {
			return mPdf417BarcodeImageDrawable;
	}
	
	protected Activity getContext() {
		return context;
	}

	/**
	 * Synchronized so that a getInstance call on another thread sees the new activity.
	 */
	protected synchronized void setContext(Activity context) {
		this.context = context;
	}
	
	public String getWatermarkText() {
	    return watermark;
	  }

	  public String getInstructionText() {
	    return instructionText;
	  }

	  public String getSubInstructionText() {
	    return subInstructionText;
	  }

	  public int getWatermarkMarginLeft() {
	    return watermarkMarginLeft;
	  }

	  public int getWatermarkMarginTop() {
	    return watermarkMarginTop;
	  }

	  public int getWatermarkMarginRight() {
	    return watermarkMarginRight;
	  }

	  public int getWatermarkMarginBottom() {
	    return watermarkMarginBottom;
	  }

	  public int getFlashlightMarginLeft() {
	    return flashlightMarginLeft;
	  }

	  public int getFlashlightMarginTop() {
	    return flashlightMarginTop;
	  }

	  public int getFlashlightMarginRight() {
	    return flashlightMarginRight;
	  }

	  public int getFlashlightMarginBottom() {
	    return flashlightMarginBottom;
	  }

	  public int getInstructionMarginLeft() {
	    return instructionMarginLeft;
	  }

	  public int getSubInstructionMarginLeft() {
	    return subInstructionMarginLeft;
	  }

	  public int getInstructionMarginTop() {
	    return instructionMarginTop;
	  }

	  public int getSubInstructionMarginTop() {
	    return subInstructionMarginTop;
	  }

	  public Paint getSubInstructionPaint() {
	    return subInstructionPaint;
	  }

	  public Paint getInstructionPaint() {
	    return instructionPaint;
	  }

	  public int getWidth() {
	    return width;
	  }

	  public int getHeight() {
	    return height;
	  }
	
	//Microblink required code

	private final String OWNER = "YOUR_MICROBLINK_LICENSEE";
	private final String LICENSE = "YOUR_MICROBLINK_LICENSE_KEY";

	/**
	 * Pre-Lollipop devices and one device model matched by Build.MODEL always use the legacy
	 * camera. Every other device is checked by hasSuitableCamera2Camera.
	 */
	private Boolean supportCamera2(Activity context){

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if(android.os.Build.MODEL.equals("Nexus 9")){
				return false;
			}else{
				return hasSuitableCamera2Camera(context);
			}
		}else{
			return false;
		}

	}

	/**
	 * Looks for a back-facing camera that reports FULL hardware level or per-frame sync latency.
	 * Any exception while querying, including unboxing a missing characteristic, gives false.
	 */
	private boolean hasSuitableCamera2Camera(Activity context) {
		boolean foundCamera = false;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CameraManager manager =(CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
			try {
				String[] cameraIds = manager.getCameraIdList();
				for (String id : cameraIds) {
					CameraCharacteristics info = manager.getCameraCharacteristics(id);

					// Only back-facing cameras are considered
					int facing = info.get(CameraCharacteristics.LENS_FACING);
					// Is Full HW level?
					boolean hasFullLevel = (info.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);

					// Is per-frame sync control supported?
					int syncLatency = info.get(CameraCharacteristics.SYNC_MAX_LATENCY);
					boolean hasEnoughCapability = syncLatency == CameraCharacteristics.SYNC_MAX_LATENCY_PER_FRAME_CONTROL;

					// For example, a back camera at LIMITED level with per-frame sync still
					// qualifies, while a front camera never does.
					if (facing != CameraCharacteristics.LENS_FACING_BACK || (!hasFullLevel && !hasEnoughCapability)) {
						continue;
					}
					foundCamera = true;
					break;
				}
				return foundCamera;
			} catch (Exception e) {
				return false;
			}
		}else{
			return foundCamera;
		}
	}
	
	//NFC Card reading
	
	public void setNorrilinTagReadingListener(NorrilinTagReadingListener nfcTagListener){
		this.tagListener=nfcTagListener;
	}
	
	public NorrilinTagReadingListener getNorrilinTagReadingListener(){
		return this.tagListener;
	}
	
	/**
	 * Foreground dispatch is enabled only when the adapter exists and NFC is on. Discovered tags
	 * then come back to contextActivity's own intent, and the flags reuse the existing activity
	 * instead of stacking a new one.
	 */
	public void listenNFC(Activity contextActivity,NfcAdapter nfcAdapter){
		this.nfcAdapter=nfcAdapter;
		this.nfcContextActivty=contextActivity;
		if (this.nfcAdapter != null && nfcAdapter.isEnabled()) {
			nfcAdapter.enableForegroundDispatch(contextActivity, PendingIntent.getActivity(contextActivity, 0,
					contextActivity.getIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED), 0), new IntentFilter[] { new IntentFilter(
					NfcAdapter.ACTION_TAG_DISCOVERED) }, new String[][] { new String[] { IsoDep.class.getName() } });
		}
	}
	
	/**
	 * Reading requires AssureID permission in the license details. The document number must be
	 * non-blank, and the birth and expiry dates must each be exactly six characters. A valid tag
	 * starts an NdefReaderTask with these three values.
	 */
	public void readNFCTag(Intent intent,String docNumber, String dob, String doe){
		
		if(norrilinLicenseDetails.isAssureIDAllowed()){
			if (docNumber == null || docNumber.trim().equals("") || dob == null || dob.length() != 6 || doe == null || doe.length() != 6) {
				tagListener.tagReadFailed("Either document number(" + docNumber + "),date of birth(" + dob + ") or date of expiry(" + doe
						+ ") is in wrong format.\nPlease contact us with details of this error message.");
			}else{
				String action = intent.getAction();
				// NDEF intents are read only when their MIME type is "text/plain". Other types are
				// ignored without reporting to tagListener.
				if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
					String type = intent.getType();
					if (MIME_TEXT_PLAIN.equals(type)) {
						Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
						new NdefReaderTask(nfcContextActivty, docNumber, dob, doe).execute(tag);
					} 
				} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
					// Tech intents are read only when the tag lists IsoDep among its technologies;
					// one reader task starts at the first match.
					Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
					String[] techList = tag.getTechList();
					String searchedTech = IsoDep.class.getName();
					
					for (String tech : techList) {
						if (searchedTech.equals(tech)) {
							new NdefReaderTask(nfcContextActivty, docNumber, dob, doe).execute(tag);
							break;
						}
					}
				} 
			}
		}else{
			if (tagListener != null) {
				tagListener.tagReadFailed("Not Authorized to read eChips");
			}
		}
		
	}
	
	
	
	
	/**
	 * A mutable code and message pair. The completion handlers fill it before passing both values
	 * to norrilinErrorListener.
	 */
	private static class CodeMessageValue{

		public CodeMessageValue(){
			this.message = "";
			this.code = 0;
		}

		public CodeMessageValue(String message, int code){
			this.message = message;
			this.code = code;
		}

		public String message;
		public int code;
	}
	
}
