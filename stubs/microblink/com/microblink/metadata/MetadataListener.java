/*
 * Stand-in for the barcode library's metadata listener (com.microblink is not served); written
 * from the SDK's callers.
 */
package com.microblink.metadata;

/**
 * Receives the metadata allowed by the MetadataSettings it was registered with.
 */
public interface MetadataListener {
    void onMetadataAvailable(Metadata metadata);
}
