/*
 * Manual-capture card screen built on the Camera2 base activity: it reads launch extras to set up
 * the window chrome, then places a bracket frame, an initial and a final message, an optional
 * watermark and an optional torch button over mContentView. When the base delivers a captured
 * Image, it converts the frame to NV21 bytes and hands them to a CroppingTaskManual together with
 * the card type and side. The window extras are read before super.onCreate and the views are added
 * after it. Inherited fields (mContentView, mPreviewRequestBuilder, mCaptureSession,
 * initialMessageView, finalMessageView) are the state shared with the base class.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.task.CroppingTaskManual;
import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.ViewBracketsView;

import java.util.Map;

/**
 * Activity for manual detection
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2CardDetectManual extends Camera2CardDetectActivityBase {
    /**
     * Used as the log tag when a torch request fails in the flashlight click handler.
     */
    private static final String TAG = Camera2CardDetectManual.class.getName();
    private boolean isTablet = false;
    private boolean showStatusBar = false;
    private boolean showActionBar = false;
    /**
     * Stays -1 only when there are no extras at all; if extras exist but lack "cardType",
     * Bundle.getInt yields 0.
     */
    protected int cardType = -1;
    /**
     * Sent to the cropping task inverted, so the task receives true for a front side.
     */
    protected boolean isBackSide = false;
    private boolean showWatermark = false;
    /**
     * Only consulted on tablets; on phones the brackets are added regardless of this flag.
     */
    private boolean canShowBrackets = false;

    private boolean showFlashlight;
    private ImageButton flashlightButton;
    private Drawable drwblFlashlightOn;
    private Drawable drwblFlashlightOff;
    /**
     * Starts false, which matches the off icon the button is first given in setFlashlight.
     */
    private boolean mTorchEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the two chrome flags are read here, before super.onCreate, because Android requires
        // requestWindowFeature to run before any content is added; the same flags are read again
        // further down with the other extras.
        if(getIntent().getExtras() != null) {
            showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
            showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
        }
        // With the status bar kept, the layout is allowed under the navigation area and the action
        // bar is toggled; otherwise the title is dropped, the action bar overlays, and the window
        // goes fullscreen.
        if (showStatusBar) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
            ActionBar ab = getActionBar();
            if (showActionBar) {
                ab.show();
            } else {
                ab.hide();
            }

        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        // These stay 0 when the activity starts without extras.
        int width = 0;
        int height = 0;

        if(getIntent().getExtras() != null) {
            width = getIntent().getExtras().getInt("width");
            height = getIntent().getExtras().getInt("height");
            isTablet = getIntent().getExtras().getBoolean("tablet");
            cardType = getIntent().getExtras().getInt("cardType");
            // The field defaults to false but the bundle default is true: with no extras there is
            // no watermark, while extras lacking "showWatermark" turn it on.
            showWatermark = getIntent().getExtras().getBoolean("showWatermark", true);
            showFlashlight = getIntent().getExtras().getBoolean("FLASHLIGHT", false);

            isBackSide = getIntent().getExtras().getBoolean("isBackSide", false);
            showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
            showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
            canShowBrackets = getIntent().getExtras().getBoolean("canShowBrackets", false);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Views are built only after every extra is read, because the bracket, message and
        // watermark choices depend on cardType, isTablet, canShowBrackets and showWatermark.
        addCameraManualViews(width, height);
        if(showWatermark) {
            setWatermarkText();
        }
        if(showFlashlight) {
            setFlashlight();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume the hold-steady text is hidden unless AppContext reports a crop in
        // progress, in which case it is left as it is.
        if (!AppContext.getInstance().isCropping()) {
            super.setHoldSteadyTextVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void imageCaptured(Image image) {
        // The listener is optional; when present it is told about the capture before any
        // conversion work starts.
        if (NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {
            NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCardImageCaptured();
        }

        // The frame size is read from the Image and sent with the NV21 bytes so the task gets the
        // dimensions of the buffer it receives.
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        byte[] decoded = ImageProcessing.convertYUV420ToNV21(image);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The cropping task runs on the shared thread pool so that it does not queue behind
            // other AsyncTasks on the serial executor. The frame is passed as NV21 bytes, the
            // result of convertYUV420ToNV21, and ImageFormat.NV21 is passed along with
            // it. The side flag is inverted, so a front side is sent as true.
            new CroppingTaskManual(this, decoded, NorrilinAndroidMobileSDKController.getInstance().getWidth(), imageWidth, imageHeight, cardType, !isBackSide, ImageFormat.NV21).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            // Below Honeycomb the task uses the default execute path instead of the thread pool.
            new CroppingTaskManual(this, decoded, NorrilinAndroidMobileSDKController.getInstance().getWidth(), imageWidth, imageHeight, cardType, !isBackSide, ImageFormat.NV21).execute(new String[0]);
        }
    }

    @Override
    public void capture() {
        super.capture();
    }

    public enum Mode {
        MANUAL, AUTOMATIC
    }

    /**
     * Add all views into a RelativeLayout
     */
    private void addCameraManualViews(int width, int height) {
        // One MATCH_PARENT parameter object is used both on the bracket view and in addView.
        RelativeLayout.LayoutParams vfvp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Equivalent to !isTablet || canShowBrackets: a phone always gets brackets, a tablet only
        // when the flag is set. The ratio passed is .637 for a driver's license and .677 for every
        // other type.
        if((isTablet && canShowBrackets) || (!isTablet)) {
            ViewBracketsView view = new ViewBracketsView(this, null, cardType == CardType.DRIVERS_LICENSE ? .637f : .677f);
            view.setLayoutParams(vfvp);
            mContentView.addView(view, vfvp);
        }

        // The initial message follows the card type: for a passport (type 2) it stays upright
        // ("ALIGN AND TAP" by default), for other types it is rotated ("TAP TO FOCUS").
        initialMessageView = addInitialTextView(this, mContentView,cardType);
        // The final message is created hidden; addFinalTextView sets it INVISIBLE on every path.
        finalMessageView = addFinalTextView(this, mContentView);
    }

    /**
     * Adds watermark to bottom right of screen
     */
    private void setWatermarkText() {
        // The watermark wraps its text, is pinned to the bottom-right corner, and takes all four
        // margins from the controller.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        TextView textViewWatermark = new TextView(this);
        textViewWatermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
        textViewWatermark.setTextColor(Color.WHITE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.setMargins(
                NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
                NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
                NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
                NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom()
        );
        textViewWatermark.setLayoutParams(layoutParams);
        mContentView.addView(textViewWatermark);
    }

    /**
     * Set flashlight button
     */
    private void setFlashlight() {
        // On a device without a flash feature no button is created, so flashlightButton stays null
        // and the icons are never loaded.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            drwblFlashlightOn = Utils.getDrawableFlashlightOn();
            drwblFlashlightOff = Utils.getDrawableFlashlightOff();

            flashlightButton = new ImageButton(this);
            // The button opens with the off icon so it agrees with mTorchEnabled being false.
            flashlightButton.setImageDrawable(drwblFlashlightOff);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.setMargins(
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom()
            );
            flashlightButton.setLayoutParams(layoutParams);
            flashlightButton.bringToFront();
            // Clearing the background leaves only the drawable visible, with no default button
            // frame.
            flashlightButton.setBackground(null);
            mContentView.addView(flashlightButton);

            flashlightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The torch state flips before the request is sent. If setRepeatingRequest
                    // throws, it flips back, so it keeps matching the camera and the icon.
                    mTorchEnabled = !mTorchEnabled;
                    try {
                        if (mTorchEnabled) {
                            // setRepeatingRequest replaces the current repeating preview request,
                            // so the new flash mode applies to every following preview frame, not
                            // just one.
                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
                            flashlightButton.setImageDrawable(drwblFlashlightOn);
                        } else {
                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
                            flashlightButton.setImageDrawable(drwblFlashlightOff);
                        }
                    } catch (CameraAccessException e) {
                        // The failure is only logged; the icon was not changed because the
                        // exception is thrown before setImageDrawable runs.
                        Utils.appendLog(TAG, e.getMessage());
                        mTorchEnabled = !mTorchEnabled;
                    }
                }
            });
        }
    }

    /**
     * Add the initial text view
     * @param activity  - Activity which the text view will reside
     * @param relativeLayout  - Relative Layout of view
     * @return - Text view added
     */
    public static View addInitialTextView(Activity activity, RelativeLayout relativeLayout, int cardType) {
        // Three paths: a non-null descriptor inflates its layout; otherwise a non-empty message
        // map configures a TextView; otherwise built-in text is used.
        InitialDescriptor desc = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();
        Map<String, Object> initialMessage = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();
        String message = "";
        View retVal;
        if (desc == null) {
            retVal = new TextView(activity);
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            if (initialMessage != null && !initialMessage.isEmpty()) {
                // The map must hold a String under "initialMessage"; a different type throws
                // ClassCastException here.
                message = (String) initialMessage.get("initialMessage");
                ((TextView) retVal).setText(message);
                ((TextView) retVal).setTextSize(33);
                ((TextView) retVal).setTextColor(Color.WHITE);
                ((TextView) retVal).setPadding(60, 15, 60, 15);
                ((TextView) retVal).setGravity(Gravity.CENTER);
                // Every type except a passport gets the text turned 90 degrees.
                if (cardType != CardType.PASSPORT) {
                    ((TextView) retVal).setRotation(90);
                }
                // The view is added to the layout before the colour entries are read, so a bad
                // colour entry throws after the view is already on screen.
                retVal.setLayoutParams(tvlp);
                relativeLayout.addView(retVal, tvlp);

                // apply background color
                int r = (int) initialMessage.get("backgroundColorRed");
                // Each colour entry is unboxed from Object: a missing key throws
                // NullPointerException and a non-Integer value throws ClassCastException.
                int g = (int) initialMessage.get("backgroundColorGreen");
                int b = (int) initialMessage.get("backgroundColorBlue");
                int a = (int) initialMessage.get("backgroundColorAlpha");

                // Each component is expected to be in the range 0 to 255. For example, a=128, r=0,
                // g=0, b=0 gives a half-transparent black.
                retVal.setBackgroundColor(Color.argb(a, r, g, b));
            } else {
                // Without a descriptor or message map, the built-in text depends on the card type,
                // and only the non-passport text is rotated.
                if (cardType == CardType.PASSPORT) {
                    message = "ALIGN AND TAP";
                    ((TextView) retVal).setText(message);
                    ((TextView) retVal).setTextSize(33);
                    ((TextView) retVal).setTextColor(Color.WHITE);
                    ((TextView) retVal).setPadding(60, 15, 60, 15);
                    ((TextView) retVal).setGravity(Gravity.CENTER);
                    retVal.setLayoutParams(tvlp);
                    relativeLayout.addView(retVal, tvlp);
                } else {
                    message = "TAP TO FOCUS";
                    ((TextView) retVal).setText(message);
                    ((TextView) retVal).setTextSize(33);
                    ((TextView) retVal).setTextColor(Color.WHITE);
                    ((TextView) retVal).setPadding(60, 15, 60, 15);
                    ((TextView) retVal).setGravity(Gravity.CENTER);
                    ((TextView) retVal).setRotation(90);
                    retVal.setLayoutParams(tvlp);
                    relativeLayout.addView(retVal, tvlp);
                }
            }
        } else {
            // The id is checked before inflating; the error text names
            // alignAndTapDescriptor.idLayout.
            if (desc.getIdLayout() == null) {
                throw new IllegalArgumentException("'" + "alignAndTapDescriptor.idLayout" + "' can not be null.");
            }

            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // Inflating with a null root drops the XML root's own layout parameters; centring
            // comes from tvlp in addView, and no rotation is applied to an inflated view.
            retVal = activity.getLayoutInflater()
                    .inflate(desc.getIdLayout(), null);
            relativeLayout.addView(retVal, tvlp);
        }
        return retVal;
    }
    /**
     * Same three-way choice as addInitialTextView, but this is an instance method, every path
     * leaves the view INVISIBLE, and the built TextView is always rotated 90 degrees whatever the
     * card type.
     */
    public View addFinalTextView(Activity activity, RelativeLayout relativeLayout) {
        View retVal;
        FinalDescriptor desc = NorrilinAndroidMobileSDKController.getInstance().getFinalDescriptor();
        Map<String, Object> finalMessage = NorrilinAndroidMobileSDKController.getInstance().getFinalMessage();
        String message = "";
        if (desc == null) {
            retVal = new TextView(activity);
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            if (finalMessage != null && !finalMessage.isEmpty()) {
                // The map must hold a String under "finalMessage".
                message = (String) finalMessage.get("finalMessage");
                ((TextView) retVal).setText(message);
                ((TextView) retVal).setTextSize(33);
                ((TextView) retVal).setTextColor(Color.WHITE);
                ((TextView) retVal).setPadding(60, 15, 60, 15);
                ((TextView) retVal).setGravity(Gravity.CENTER);
                ((TextView) retVal).setRotation(90);
                retVal.setLayoutParams(tvlp);
                // Hidden before it is added, so it is not drawn until something makes it visible.
                retVal.setVisibility(View.INVISIBLE);
                relativeLayout.addView(retVal, tvlp);

                // apply background color
                int r = (int) finalMessage.get("backgroundColorRed");
                // Same unboxing rule as the initial message: each colour key must hold an Integer,
                // and the view is already added when these are read.
                int g = (int) finalMessage.get("backgroundColorGreen");
                int b = (int) finalMessage.get("backgroundColorBlue");
                int a = (int) finalMessage.get("backgroundColorAlpha");

                retVal.setBackgroundColor(Color.argb(a, r, g, b));
            } else {
                // Built-in fallback when there is neither a descriptor nor a message map.
                message = "HOLD STEADY";
                ((TextView) retVal).setText(message);
                ((TextView) retVal).setTextSize(33);
                ((TextView) retVal).setTextColor(Color.WHITE);
                ((TextView) retVal).setPadding(60, 15, 60, 15);
                ((TextView) retVal).setGravity(Gravity.CENTER);
                ((TextView) retVal).setRotation(90);
                retVal.setLayoutParams(tvlp);
                retVal.setVisibility(View.INVISIBLE);
                relativeLayout.addView(retVal, tvlp);
            }
        }else {
            if (desc.getIdLayout() == null) {
                // The error text names holdSteadyDescriptor.idLayout.
                throw new IllegalArgumentException("'" + "holdSteadyDescriptor.idLayout" + "' can not be null.");
            }
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            retVal = activity.getLayoutInflater()
                    .inflate(desc.getIdLayout(), null);
            // An inflated custom layout is hidden as well, matching the built TextView paths.
            retVal.setVisibility(View.INVISIBLE);
            relativeLayout.addView(retVal, tvlp);
        }
        // The caller stores this as finalMessageView.
        return retVal;
    }
}
