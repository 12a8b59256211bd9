/*
 * Stand-in for the barcode library's image metadata (com.microblink is not served); written from
 * the SDK's callers.
 */
package com.microblink.metadata;

import com.microblink.image.Image;

/**
 * A camera frame reported while scanning.
 */
public class ImageMetadata extends Metadata {

    private final Image image;

    public ImageMetadata(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}
