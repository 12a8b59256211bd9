/*
 * Runs the card detector on a captured JPEG in the background, crops and scales the detected
 * region, and delivers it either to the controller's listeners or to a BarcodeCroppingListener
 * supplied by the caller. doInBackground writes the JPEG to an app-private temp file, decodes it
 * into originalCapture and, only if the write succeeded, calls cardCropAndScale, which reads that
 * same file back, detects and crops with ZCard, scales to resizeWidth and deletes the file. The
 * saved file is the hand-off between saveBitmap and cardCropAndScale, so saving must come first.
 * onPostExecute applies a device-specific rotation and then reports through the path chosen by
 * hasInternalListener.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.detect.PDF417.BarcodeCroppingListener;
import com.norrilin.mobilesdk.util.Utils;

import zallenix.zcard.ZCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This AsyncTask will be running in background and will handle request of
 * cropping PDF417 Barcode
 * 
 * 
 */
public class CroppingTaskPDF417 extends CroppingTaskBase {

    private final static String TAG = CroppingTaskPDF417.class.getName();

    /**
     * When true, results go only to internalBarcodeListener and the controller's listeners are
     * neither started nor notified.
     */
    private boolean hasInternalListener = false;

    private BarcodeCroppingListener internalBarcodeListener = null;

    /**
     * Instantiate an instance of this class.
     *
     * @param photo
     *            the captured JPEG image.
     * @param imageSize
     *            the width the cropped barcode is scaled to.
     */
    public CroppingTaskPDF417(Activity norrilinActivity, byte[] photo,
                              int imageSize) {

        this.norrilinActivity = norrilinActivity;
        hasInternalListener = false;
        this.photo = photo;
        this.resizeWidth = imageSize;
        internalBarcodeListener = null;
    }

    /**
     * hasInternalListener selects the reporting path; listner may be null, in which case an
     * internal run reports nothing.
     */
    public CroppingTaskPDF417(BarcodeCroppingListener listner,
                              Activity norrilinActivity, boolean hasInternalListener, byte[] photo,
                              int imageSize) {

        this.photo = photo;
        this.norrilinActivity = norrilinActivity;
        this.hasInternalListener = hasInternalListener;
        this.resizeWidth = imageSize;
        internalBarcodeListener = listner;
    }

