package com.norrilin.mobilesdk.util;

import android.content.Context;

/**
 * Constants shared by the SDK's utilities.
 */
public class Constants {
    /**
     * The shared preferences file name; if it is renamed, options saved under the old name are no
     * longer read.
     */
    public static final String SHARED_OPTIONS_NAME = "norrilin_mobile_sdk_options";
    public static final int SHARED_PREFS_MODE = Context.MODE_PRIVATE;

    /**
     * Device models (Build.MODEL) whose camera focus fails with the barcode library's default
     * camera API; on them the legacy camera API is forced. None is known to this build.
     */
    public static final String[] FOCUS_ISSUE_MODELS = {};
}
