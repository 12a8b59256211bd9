/*
 * Stand-in for the barcode library's PDF417 scan result (com.microblink is not served); written
 * from the SDK's callers.
 */
package com.microblink.recognizers.blinkbarcode.pdf417;

import com.microblink.recognizers.BaseRecognitionResult;

/**
 * The text read from a PDF417 barcode.
 */
public class Pdf417ScanResult extends BaseRecognitionResult {

    private final String stringData;

    public Pdf417ScanResult(String stringData) {
        this.stringData = stringData;
    }

    public String getStringData() {
        return stringData;
    }
}
