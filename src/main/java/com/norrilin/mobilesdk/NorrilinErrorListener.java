package com.norrilin.mobilesdk;

/**
 * Receives the errors of every SDK job as a code and a message.
 */
public interface NorrilinErrorListener {
    /**
     * One listener serves every job, so the code is what tells failures apart.
     */
    void didFailWithError(int code, String message);
}
