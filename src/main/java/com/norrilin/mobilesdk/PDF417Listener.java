/*
 * Callback fired when PDF417 barcode capture times out, passing captured images.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;

import com.norrilin.mobilesdk.detect.PDF417.CameraPDF417;

public interface PDF417Listener {
    public void onBarcodeTimeOut(CameraPDF417 camera, Bitmap image, Bitmap payloadImage);
}
