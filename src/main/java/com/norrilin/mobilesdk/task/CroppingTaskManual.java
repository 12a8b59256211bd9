/*
 * Crops a document from one raw camera frame in the background and reports both the full frame and
 * the cropped card. onPreExecute raises the cropping flag, doInBackground runs cardCropAndScale at
 * maximum thread priority, and onPostExecute adjusts and reports the results. cardCropAndScale
 * decodes the frame into originalCapture, runs ZCard detection on NV21 data, records whether a
 * passport or another document was found, then crops, scales to the requested width and sets the
 * bitmap DPI. onPostExecute may drop the original, rotates bitmaps on one device model and passes
 * them to the base-class finish helpers.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.detect.ImageProcessing;
import com.norrilin.mobilesdk.util.Utils;

import zallenix.zcard.Converter;
import zallenix.zcard.ZCard;

public class CroppingTaskManual extends CroppingTaskBase {

    private final static String TAG = CroppingTaskManual.class.getName();

    /**
     * Starts equal to cardType, so when nothing is detected the type check in the base passes and
     * the listener receives a null bitmap instead of a wrong-type error.
     */
    private int detectedCardType = 0;

    private int frameWidth;
    private int frameHeight;
    private int pictureFormat = ImageFormat.NV21;
    /**
     * Read once at construction; when true, cardCropAndScale replaces the requested width and card
     * type with values matching the detected document.
     */
    private boolean isAssureIDWebService = false;

    public CroppingTaskManual(Activity norrilinActivity, byte[] photo, int imageSize, int width, int height, int cardType, boolean isFrontCard, int pictureFormat) {

        this.norrilinActivity = norrilinActivity;
        this.originalPhoto = photo;
        this.resizeWidth = imageSize;
        this.cardType = cardType;
        this.detectedCardType = cardType;
        this.isFrontCard = isFrontCard;
        this.frameWidth = width;
        this.frameHeight = height;
        this.pictureFormat = pictureFormat;
        this.isAssureIDWebService = NorrilinAndroidMobileSDKController.getInstance().isAssureIDWS();

    }

    @Override
    protected void onPreExecute() {

        // This method will immediately be called by UI part.
        callCssnCardCroppingListenerOnStart(norrilinActivity);
    }

    @Override
    protected Void doInBackground(String... params) {
        // Currently, at this point we are in background thread working task.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        cardCropAndScale(resizeWidth);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);


        // Unless the controller allows original captures, the full frame is released here, so
        // onOriginalCapture later receives null.
        if(!NorrilinAndroidMobileSDKController.getInstance().canCaptureOriginalImage()) {

            if(originalCapture != null)  {
                originalCapture.recycle();
                originalCapture = null;
            }
        }

        // On this one device model every non-passport crop and the original capture are turned 180
        // degrees.
        if(Build.MODEL.equalsIgnoreCase("Nexus 5X")){
            Matrix matrix = new Matrix();
            matrix.postRotate(180);

            if(croppedCard != null && cardType != CardType.PASSPORT)
                croppedCard = Bitmap.createBitmap(croppedCard, 0, 0, croppedCard.getWidth(), croppedCard.getHeight(), matrix, true);

            if(originalCapture != null)
                originalCapture =  Bitmap.createBitmap(originalCapture, 0, 0, originalCapture.getWidth(), originalCapture.getHeight(), matrix, true);
        }

        // Licence and medical crops are turned again by an angle chosen from the display rotation,
        // on top of the 180 degrees above; at ROTATION_90 that is 180 + 270 = 450, a net 90-degree
        // turn.
        if(croppedCard != null && Build.MODEL.equalsIgnoreCase("Nexus 5X") && (cardType == CardType.DRIVERS_LICENSE
                || cardType == CardType.MEDICAL_INSURANCE)) {

            int degree = 90;

            WindowManager mWindowManager  = (WindowManager) norrilinActivity.getSystemService(Activity.WINDOW_SERVICE);
            Display display = mWindowManager.getDefaultDisplay();

            switch ( display.getRotation() ) {
                case Surface.ROTATION_0:
                    degree = 180;
                    break;
                case Surface.ROTATION_90:
                    degree = 270;
                    break;
                case Surface.ROTATION_180:
                    degree = 0;
                    break;
                case Surface.ROTATION_270:
                    degree = 90;
                    break;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(degree);

            croppedCard = Bitmap.createBitmap(croppedCard, 0, 0, croppedCard.getWidth(), croppedCard.getHeight(), matrix, true);
        }

        // The original capture is reported before the cropped card; both helpers finish the
        // activity and clear the cropping flag.
        callNorrilinOriginalCaptureListenerOnFinish(norrilinActivity, originalCapture);

        callNorrilinCardCroppingListenerOnFinish(norrilinActivity, croppedCard, isFrontCard, cardType,detectedCardType);
        // Dropped after both helpers have taken the bitmaps, so the task keeps no image references
        // once done.
        croppedCard = null;
        originalCapture = null;
        originalPhoto = null;
        ImageProcessing.freeMemory();
    }

    private void cardCropAndScale(int requestedSize) {

        croppedCard = null;
        ZCard card = null;

        try {

            card = new ZCard();
            card.create();

            int result;

            // NV21 frames go straight to the detector at the given frame size; other formats are
            // decoded, read back as ARGB ints and converted to NV21 at the decoded bitmap's own
            // size, e.g. 1920x1080 needs a 2,073,600-int array.
            if(pictureFormat == ImageFormat.NV21) {

                originalCapture = ImageProcessing.convertNV21BytesToBMP(originalPhoto , frameWidth,frameHeight);
                result = card.detectBufferNV21(originalPhoto, frameWidth, frameHeight);

            } else { // other formats are decoded and converted to NV21

                originalCapture = ImageProcessing.convertNV21BytesToBMP(originalPhoto , 0,0);

                int imageWidth = originalCapture.getWidth();
                int imageHeight = originalCapture.getHeight();

                final int[] rgb = new int[imageWidth * imageHeight];
                originalCapture.getPixels(rgb, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                final byte[] nv21 = Converter.RGB2NV21(rgb, imageWidth, imageHeight);

                result = card.detectBufferNV21(nv21, imageWidth, imageHeight);
            }

            ImageProcessing.freeMemory();

            // 1 -> Card detected
            if (1 == result) {

                if(card.getCardType() == ZCard.CardType.passport) {
                    detectedCardType = CardType.PASSPORT;
                } else {
                    detectedCardType = CardType.DRIVERS_LICENSE;
                }

                // With the AssureID web service, crop width and card type follow the detected document
                if(isAssureIDWebService) {

                    if(card.getCardType() == ZCard.CardType.passport) {

                        requestedSize = DEFAULT_CROP_PASSPORT_WIDTH;
                        cardType = CardType.PASSPORT;


                    } else {
                        requestedSize = 2024;
                        cardType = CardType.DRIVERS_LICENSE;
                    }
                }


                // Width and height are read from the detector after cropping and must both be
                // non-zero for a bitmap to be built.
                byte[] pixels = card.cropNV21(requestedSize);
                int mPhotoWidth = card.getCropWidth();
                int mPhotoHeight = card.getCropHeight();

                if (null != pixels && 0 != mPhotoWidth && 0 != mPhotoHeight) {
                    croppedCard = ImageProcessing.convertNV21BytesToBMP(pixels, mPhotoWidth, mPhotoHeight);
                }

                // Height keeps the crop's aspect ratio: an 800x500 crop with requestedSize 1250
                // has ratio 1.6, giving (int)(1250 / 1.6) = 781.
                if (requestedSize != 0) {
                    int recommendedHeight = (int) (requestedSize / ((float) mPhotoWidth / mPhotoHeight));
                    croppedCard = Bitmap.createScaledBitmap(croppedCard, requestedSize, recommendedHeight, false);
                }

                if (croppedCard != null) {
                    // Uses cardType, which under isAssureIDWS() may just have been changed to
                    // match the detection.
                    croppedCard = ImageProcessing.setDpi(croppedCard, cardType);
                }

                ImageProcessing.freeMemory();
            }

        } catch(Exception ex) {
            Utils.appendLog(TAG, ex.getMessage());
        } finally {
            card.release();
            ImageProcessing.freeMemory();
        }
    }
}
