/*
 * Stand-in for the barcode library's scan result listener (com.microblink is not served); written
 * from the SDK's callers.
 */
package com.microblink.view.recognition;

import com.microblink.recognizers.RecognitionResults;

/**
 * Receives the results when a scan is done.
 */
public interface ScanResultListener {
    void onScanningDone(RecognitionResults results);
}
