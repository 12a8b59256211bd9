/*
 * Stand-in for the barcode library's recognition result base (com.microblink is not served);
 * written from the SDK's callers.
 */
package com.microblink.recognizers;

/**
 * Base of the results that the recognizers deliver when a scan is done.
 */
public abstract class BaseRecognitionResult {
}
