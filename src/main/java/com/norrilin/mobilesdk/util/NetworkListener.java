package com.norrilin.mobilesdk.util;

/**
 * Receives the body and HTTP status code of a finished web service request.
 */
public interface NetworkListener {
    /**
     * In the tests a failed request reports code 4 with its error text.
     */
    void networkRequestCompleted(String result, int code);
}
