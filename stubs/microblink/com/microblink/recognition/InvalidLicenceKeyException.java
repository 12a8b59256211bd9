/*
 * Stand-in for the barcode library's licence-key exception (com.microblink is not served);
 * written from the SDK's callers. RecognizerView.setLicenseKey throws it for every key.
 */
package com.microblink.recognition;

/**
 * Thrown when the barcode library refuses a licence key.
 */
public class InvalidLicenceKeyException extends Exception {

    public InvalidLicenceKeyException(String message) {
        super(message);
    }
}
