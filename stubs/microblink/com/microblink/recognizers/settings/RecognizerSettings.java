/*
 * Stand-in for the barcode library's recognizer settings base (com.microblink is not served);
 * written from the SDK's callers, which pass an array of them as an intent extra.
 */
package com.microblink.recognizers.settings;

import android.os.Parcelable;

/**
 * Settings of one recognizer. Parcelable, so that an array of them travels in an Intent.
 */
public abstract class RecognizerSettings implements Parcelable {

    /**
     * @return whether this recognizer can only work with a camera that focuses automatically
     */
    public abstract boolean requiresAutofocus();

    @Override
    public int describeContents() {
        return 0;
    }
}
