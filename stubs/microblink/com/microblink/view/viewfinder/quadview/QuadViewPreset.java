/*
 * Stand-in for the barcode library's quad view presets (com.microblink is not served); written
 * from the SDK's callers.
 */
package com.microblink.view.viewfinder.quadview;

/**
 * Where a quad view rests when nothing is detected.
 */
public enum QuadViewPreset {
    /**
     * A tall band in the middle of a portrait screen, where a PDF417 barcode held along the
     * screen's long side lies: x from 0.25 to 0.75, y from 0.15 to 0.85 of the view.
     */
    DEFAULT_CORNERS_FROM_PDF417_SCAN_ACTIVITY(new float[] {0.25f, 0.15f, 0.75f, 0.15f, 0.75f, 0.85f, 0.25f, 0.85f});

    private final float[] defaultQuad;

    QuadViewPreset(float[] defaultQuad) {
        this.defaultQuad = defaultQuad;
    }

    float[] getDefaultQuad() {
        return defaultQuad.clone();
    }
}
