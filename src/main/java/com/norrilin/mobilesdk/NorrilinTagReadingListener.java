package com.norrilin.mobilesdk;

import android.graphics.Bitmap;

/**
 * Callback for reading a passport's NFC chip.
 */
public interface NorrilinTagReadingListener {
    void tagReadSucceeded(NorrilinNFCCardDetails cardDetails, Bitmap faceImage, Bitmap signatureImage);

    /**
     * A failed read gives only a message, with no card details or images.
     */
    void tagReadFailed(String message);
}
