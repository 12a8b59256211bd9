/*
 * Receives captured picture bytes with their size and format, plus detection results with pixel
 * data.
 */
package com.norrilin.mobilesdk.detect;

import zallenix.zcard.ZCard;

public interface PictureTakenListener {
    void processPictureTaken(byte[] data, int width, int height, int format);
    void processDetected(int[] pixels, byte[] src, ZCard zcard);
}
