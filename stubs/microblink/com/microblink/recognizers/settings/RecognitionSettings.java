/*
 * Stand-in for the barcode library's recognition settings (com.microblink is not served); written
 * from the SDK's callers.
 */
package com.microblink.recognizers.settings;

/**
 * The recognizers that a RecognizerView runs.
 */
public class RecognitionSettings {

    private RecognizerSettings[] recognizerSettingsArray = new RecognizerSettings[0];

    public void setRecognizerSettingsArray(RecognizerSettings[] recognizerSettingsArray) {
        this.recognizerSettingsArray = recognizerSettingsArray == null
                ? new RecognizerSettings[0] : recognizerSettingsArray.clone();
    }

    public RecognizerSettings[] getRecognizerSettingsArray() {
        return recognizerSettingsArray.clone();
    }
}
