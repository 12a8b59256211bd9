/*
 * Stand-in for the barcode library's recognizer settings helpers (com.microblink is not served);
 * written from the SDK's callers.
 */
package com.microblink.recognizers.settings;

import java.util.ArrayList;
import java.util.List;

public final class RecognizerSettingsUtils {

    private RecognizerSettingsUtils() {
    }

    /**
     * @return the given settings without those whose recognizer needs autofocus, in their order
     */
    public static RecognizerSettings[] filterOutRecognizersThatRequireAutofocus(RecognizerSettings[] settingsArray) {
        List<RecognizerSettings> kept = new ArrayList<RecognizerSettings>();
        if (settingsArray != null) {
            for (RecognizerSettings settings : settingsArray) {
                if (settings != null && !settings.requiresAutofocus()) {
                    kept.add(settings);
                }
            }
        }
        return kept.toArray(new RecognizerSettings[kept.size()]);
    }
}
