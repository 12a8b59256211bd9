/*
 * Builds a portrait camera screen for capturing a card image. onCreate reads the intent extras and
 * fills a black RelativeLayout with an optional bracket overlay, a centred initial prompt and a
 * hidden final prompt. It then inserts the camera preview at index 0, beneath those views, and
 * optionally adds a watermark and a flashlight toggle. Subclasses call onCreate(Bundle, Mode) from
 * their own onCreate, and the mode sets where the watermark and flashlight go and whether the
 * tablet flag is read. The preview's camera is shared by the flashlight listener and onDestroy,
 * and setHoldSteadyTextVisibility swaps the initial prompt for the final one.
 */
package com.norrilin.mobilesdk.detect;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.BackgroundStateListener;
import com.norrilin.mobilesdk.TaskState;
import com.norrilin.mobilesdk.util.Utils;
import com.norrilin.mobilesdk.util.WatermarkTextView;
import com.android.zcardcapture.ViewBracketsView;

import java.util.Map;

public abstract class CameraCardDetectActivityBase extends Activity implements CameraCardDetectBase, PictureTakenListener {

    private static final String TAG = CameraCardDetectActivityBase.class.getName();

	/**
	 * Chosen once by the subclass. MANUAL also reads the "tablet" extra and uses the bottom-right
	 * plain watermark and the top-right flashlight; AUTOMATIC uses the top-right WatermarkTextView
	 * and the top-left flashlight.
	 */
	public static enum Mode {
		MANUAL,
		AUTOMATIC
	}
	
	/**
	 * Null until onCreate(Bundle, Mode) stores the subclass's choice.
	 */
	private Mode mode = null;
    /**
     * Created at the end of addCameraManualViews; its mCamera is used by the flashlight listener
     * and released in onDestroy.
     */
    private CameraPreviewBase preview = null;
    private RelativeLayout mLayout;
    /**
     * Both prompt views are kept so setHoldSteadyTextVisibility can hide the first and show the
     * second.
     */
    private View initialMessageView;
    private View finalMessageView;

    /**
     * Stays false unless the mode is MANUAL and the "tablet" extra is true; a tablet then gets
     * brackets only when canShowBrackets is also true.
     */
    private boolean isTablet = false;
    /**
     * Stays -1 when the intent has no extras. With extras but no "cardType" key, Bundle.getInt
     * gives 0.
     */
    protected int cardType = -1;
    protected boolean isBackSide = false;
    
    /**
     * Tracks whether torch mode was last applied, so the next tap knows which way to switch and
     * which icon to show.
     */
    private boolean mTorchEnabled;
    private boolean showWatermark = false;
    private boolean showFlashlight;
    private Drawable drwblFlashlightOn;
    private Drawable drwblFlashlightOff;
    private ImageButton flashlightButton;
    private boolean canShowBrackets = false;
    
    private boolean showStatusBar;
    private boolean showActionBar;

