/*
 * Stand-in for the barcode library's metadata base (com.microblink is not served); written from
 * the SDK's callers.
 */
package com.microblink.metadata;

/**
 * Something the library reports while scanning besides the result: a camera frame
 * (ImageMetadata) or a detection (DetectionMetadata).
 */
public abstract class Metadata {
}
