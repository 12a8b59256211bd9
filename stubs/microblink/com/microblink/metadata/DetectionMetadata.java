/*
 * Stand-in for the barcode library's detection metadata (com.microblink is not served); written
 * from the SDK's callers.
 */
package com.microblink.metadata;

import com.microblink.detectors.DetectorResult;

/**
 * A detection reported while scanning; its result is null when nothing was detected.
 */
public class DetectionMetadata extends Metadata {

    private final DetectorResult detectionResult;

    public DetectionMetadata(DetectorResult detectionResult) {
        this.detectionResult = detectionResult;
    }

    public DetectorResult getDetectionResult() {
        return detectionResult;
    }
}