    /**
     * Subclasses call this with their Mode instead of the framework onCreate(Bundle). All window
     * features and flags are set before setContentView, and the views are built before the preview
     * is added, so the order of steps matters.
     */
    protected void onCreate(Bundle savedInstanceState, Mode mode) {
        super.onCreate(savedInstanceState);
        this.mode = mode;
        
        
        // The two bar flags are read here, before anything else, because the window features below
        // must be requested before content is set.
        if(getIntent().getExtras() != null)
        {
        	this.showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
        	this.showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
        }
        
        if(showStatusBar)
        {
            View decorView = getWindow().getDecorView();
            // With the status bar kept, the layout still extends behind the navigation area, and
            // the action bar is shown or hidden by the second flag.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
            
            final ActionBar actionBar = getActionBar();
            if (showActionBar) {
                actionBar.show();
            }
            else {
                actionBar.hide();
            }
        }
        else {
            // Android requires requestWindowFeature before setContentView, so this branch must
            // stay ahead of setContentView below or the request throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        // Without extras the preview gets 0 for width and height.
        int width = 0;
        int height = 0;
        if(getIntent().getExtras() != null) {
        	width = getIntent().getExtras().getInt("width");
        	height = getIntent().getExtras().getInt("height");
        	if (Mode.MANUAL.equals(mode)) {
        	    isTablet = getIntent().getExtras().getBoolean("tablet");
        	}
        	cardType = getIntent().getExtras().getInt("cardType");
            // The default is true only when extras exist. With no extras the field keeps its
            // initial false, so no watermark is drawn.
            showWatermark = getIntent().getExtras().getBoolean("showWatermark", true);
        	showFlashlight = getIntent().getExtras().getBoolean("FLASHLIGHT", false);
        	isBackSide = getIntent().getExtras().getBoolean("isBackSide", false);
        	showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
        	showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
        	canShowBrackets = getIntent().getExtras().getBoolean("canShowBrackets", false);
        	
        }
        
    	mLayout = new RelativeLayout(this);
        mLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
        // Locks the screen to portrait, which the rotated prompt texts and bracket layout rely on.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // Brackets and prompts are added first; the preview only exists once this returns.
        addCameraManualViews(width, height);
        
        setContentView(mLayout);
        
        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Index 0 puts the preview at the bottom of the stacking order, so the brackets and
        // prompts added earlier draw on top of it.
        mLayout.addView(preview, 0, previewLayoutParams);
        
        // Watermark and flashlight are added last, so they sit above everything else.
        if (showWatermark)
        	setWatermarkText();
        
        if (showFlashlight)
        	setFlashlight();
    }

    
    /**
     * Both branches take margins from the controller singleton. MANUAL passes them as left, top,
     * right, bottom; the other mode passes them in reversed order (bottom, right, top, left) and
     * pins the view to the top instead of the bottom.
     */
    private void setWatermarkText() {
    	
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
    			RelativeLayout.LayoutParams.WRAP_CONTENT);

    	if (Mode.MANUAL.equals(mode))
    	{
			TextView textViewWatermark = new TextView(this);
			textViewWatermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
		    textViewWatermark.setTextColor(Color.WHITE);

			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());
			textViewWatermark.setLayoutParams(params);
			mLayout.addView(textViewWatermark);
		} 
    	else
    	{
    		WatermarkTextView textViewWatermark = new WatermarkTextView(this);
			textViewWatermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
    		textViewWatermark.setTextColor(Color.WHITE);

			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft());
			textViewWatermark.setLayoutParams(params);
			mLayout.addView(textViewWatermark);
		}
	}


    /**
     * Adds nothing when the device reports no camera flash feature. Otherwise the button starts
     * with the "off" icon, is placed by mode with controller margins, and its listener switches
     * the preview camera between torch and off.
     */
    private void setFlashlight() {
    	if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
    		drwblFlashlightOn = Utils.getDrawableFlashlightOn();
    		drwblFlashlightOff = Utils.getDrawableFlashlightOff();
    		flashlightButton = new ImageButton(this);
    		flashlightButton.setImageDrawable(drwblFlashlightOff);

    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		
			if (Mode.MANUAL.equals(mode)) {
	    		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
	    		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}

    		
    		params.setMargins(NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(),
    				NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(),
    				NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(),
    				NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom());

    		flashlightButton.setLayoutParams(params);
    		flashlightButton.bringToFront();
    		// Removes the default button background so only the icon drawable shows.
    		flashlightButton.setBackground(null);
    		mLayout.addView(flashlightButton);
    		
    		flashlightButton.setOnClickListener(new View.OnClickListener() {

				@Override
    			public void onClick(View v) {

    		        // The flag flips before the camera call. If setting the parameters throws, the
    		        // error is logged and the flag flips back, so it keeps matching the icon.
    		        mTorchEnabled = !mTorchEnabled;

    		        // Example: flag false, tap sets it true, setParameters throws, the message is
    		        // logged, the flag returns to false and the icon stays "off".
    		        if (mTorchEnabled) {
    		        	try {
    		        		Camera.Parameters params = preview.mCamera.getParameters();
    			            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    			            preview.mCamera.setParameters(params);
    			            // The preview is restarted after the new parameters are set. The icon
    			            // changes only once every camera call has succeeded.
    			            preview.mCamera.startPreview();
    			            flashlightButton.setImageDrawable(drwblFlashlightOn);
    		            } catch (Exception e) {
    		            	Utils.appendLog(TAG, e.getLocalizedMessage());
    		            	mTorchEnabled = !mTorchEnabled;
    					}
    		        } else {
    		        	try {
    		        		Camera.Parameters params = preview.mCamera.getParameters();
    			            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    			            preview.mCamera.setParameters(params);
    			            preview.mCamera.startPreview();
    			            flashlightButton.setImageDrawable(drwblFlashlightOff);
    		            } catch (Exception e) {
    		            	Utils.appendLog(TAG, e.getLocalizedMessage());
    		            	mTorchEnabled = !mTorchEnabled;
    					}
    		        }
        		}
    		});
    	}
	}
    
    /**
     * Builds the overlays in stacking order (brackets, initial prompt, final prompt) and then
     * creates the preview, which gets the bracket view so it can work with the framed area.
     */
    private void addCameraManualViews(int width, int height)
    {
        RelativeLayout.LayoutParams vfvp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        ViewBracketsView viewBracketsView = null;
        
        // Same as !isTablet || canShowBrackets: phones always get brackets, tablets only when
        // canShowBrackets is set. Otherwise viewBracketsView stays null and null is passed to the
        // preview.
        if ((isTablet && canShowBrackets) || (!isTablet)) {
            // The third argument is 0.637f for CardType.DRIVERS_LICENSE and 0.677f for every other
            // card type.
            viewBracketsView = new ViewBracketsView(this, null, cardType == CardType.DRIVERS_LICENSE ? 0.637f : 0.677f);
            viewBracketsView.setLayoutParams(vfvp);
            mLayout.addView(viewBracketsView, vfvp);
        }
        
        // The initial message follows the card type, so a passport (type 2) gets its upright text.
        initialMessageView =  CameraCardDetectActivityBase.addInitialTextView(this, mLayout, cardType);
        // The final prompt is added already hidden; it appears only through
        // setHoldSteadyTextVisibility.
        finalMessageView = addFinalTextView(this, mLayout);

        // The activity itself, which implements PictureTakenListener, is passed last, so captured
        // pictures come back to processPictureTaken in the subclass.
        preview = new CameraPreviewManual(this, 0, viewBracketsView, CameraPreviewBase.LayoutMode.FitToParent, getIntent(), width, height, this);
    }
    
    
    /**
     * Chooses among three sources. With a descriptor, its layout is inflated and centred. With no
     * descriptor and an empty or null message map, the built-in text is used: upright "ALIGN AND
     * TAP" for a passport, "TAP TO FOCUS" rotated 90 degrees for other types. With a message map,
     * its "initialMessage" text is used, rotated unless the type is passport, with a background
     * from the map. The added view is returned.
     */
    public static View addInitialTextView(Activity activity, RelativeLayout relativeLayout, int cardType) {
    	
        InitialDescriptor initialDescriptor =  NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();
        Map<String, Object> initialMessage = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();
    	RelativeLayout.LayoutParams tvlp;
    	View alignAndTapView;
    	
        if (initialDescriptor == null) {
            alignAndTapView = new TextView(activity);
        	tvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            
            if (initialMessage == null || initialMessage.isEmpty()) {

            	if (cardType == CardType.PASSPORT) {
    				((TextView)alignAndTapView).setText("ALIGN AND TAP");
    				((TextView)alignAndTapView).setTextSize(33f);
    				((TextView)alignAndTapView).setTextColor(Color.WHITE);
    				((TextView)alignAndTapView).setPadding(60, 15, 60, 15);
    				((TextView)alignAndTapView).setGravity(Gravity.CENTER);
    				
                    alignAndTapView.setLayoutParams(tvlp);
                    relativeLayout.addView(alignAndTapView, tvlp);
    			}
    			else {
    				((TextView)alignAndTapView).setText("TAP TO FOCUS");
    				((TextView)alignAndTapView).setTextSize(33f);
    				((TextView)alignAndTapView).setTextColor(Color.WHITE);
    				((TextView)alignAndTapView).setPadding(60, 15, 60, 15);
    				((TextView)alignAndTapView).setGravity(Gravity.CENTER);
    				((TextView)alignAndTapView).setRotation(90);
    				
                    alignAndTapView.setLayoutParams(tvlp);
                    relativeLayout.addView(alignAndTapView, tvlp);
    			}
            }
            else {
            	((TextView)alignAndTapView).setText((String)initialMessage.get("initialMessage"));
            	((TextView)alignAndTapView).setTextSize(33f);
            	((TextView)alignAndTapView).setTextColor(Color.WHITE);
            	((TextView)alignAndTapView).setPadding(60, 15, 60, 15);
            	((TextView)alignAndTapView).setGravity(Gravity.CENTER);
            	if (cardType != CardType.PASSPORT) {
            		((TextView)alignAndTapView).setRotation(90);
            	}
            	
                alignAndTapView.setLayoutParams(tvlp);
                relativeLayout.addView(alignAndTapView, tvlp);
                
    			// Each of the four colour keys must hold an Integer; a missing key unboxes null
    			// and throws.
    			int red = (Integer) initialMessage.get("backgroundColorRed");
    			int green = (Integer) initialMessage.get("backgroundColorGreen");
    			int blue = (Integer) initialMessage.get("backgroundColorBlue");
    			int alpha = (Integer) initialMessage.get("backgroundColorAlpha");
    			
    			// The arguments are in alpha, red, green, blue order, each in 0 to 255.
    			alignAndTapView.setBackgroundColor(Color.argb(alpha, red, green, blue));
            }
        } else {
            if (initialDescriptor.getIdLayout() == null) {
                // A descriptor without a layout id is rejected before anything is added to the
                // layout.
                throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
            }

        	tvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        	tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);

            // Inflated with no parent, so the centring params given to addView below are the ones
            // that apply.
            alignAndTapView = activity.getLayoutInflater().inflate(initialDescriptor.getIdLayout(), null);

            relativeLayout.addView(alignAndTapView, tvlp);
        }

        return alignAndTapView;
    }
    
    /**
     * Mirrors addInitialTextView, but every branch leaves the view GONE, and the built-in and map
     * texts are rotated 90 degrees for every card type. A descriptor must carry a layout id, and a
     * message map must hold the four Integer colour keys.
     */
    public View addFinalTextView(Activity activity, RelativeLayout relativeLayout) {
    	
        FinalDescriptor finalDescriptor =  NorrilinAndroidMobileSDKController.getInstance().getFinalDescriptor();
        Map<String, Object> finalMessage = NorrilinAndroidMobileSDKController.getInstance().getFinalMessage();
    	RelativeLayout.LayoutParams tvlp;
    	View holdSteadyView;
        if (finalDescriptor == null) {
            holdSteadyView = new TextView(activity);
        	tvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            
            if (finalMessage == null || finalMessage.isEmpty()) {

            		((TextView)holdSteadyView).setText("HOLD STEADY");
					((TextView)holdSteadyView).setTextSize(33f);
					((TextView)holdSteadyView).setTextColor(Color.WHITE);
					((TextView)holdSteadyView).setPadding(60, 15, 60, 15);
					((TextView)holdSteadyView).setGravity(Gravity.CENTER);
					((TextView)holdSteadyView).setRotation(90);
    				
					holdSteadyView.setLayoutParams(tvlp);
					holdSteadyView.setVisibility(View.GONE);
					
				relativeLayout.addView(holdSteadyView, tvlp);
            	
            }
            else {
            	((TextView)holdSteadyView).setText((String)finalMessage.get("finalMessage"));
				((TextView)holdSteadyView).setTextSize(33f);
				((TextView)holdSteadyView).setTextColor(Color.WHITE);
				((TextView)holdSteadyView).setPadding(60, 15, 60, 15);
				((TextView)holdSteadyView).setGravity(Gravity.CENTER);
				((TextView)holdSteadyView).setRotation(90);
    				
				holdSteadyView.setLayoutParams(tvlp);
				holdSteadyView.setVisibility(View.GONE);
				relativeLayout.addView(holdSteadyView, tvlp);
                
    			int red = (Integer) finalMessage.get("backgroundColorRed");
    			int green = (Integer) finalMessage.get("backgroundColorGreen");
    			int blue = (Integer) finalMessage.get("backgroundColorBlue");
    			int alpha = (Integer) finalMessage.get("backgroundColorAlpha");
    			
    			holdSteadyView.setBackgroundColor(Color.argb(alpha, red, green, blue));
    			
            }
        } else {
            if (finalDescriptor.getIdLayout() == null) {
                throw new IllegalArgumentException("'holdSteadyDescriptor.idLayout' can not be null.");
            }

        	tvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        	tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);

            holdSteadyView = activity.getLayoutInflater().inflate(finalDescriptor.getIdLayout(), null);
            // Hidden like the text variants, so a custom layout also waits for
            // setHoldSteadyTextVisibility.
            holdSteadyView.setVisibility(View.GONE);

            relativeLayout.addView(holdSteadyView, tvlp);
        }

        return holdSteadyView;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stops the timer that onPause starts, so a quick pause and resume cancel each other out
        // on the shared listener.
        BackgroundStateListener.getInstance().stopActivityTransitionTimer();
        
        // Outside cropping in MANUAL mode the final prompt is hidden again. The initial prompt is
        // not re-shown, because setHoldSteadyTextVisibility only changes it when passed VISIBLE.
        if(!AppContext.getInstance().isCropping() && mode == Mode.MANUAL) {
            setHoldSteadyTextVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        BackgroundStateListener.getInstance().startActivityTransitionTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The camera is released through the shared AppContext on every stop; onDestroy separately
        // releases the preview's own camera.
        AppContext.getInstance().releaseCamera();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // No fields are saved, so after recreation everything is rebuilt from the intent extras in
        // onCreate.
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null && preview.mCamera != null) {
            preview.mCamera.release();
        }
    }

    /**
     * When the back button is pressed, capture is canceled.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after super has begun finishing the activity. It marks the cropping task CANCELED
        // and calls the listener with two nulls; the listener is used without a null check here.
        AppContext.getInstance().setCroppingState(TaskState.CANCELED);
        NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCancelCapture(null, null);
    }
    
    /**
     * VISIBLE hides the initial prompt and shows the final one; GONE or INVISIBLE changes only the
     * final prompt. Example: VISIBLE then GONE leaves both prompts hidden.
     */
    public void setHoldSteadyTextVisibility(int visibility)
    {
    	if (initialMessageView != null && visibility == View.VISIBLE)
    		initialMessageView.setVisibility(View.GONE);
    	
        if (finalMessageView != null)
        	finalMessageView.setVisibility(visibility);
    }
}
