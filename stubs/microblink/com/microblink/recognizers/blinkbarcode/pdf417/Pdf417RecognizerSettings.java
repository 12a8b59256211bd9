/*
 * Stand-in for the barcode library's PDF417 recognizer settings (com.microblink is not served);
 * written from the SDK's callers.
 */
package com.microblink.recognizers.blinkbarcode.pdf417;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.settings.RecognizerSettings;

/**
 * Settings of the PDF417 recognizer.
 */
public class Pdf417RecognizerSettings extends RecognizerSettings {

    /** Also read barcodes printed light on dark. */
    private boolean inverseScanning = false;
    /** Also return barcodes whose error correction could not confirm every codeword. */
    private boolean uncertainScanning = false;
    /** Also read barcodes with no blank margin (quiet zone) around them. */
    private boolean nullQuietZoneAllowed = false;

    public Pdf417RecognizerSettings() {
    }

    protected Pdf417RecognizerSettings(Parcel in) {
        inverseScanning = in.readByte() != 0;
        uncertainScanning = in.readByte() != 0;
        nullQuietZoneAllowed = in.readByte() != 0;
    }

    public void setInverseScanning(boolean inverseScanning) {
        this.inverseScanning = inverseScanning;
    }

    public void setUncertainScanning(boolean uncertainScanning) {
        this.uncertainScanning = uncertainScanning;
    }

    public void setNullQuietZoneAllowed(boolean nullQuietZoneAllowed) {
        this.nullQuietZoneAllowed = nullQuietZoneAllowed;
    }

    /**
     * The rows of a PDF417 barcode are tall enough to be read at the distance a fixed-focus camera
     * keeps sharp, so this recognizer also runs without autofocus.
     */
    @Override
    public boolean requiresAutofocus() {
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (inverseScanning ? 1 : 0));
        dest.writeByte((byte) (uncertainScanning ? 1 : 0));
        dest.writeByte((byte) (nullQuietZoneAllowed ? 1 : 0));
    }

    public static final Parcelable.Creator<Pdf417RecognizerSettings> CREATOR = new Parcelable.Creator<Pdf417RecognizerSettings>() {
        @Override
        public Pdf417RecognizerSettings createFromParcel(Parcel in) {
            return new Pdf417RecognizerSettings(in);
        }

        @Override
        public Pdf417RecognizerSettings[] newArray(int size) {
            return new Pdf417RecognizerSettings[size];
        }
    };
}
