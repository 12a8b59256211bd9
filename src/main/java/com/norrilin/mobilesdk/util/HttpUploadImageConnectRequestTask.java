/*
 * Compresses a card image to JPEG, stamps a DPI value chosen from card type and device width into
 * its header, writes it to the app cache, and POSTs it with Basic credentials to the document's
 * image endpoint under the cloud URL. The constructor captures the image, side and credentials.
 * setCloudUrl and setListener are called before execute. doInBackground does the work on a worker
 * thread and sets codeError, then onPostExecute hands the result string and codeError to the
 * listener on the main thread.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The HttpUploadImageConnectRequestTask class.
 */
public class HttpUploadImageConnectRequestTask extends AsyncTask<String, String, String> {

    private static final String TAG = HttpUploadImageConnectRequestTask.class.getName();

    /**
     * JPEG quality passed to Bitmap.compress on its 0–100 scale; lower values give a smaller
     * upload.
     */
    private static final int SENT_IMAGE_QUALITY_JPEG_COMPRESSION = 50;
    private static final String IMAGE_FILE_NAME = "CardPhoto";
    /**
     * Built in the constructor from IMAGE_FILE_NAME plus side, so side 1 gives "CardPhoto1.jpeg".
     * Each side therefore has its own cache file, and later uploads of that side reuse it.
     */
    private String imageFileName;
    private Context context;
    private int cardType;
    private Bitmap image;
    private int side = 0;
    /**
     * Status handed to the listener: it stays 200 after a 201 upload and becomes 0 when there is
     * no network, 4 for failures and 5 for timeouts.
     */
    private int codeError = 200;

    private String connectUsername;
    private String connectPassword;
    private String instanceID;

    /**
     * Replaced in doInBackground by a client with explicit timeouts before any call is made.
     */
    private OkHttpClient client = new OkHttpClient();

    protected NetworkListener networkListener;
    private String cloudUrl;

    /**
     * Writes the target DPI into the JFIF header of the JPEG data.
     */
    private static byte[] setDpi(byte[] jpeg_data, int cardType) {
        // Needs more than 17 bytes because bytes 13 to 17 are overwritten. Shorter data, including
        // the empty array produced from a null image, is returned unchanged.
        if (null != jpeg_data && jpeg_data.length > 17) {
            // dpi starts at 300 and is overridden only for exact device widths matched per card
            // type; any other width or card type keeps 300.
            int deviceWidth = NorrilinAndroidMobileSDKController.getInstance().getWidth();
            int dpi = 300;

            if (cardType == CardType.DRIVERS_LICENSE) {
                if (deviceWidth == 1250) {
                    dpi = 370;
                } else if (deviceWidth == 2024) {
                    dpi = 600;
                }
            } else if (cardType == CardType.MEDICAL_INSURANCE) {
                if (deviceWidth == 1500) {
                    dpi = 444;
                }
            } else if (cardType == CardType.PASSPORT) {
                if (deviceWidth == 1478) {
                    dpi = 300;
                }
            }

            // Assumes a JFIF APP0 segment right after the start marker, where byte 13 is the
            // density unit (1 means dots per inch) and bytes 14–15 and 16–17 are the big-endian X
            // and Y densities. For dpi 300, both pairs become 0x01, 0x2C.
            jpeg_data[13] = 0x01;
            jpeg_data[14] = (byte) (dpi >> 8);
            jpeg_data[15] = (byte) (dpi & 0xff);
            jpeg_data[16] = (byte) (dpi >> 8);
            jpeg_data[17] = (byte) (dpi & 0xff);
        }

        return jpeg_data;
    }

    /**
     * side is used both in the cache file name and in the side query parameter, and instanceID
     * selects the document in the upload URL.
     */
    public HttpUploadImageConnectRequestTask(Context context, Bitmap img, int side, int cardType, String instanceID, String connectUsername, String connectPassword) {
        super();
        this.context = context;
        this.cardType = cardType;
        this.image = img;
        this.side = side;
        this.connectUsername = connectUsername;
        this.connectPassword = connectPassword;
        this.instanceID = instanceID;
        imageFileName = IMAGE_FILE_NAME + side + ".jpeg";
    }

