/*
 * Stand-in for the barcode library's quad view manager (com.microblink is not served); written
 * from the SDK's callers.
 */
package com.microblink.view.viewfinder.quadview;

import com.microblink.detectors.quad.QuadDetectorResult;

/**
 * Moves a quad view between its resting corners and the corners of a detection.
 */
public class QuadViewManager {

    private final QuadView quadView;
    private final float[] defaultQuad;

    QuadViewManager(QuadView quadView, float[] defaultQuad) {
        this.quadView = quadView;
        this.defaultQuad = defaultQuad;
    }

    public void animateQuadToDefaultPosition() {
        quadView.animateTo(defaultQuad);
    }

    public void animateQuadToDetectionPosition(QuadDetectorResult detectorResult) {
        quadView.animateTo(detectorResult.getQuad());
    }
}
