/*
 * Stand-in for the barcode library's camera operation callback (com.microblink is not served);
 * written from the SDK's callers.
 */
package com.microblink.hardware;

/**
 * Tells whether an asynchronous camera operation (such as a torch change) succeeded.
 */
public interface SuccessCallback {
    void onOperationDone(boolean success);
}