    /**
     * Base of the upload URL. It is concatenated as is, so it must be set before execute.
     */
    public void setCloudUrl(String cloudUrl) {
        this.cloudUrl = cloudUrl;
    }

    protected void setCardType(int cardType) {
        this.cardType = cardType;
    }

    /**
     * Sets the network listener.
     *
     * @param listener the new network listener
     */
    public void setListener(NetworkListener listener) {
        this.networkListener = listener;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the main thread after doInBackground, so codeError already holds the value set
        // there.
        if (networkListener != null) {
            networkListener.networkRequestCompleted(result, codeError);
        }
    }

    @Override
    protected String doInBackground(String... uri) {
        String responseString;
        // No request is attempted without a network; the listener gets code 0 and this fixed error
        // string.
        if (!Utils.isNetworkAvailable(context)) {
            codeError = 0;
            responseString = "CSSNProcessingErrorCouldNotReachServer";
        } else {
            try {
                // The JPEG goes through a cache file because the request body below is built from
                // a File.
                File file = new File(context.getCacheDir(), imageFileName);
                file.createNewFile();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // With a null image nothing is compressed, and an empty file is uploaded.
                if(image!=null){
                    image.compress(Bitmap.CompressFormat.JPEG, SENT_IMAGE_QUALITY_JPEG_COMPRESSION,
                            baos);
                }
                byte[] imageByteArray = baos.toByteArray();
                imageByteArray = setDpi(imageByteArray, cardType);
                FileOutputStream fos = new FileOutputStream(file);
                // The finally closes the stream even if the write fails; that IOException then
                // reaches the catch below.
                try {
                    fos.write(imageByteArray);
                } finally {
                    fos.close();
                }

                MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
                RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JPEG, file);

                String acceptHeader = "application/json";
                // Credentials.basic builds a "Basic" Authorization value from the username and
                // password.
                String authHeader = Credentials.basic(connectUsername, connectPassword);
                Request request = new Request.Builder()
                        .header("Accept", acceptHeader)
                        .header("Authorization", authHeader)
                        .url(cloudUrl + "/Document/" + instanceID + "/Image?side=" + side + "&light=0")
                        .post(requestBody)
                        .build();

                // Sets a 10 s connect, 15 s write and 30 s read timeout. A socket timeout is
                // handled by the SocketTimeoutException catch.
                client = new OkHttpClient.Builder()
                        .connectTimeout(10L, TimeUnit.SECONDS)
                        .writeTimeout(15L, TimeUnit.SECONDS)
                        .readTimeout(30L, TimeUnit.SECONDS)
                        .build();
                Response response = client.newCall(request).execute();

                // Any non-2xx status is turned into an IOException, so it takes the IOException
                // path: code 4 and a message starting with "Unexpected code".
                if (!response.isSuccessful()) {
                    Utils.appendLog(TAG, "Unexpected code " + response);
                    throw new IOException("Unexpected code " + response);
                } else {
                    // Only 201 Created counts as a completed upload; its body is returned and
                    // codeError stays 200. Other success codes are logged and reported with code 4
                    // and "NorrilinErrorUnknown".
                    if (response.code() == HttpURLConnection.HTTP_CREATED) {
                        responseString = response.body().string();
                    } else {
                        if (response.code() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                            Utils.appendLog(TAG, "webservice call, request timed out.");
                            codeError = 5;
                            responseString = "NorrilinErrorTimedOut";
                        } else {
                            Utils.appendLog(TAG, "failed: " + response.toString());
                            codeError = 4;
                            responseString = "NorrilinErrorUnknown";
                        }

                    }
                }
            } catch (SocketTimeoutException ex) {
                // This catch must stay ahead of the IOException catch because
                // SocketTimeoutException is a subclass of IOException.
                Utils.appendLog(TAG, "webservice call, request timed out.");
                codeError = 5;
                responseString = "NorrilinErrorTimedOut";
            } catch (IOException ex) {
                Utils.appendLog(TAG, "failed: " + ex.getMessage());
                codeError = 4;
                // The exception message itself becomes the result, so the listener receives free
                // text rather than a fixed error key.
                responseString = ex.getMessage();
            }
        }
        return responseString;
    }
}
