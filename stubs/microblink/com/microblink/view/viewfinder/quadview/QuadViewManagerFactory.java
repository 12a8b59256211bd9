/*
 * Stand-in for the barcode library's quad view factory (com.microblink is not served); written
 * from the SDK's callers.
 */
package com.microblink.view.viewfinder.quadview;

import com.microblink.view.recognition.RecognizerView;

public final class QuadViewManagerFactory {

    private QuadViewManagerFactory() {
    }

    /**
     * Adds a quad view over the camera preview of the given view, resting at the preset's corners,
     * and returns the manager that moves it.
     */
    public static QuadViewManager createQuadViewFromPreset(RecognizerView recognizerView, QuadViewPreset preset) {
        QuadView quadView = new QuadView(recognizerView.getContext(), preset.getDefaultQuad());
        recognizerView.addChildView(quadView, false);
        return new QuadViewManager(quadView, preset.getDefaultQuad());
    }
}
