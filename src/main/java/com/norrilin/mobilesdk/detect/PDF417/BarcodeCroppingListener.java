package com.norrilin.mobilesdk.detect.PDF417;

import android.graphics.Bitmap;

/**
 *  This interface will be called automatically when Barcode finished cropping
 * */
public interface BarcodeCroppingListener {
    /**
     *  This interface will be called automatically when Barcode finished cropping
     * 
     * @param cropedBitmap bitmap of barcode image. It will be null if the cropping fails
     * */
    void onCroppingBarcodeSideFinished(Bitmap cropedBitmap);
}
