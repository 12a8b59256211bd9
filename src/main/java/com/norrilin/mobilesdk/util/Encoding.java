/*
 * Encodes bytes as Base64 using Android's DEFAULT flags, which wrap output lines.
 */
package com.norrilin.mobilesdk.util;

import android.util.Base64;

class Encoding {

    public static String EncodeBase64(byte[] rawData) {
        return Base64.encodeToString(rawData, Base64.DEFAULT);
    }
}
