/*
 * Callback contract a client implements to receive capture events: the original frame, cropped
 * front or back images with a card mode, a decoded PDF417 string, cancellation, or a barcode
 * timeout with the captured bitmaps.
 */
package com.norrilin.mobilesdk;

import android.app.Activity;
import android.graphics.Bitmap;

public interface CardCroppingListener {
    void onCardImageCaptured();

    void onOriginalCapture(Bitmap originalImage);

    void onCancelCapture(Bitmap originalCard, Bitmap faceCard);

    void onCardCroppingStart(Activity activity);

    void onCardCroppingFinish(Bitmap croppedCardImage, boolean isFrontCard, int cardMode);

    void onCardCroppingFinish(Bitmap croppedCardImage, int cardMode);

    void onPDF417Finish(String barcodeString);

    void onBarcodeTimeOut(Bitmap originalCard, Bitmap faceCard);
}
