/*
 * Stand-in for the barcode library's metadata settings (com.microblink is not served); written
 * from the SDK's callers.
 */
package com.microblink.metadata;

/**
 * Which metadata a MetadataListener is to receive.
 */
public class MetadataSettings {

    /**
     * Stored only; no stub code reads these flags, while the library's view uses them to choose
     * which metadata it reports.
     */
    private boolean detectionMetadataAllowed = false;
    private ImageMetadataSettings imageMetadataSettings = new ImageMetadataSettings();

    public void setDetectionMetadataAllowed(boolean detectionMetadataAllowed) {
        this.detectionMetadataAllowed = detectionMetadataAllowed;
    }

    public void setImageMetadataSettings(ImageMetadataSettings imageMetadataSettings) {
        this.imageMetadataSettings = imageMetadataSettings;
    }

    /**
     * Which camera frames are reported as ImageMetadata.
     */
    public static class ImageMetadataSettings {

        private boolean successfulScanFrameEnabled = false;
        private boolean currentVideoFrameEnabled = false;

        /** The frame on which a scan succeeded. */
        public void setSuccessfulScanFrameEnabled(boolean enabled) {
            this.successfulScanFrameEnabled = enabled;
        }

        /** Every frame the camera delivers while scanning. */
        public void setCurrentVideoFrameEnabled(boolean enabled) {
            this.currentVideoFrameEnabled = enabled;
        }
    }
}