    @Override
    protected void onPreExecute() {

        // Runs on the UI thread before the background work starts.
        if (!hasInternalListener) {
            callCssnCardCroppingListenerOnStart(norrilinActivity);
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        // Currently, at this point we are in background thread working task.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // Written first because cardCropAndScale reads its input from the temp file, not from the
        // byte array.
        boolean bitmapSavedSuccessfully = saveBitmap(this.photo);

        if (this.photo != null) {

            originalCapture = BitmapFactory.decodeByteArray(this.photo, 0,
                    this.photo.length);
        }
        // Clearing the reference after decoding lets the JPEG bytes be collected before the crop
        // step allocates its pixel buffers.
        this.photo = null;
        // If the write failed no crop is attempted and croppedCard stays null, so listeners
        // receive null.
        if (!bitmapSavedSuccessfully) {

            if (croppedCard != null) {
                croppedCard.recycle();
            }
            croppedCard = null;

        } else {
            cardCropAndScale(resizeWidth);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        /**
         * On Nexus 5X devices the cropped image is rotated according to the
         * display rotation.
         */
        if (croppedCard != null && Build.MODEL.equalsIgnoreCase("Nexus 5X")) {

            int orientation = 90;
            WindowManager mWindowManager = (WindowManager) norrilinActivity
                    .getSystemService(Activity.WINDOW_SERVICE);
            Display display = mWindowManager.getDefaultDisplay();

            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    orientation = 180;
                    break;
                case Surface.ROTATION_90:
                    orientation = 270;
                    break;
                case Surface.ROTATION_180:
                    orientation = 0;
                    break;
                case Surface.ROTATION_270:
                default:
                    orientation = 90;
                    break;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            croppedCard = Bitmap.createBitmap(croppedCard, 0, 0,
                    croppedCard.getWidth(), croppedCard.getHeight(), matrix,
                    true);
        }

        if (!hasInternalListener) {

            if (!NorrilinAndroidMobileSDKController.getInstance()
                    .canCaptureOriginalImage()) {

                if (originalCapture != null) {
                    originalCapture.recycle();
                    originalCapture = null;
                }

            }

            // Requested and detected type are both DRIVERS_LICENSE, so the type check always
            // passes and the three-argument callback runs with isFrontCard, which this class never
            // sets and so stays false.
            callNorrilinCardCroppingListenerOnFinish(norrilinActivity, croppedCard,
                    isFrontCard, CardType.DRIVERS_LICENSE, CardType.DRIVERS_LICENSE);
            // Here the cropped card is reported before the original capture, the reverse of the
            // manual task.
            callNorrilinOriginalCaptureListenerOnFinish(norrilinActivity,
                    originalCapture);
            originalCapture = null;

        } else {

            // On this path originalCapture is passed nowhere; only the cropped bitmap, or null,
            // reaches the listener.
            if (internalBarcodeListener != null)
                internalBarcodeListener.onCroppingBarcodeSideFinished(croppedCard);

        }

        croppedCard = null;
    }

    private void savetodisk(byte[] data) {
        String path = Environment.getExternalStorageDirectory().toString();

        File mFolder = new File(path + "/" + TEMP_FOLDER_NAME);
        if (!mFolder.exists()) {
            mFolder.mkdirs();
        }

        SimpleDateFormat dateformat = new SimpleDateFormat(
                "yyyy-MM-dd-HH-mm-ss");
        String currentTime = dateformat.format(new Date());

        FileOutputStream outStream = null;

        // Write to SD Card
        try {
            File outFile = new File("/sdcard/data/barcode.jpg");
            if (!outFile.getParentFile().exists())
                outFile.getParentFile().mkdirs();

            if (!outFile.exists())
                outFile.createNewFile();

            outStream = new FileOutputStream(outFile);
            outStream.write(data);

            outStream.close();

        } catch (IOException e) {
            Utils.appendLog("PictureDemo", "Exception in photoCallback");
        } finally {

            if (outStream != null) {
                try {
                    outStream.close();
                    outStream.flush();
                } catch (IOException e) {
                }

            }

        }
    }

    /**
     * Writes the bytes to TEMP_PHOTO_FILENAME inside the app-private TEMP_FOLDER_NAME directory,
     * the same path cardCropAndScale reads back and deletes, and returns whether the write
     * completed.
     */
    protected boolean saveBitmap(byte[] data) {
        long start = System.currentTimeMillis();

        File destination = norrilinActivity.getDir(
                CroppingTaskBase.TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
        File photofile = new File(destination,
                CroppingTaskBase.TEMP_PHOTO_FILENAME);

        if (photofile.exists()) {
            photofile.delete();
        }
        boolean success = false;

        FileOutputStream outStream = null;

        // Write to the app's private temp folder
        try {

            outStream = new FileOutputStream(photofile);
            outStream.write(data);
            // Set only after write returns, so an IOException while opening or writing leaves the
            // result false.
            success = true;

        } catch (IOException e) {

            Utils.appendLog(TAG, "Exception while saving the photo ..");

        } finally {

            if (outStream != null) {
                try {
                    outStream.close();
                    outStream.flush();
                } catch (IOException e) {

                }

            }

        }
        return success;
    }

    /**
     * Reads the saved JPEG back from the temp file, decodes it, runs the detector on its ARGB
     * pixels, then crops and scales the result into croppedCard; the temp file is deleted in
     * finally whether or not detection succeeds, so each saved photo is processed once.
     */
    private void cardCropAndScale(int requestedSize) {

        long start;
        int result;

        start = System.currentTimeMillis();

        // Requests a collection before decoding the full image and allocating a width*height int
        // array, e.g. 4,000,000 ints for a 2000x2000 photo.
        System.gc();

        int mPhotoWidth = 0;
        int mPhotoHeight = 0;

        croppedCard = null;
        ZCard card = null;
        FileInputStream inputStream = null;

        try {

            card = new ZCard();
            card.create();

            File destination = norrilinActivity.getDir(TEMP_FOLDER_NAME,
                    Context.MODE_PRIVATE);
            File photoFile = new File(destination, TEMP_PHOTO_FILENAME);

            try {

                inputStream = new FileInputStream(photoFile);
            } catch (FileNotFoundException e) {

            }
            Bitmap bm = BitmapFactory.decodeStream(inputStream);
            int width = bm.getWidth();
            int height = bm.getHeight();

            int[] pixels = new int[width * height];

            if (pixels != null) {

                bm.getPixels(pixels, 0, width, 0, 0, width, height);
                // The detector returns 1 when a card is found; any other result leaves croppedCard
                // null.
                result = card.detectBuffer(pixels, width, height);

                // 1 -> Card detected
                if (1 == result) {

                    // crop returns ARGB ints, copied into a new ARGB_8888 bitmap of the reported
                    // crop size.
                    pixels = card.crop(requestedSize);
                    mPhotoWidth = card.getCropWidth();
                    mPhotoHeight = card.getCropHeight();

                    if (null != pixels && 0 != mPhotoWidth && 0 != mPhotoHeight) {
                        croppedCard = Bitmap.createBitmap(mPhotoWidth,
                                mPhotoHeight, Bitmap.Config.ARGB_8888);
                        croppedCard.setPixels(pixels, 0, mPhotoWidth, 0, 0,
                                mPhotoWidth, mPhotoHeight);
                    }

                    if (requestedSize != 0) {

                        // Same aspect-preserving scale as the manual task: a 1000x400 crop with
                        // requestedSize 500 gives (int)(500 / 2.5) = 200.
                        int recommendedHeight = (int) (requestedSize / ((float) mPhotoWidth / mPhotoHeight));
                        croppedCard = Bitmap.createScaledBitmap(croppedCard,
                                requestedSize, recommendedHeight, false);
                    }
                }
            }

        } catch (Exception ex) {

            Utils.appendLog(TAG, ex.getMessage());

        } finally {
            try {
                // Cleanup runs even after an exception, removing the temp photo and closing the
                // stream.
                File destination = norrilinActivity.getDir(TEMP_FOLDER_NAME,
                        Context.MODE_PRIVATE);
                File photoFile = new File(destination, TEMP_PHOTO_FILENAME);
                photoFile.delete();

                if (inputStream != null)
                    inputStream.close();

            } catch (IOException ex) {
                // No need to catch this
            }
            // Released here so that an error escaping the try, such as running out of memory,
            // still frees the native card resources.
            card.release();
        }
    }

}
