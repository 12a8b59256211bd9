/*
 * Stand-in for the barcode library's recognition results (com.microblink is not served); written
 * from the SDK's callers.
 */
package com.microblink.recognizers;

/**
 * The results of one finished scan, one per recognizer that recognized something.
 */
public class RecognitionResults {

    private final BaseRecognitionResult[] recognitionResults;

    public RecognitionResults(BaseRecognitionResult[] recognitionResults) {
        this.recognitionResults = recognitionResults == null
                ? new BaseRecognitionResult[0] : recognitionResults.clone();
    }

    public BaseRecognitionResult[] getRecognitionResults() {
        return recognitionResults.clone();
    }
}
