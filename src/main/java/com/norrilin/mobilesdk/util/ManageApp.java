package com.norrilin.mobilesdk.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ManageApp class.
 */
public class ManageApp extends Application {
    private static final String TAG = ManageApp.class.getName();
    /**
     * The eagerly created instance has no base context until onCreate replaces it, so preference
     * calls made before then fail.
     */
    private static ManageApp instance = new ManageApp();

    public static ManageApp getInstance() {
        if (instance == null)
            instance = new ManageApp();
        return instance;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

    }

    public Boolean loadBoolean(final String sKey) {
        // A missing key reads as true, not false.
        return getSharedPreferences().getBoolean(sKey, true);
    }

    public String loadStrings(final String sKey) {
        return getSharedPreferences().getString(sKey, "");
    }

    public int loadInt(final String sKey) {
        return getSharedPreferences().getInt(sKey, 0);
    }

    public void storeBoolean(final boolean saveData, final String key) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, saveData);
        // commit() writes synchronously and blocks the calling thread until the preferences are
        // saved to disk.
        editor.commit();
    }

    public void storeStrings(final String saveData, final String key) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, saveData);
        editor.commit();
    }

    public void storeInt(final int saveData, final String key) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, saveData);
        editor.commit();
    }

    /**
     * Return the object of SharedPreferences which is used to access the
     * application preferences
     *
     * @return the object of SharedPreferences
     */
    private SharedPreferences getSharedPreferences() {
        return getSharedPreferences(Constants.SHARED_OPTIONS_NAME, Constants.SHARED_PREFS_MODE);
    }

    /**
     * Gets the JSON array stored under the key as a byte array.
     *
     * @param json  the json object.
     * @param sKey  the key.
     * @return the byte[], or null if the array cannot be read.
     */
    public byte[] jsonarrayTobyte(final JSONObject json, final String sKey) {
        byte[] bytes = null;
        try {
            JSONArray jArray = json.getJSONArray(sKey);
            // Each element is narrowed to a byte, so 256 becomes 0 and -1 and 255 both become
            // 0xFF.
            bytes = new byte[jArray.length()];
            for (int j = 0; j < jArray.length(); j++) {
                bytes[j] = (byte) jArray.getInt(j);
            }
        } catch (JSONException e) {
            Utils.appendLog(TAG, e.getMessage());
            bytes = null;
        }
        return bytes;
    }

    /**
     * Creates a timestamped image file in the app's external "Files" directory. If the directory doesn't exist,
     * it is created. If it cannot be created, this method will return null.
     *
     * @return the newly created file.
     */
    private static File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
                + getInstance().getApplicationContext().getPackageName() + "/Files");
        File mediaImage = null;
        if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
            // The timestamp has minute precision, so two calls in the same minute return the same
            // path.
            String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
            String mImageName = "MI_" + timeStamp + ".jpg";
            mediaImage = new File(mediaStorageDir.getPath() + File.separator + mImageName);
        }
        return mediaImage;
    }
}
