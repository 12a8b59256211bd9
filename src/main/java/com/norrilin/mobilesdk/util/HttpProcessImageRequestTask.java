/*
 * Packages a card capture into one HTTP POST and reports the server's reply. doInBackground
 * compresses the front and back bitmaps to JPEG, patches their density header through setDpi, and
 * writes them, plus the barcode text when needed, to cache files. It then picks the body layout
 * from cardType, cardRegion and frontOnlyDriversLicense. The request goes to the URL given as the
 * first execute argument, with a license-key Authorization header. The outcome is mapped to a
 * response string plus codeError, and onPostExecute hands both to the listener. The setters matter
 * only before execute, since doInBackground reads the fields.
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

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Only the first execute argument is used, as the request URL; the String result is what the
 * listener receives.
 */
public class HttpProcessImageRequestTask extends AsyncTask<String, String, String> {

    private static final String TAG = HttpProcessImageRequestTask.class.getName();
    private Context context;
    private Bitmap frontImage;
    private Bitmap backImage;
    private int cardType;
    private int cardRegion;
    protected NetworkListener networkListener;

    private String licenseKey;
    private String pdf417;
    /**
     * Status sent to the listener: 200 on success, 0 with no network, 4 on failure or an
     * unexpected reply, 5 on timeout.
     */
    private int codeError = 200;

    /**
     * Replaced inside doInBackground by a client with explicit timeouts before the call is made.
     */
    private OkHttpClient client = new OkHttpClient();

    /**
     * When true, a driver's license outside regions 0 and 1 with no back image is sent as the bare
     * front file instead of front plus barcode.
     */
    private boolean frontOnlyDriversLicense = false;

    public HttpProcessImageRequestTask(Context context, Bitmap frontImage, Bitmap backImage,
            boolean frontOnlyDriversLicense, int cardType, int cardRegion, String licenseKey, String pdf417) {
        this.context = context;
        this.frontImage = frontImage;
        this.backImage = backImage;
        this.cardType = cardType;
        this.cardRegion = cardRegion;
        this.pdf417 = pdf417;
        this.licenseKey = licenseKey;
        this.frontOnlyDriversLicense = frontOnlyDriversLicense;
    }

    /**
     * Part file names the server receives. DUAL_FRONT_IMAGE replaces FRONT_IMAGE_FILE_NAME
     * whenever the front is paired with the barcode text file.
     */
    private static final String DUAL_FRONT_IMAGE = "photo1.JPEG";
    private static final String FRONT_IMAGE_FILE_NAME = "frontSideCardPhoto.JPEG";
    private static final String BACK_IMAGE_FILE_NAME = "backSideCardPhoto.JPEG";
    private static final String PDF417_FILE_NAME = "barcodeString.txt";

    /**
     * Quality 50 applies to ordinary card sides. For facial recognition the front uses 75 and the
     * back uses 100.
     */
    private static final int SENT_IMAGE_QUALITY_JPEG_COMPRESSION = 50;
    private static final int SENT_FACIAL_IMAGE_QUALITY_JPEG_COMPRESSION = 75;
    private static final int SENT_FACIAL_ID_IMAGE_QUALITY_JPEG_COMPRESSION = 100;


    protected void setLicenseKey(String sendLicenseKey){
        licenseKey = sendLicenseKey;
    }

    protected void setFrontImage(Bitmap sendFrontImage){
        frontImage = sendFrontImage;
    }

    protected void setBackImage(Bitmap sendBackImage){
        backImage = sendBackImage;
    }

    protected void setCardType(int type){
        cardType = type;
    }

    public void setListener(NetworkListener listener){
        networkListener = listener;
    }

    // Overwrites the JFIF density fields (units, X and Y density) with a DPI chosen from card type and capture width
    private static byte[] setDpi(byte[] imageBuffer, int cardType)  {

       // Needs at least 18 bytes because it writes indices 13 to 17. Shorter buffers, including
       // the empty one left when a bitmap is null, come back untouched. The writes assume a JFIF
       // APP0 header at the start: byte 13 is the unit, where 1 means dots per inch, and bytes 14
       // to 17 hold X then Y density, big-endian.
       if (imageBuffer != null && imageBuffer.length > 17) {
          // Default 300; only the exact widths listed below change it. A driver's license captured
          // at width 2024 gets 600, and any other width keeps 300.
          int dpi = 300;

          int width = NorrilinAndroidMobileSDKController.getInstance().getWidth();

          if (cardType == CardType.DRIVERS_LICENSE) {

             if (width == 1250)
                dpi = 370;
             else if (width == 2024)
                dpi = 600;
          }
          else if (cardType == CardType.MEDICAL_INSURANCE) {
             if (width == 1500)
                dpi = 444;
          }
          else if (cardType == CardType.PASSPORT) {
             if (width == 1478)
                dpi = 300;
          }


          imageBuffer[13] = 0x01;
          // Big-endian split: for dpi 370, 370 >> 8 = 1 and 370 & 0xFF = 114 (0x72), so bytes
          // 14-15 become 0x01 0x72. The same pair is then written for Y.
          imageBuffer[14] = (byte) (dpi >> 8);
          imageBuffer[15] = (byte) (dpi & 0x00FF);
          imageBuffer[16] = (byte) (dpi >> 8);
          imageBuffer[17] = (byte) (dpi & 0x00FF);

       }

       return imageBuffer;
    }

    @Override
    protected String doInBackground(String... uri) {
        String response = null;
        // Without a connection no request is attempted; the listener gets the marker string with
        // codeError 0.
        if (!Utils.isNetworkAvailable(context)) {
            codeError = 0;
            response = "CSSNProcessingErrorCouldNotReachServer";
        } else {
            final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
            final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain");

            try {
                // Write the image to a file
                File frontFile = new File(context.getCacheDir(), FRONT_IMAGE_FILE_NAME);
                frontFile.createNewFile();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // A null front leaves bos empty, so an empty file is written and can still be sent
                // as a part.
                if (frontImage != null) {
                    if (cardType == CardType.FACIAL_RECOGNITION) {
                        frontImage.compress(Bitmap.CompressFormat.JPEG, SENT_FACIAL_IMAGE_QUALITY_JPEG_COMPRESSION, bos);
                    } else {
                        frontImage.compress(Bitmap.CompressFormat.JPEG, SENT_IMAGE_QUALITY_JPEG_COMPRESSION, bos);
                    }
                }

                // setDpi patches the array in place and returns the same array.
                byte[] bFrontImage = setDpi(bos.toByteArray(), cardType);

                File backFile = new File(context.getCacheDir(), BACK_IMAGE_FILE_NAME);
                backFile.createNewFile();
                ByteArrayOutputStream bosBackImage = new ByteArrayOutputStream();
                if (backImage != null) {
                    if (cardType == CardType.FACIAL_RECOGNITION) {
                        backImage.compress(Bitmap.CompressFormat.JPEG, SENT_FACIAL_ID_IMAGE_QUALITY_JPEG_COMPRESSION, bosBackImage);
                    } else {
                        backImage.compress(Bitmap.CompressFormat.JPEG, SENT_IMAGE_QUALITY_JPEG_COMPRESSION, bosBackImage);
                    }
                }
                // A missing back image gives an empty array, which setDpi returns untouched and
                // which becomes an empty back file.
                byte[] bBackImage = setDpi(bosBackImage.toByteArray(), cardType);

                // write the bytes in file
                FileOutputStream fFrontImage = new FileOutputStream(frontFile);
                try {
                    fFrontImage.write(bFrontImage);
                } finally {
                    fFrontImage.close();
                }

                FileOutputStream fBackImage = new FileOutputStream(backFile);
                try {
                    fBackImage.write(bBackImage);
                } finally {
                    fBackImage.close();
                }

                // Medical insurance sends the front, plus the back as file2 if present. Driver's
                // license depends on region. Facial recognition always sends both parts, even if
                // one file is empty. Any other type posts the raw front file with no multipart
                // wrapper.
                RequestBody requestBody = null;



                if(cardType == CardType.MEDICAL_INSURANCE){
                    if(backImage != null){
                        requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", FRONT_IMAGE_FILE_NAME,
                                        RequestBody.create(MEDIA_TYPE_PNG, frontFile))
                                .addFormDataPart("file2", BACK_IMAGE_FILE_NAME,
                                        RequestBody.create(MEDIA_TYPE_PNG, backFile))
                                .build();
                    } else {
                        requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", FRONT_IMAGE_FILE_NAME,
                                        RequestBody.create(MEDIA_TYPE_PNG, frontFile))
                                .build();
                    }
                } else if (cardType == CardType.DRIVERS_LICENSE){

                    // Regions 0 and 1 always send the front plus barcode text and never the back
                    // image.
                    if(cardRegion == 0 || cardRegion == 1){
                        if(pdf417 == null || pdf417.isEmpty()){
                            // A missing barcode becomes the literal text "NA", quotes included, so
                            // the file2 part is never empty.
                            pdf417 = "\"NA\"";
                        }
                        File pdf417File = new File(context.getCacheDir(), PDF417_FILE_NAME);
                        pdf417File.createNewFile();
                        FileOutputStream fCharacterSring = new FileOutputStream(pdf417File);
                        try {
                            fCharacterSring.write(pdf417.getBytes());
                        } finally {
                            fCharacterSring.close();
                        }

                        requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", DUAL_FRONT_IMAGE,
                                        RequestBody.create(MEDIA_TYPE_PNG, frontFile))
                                .addFormDataPart("file2", PDF417_FILE_NAME,
                                        RequestBody.create(MEDIA_TYPE_TEXT, pdf417File))
                                .build();
                    } else {

                        // The placeholder is set here even on the branch that sends the back
                        // image, where no barcode file is built.
                        if(pdf417 == null || (pdf417 != null && pdf417.isEmpty())){
                            pdf417 = "\"NA\"";
                        }

                        if(backImage != null){
                            requestBody = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("file", FRONT_IMAGE_FILE_NAME,
                                            RequestBody.create(MEDIA_TYPE_PNG, frontFile))
                                    .addFormDataPart("file2", BACK_IMAGE_FILE_NAME,
                                            RequestBody.create(MEDIA_TYPE_PNG, backFile))
                                    .build();
                        } else {
                            if(frontOnlyDriversLicense) {
                                requestBody = RequestBody.create(MEDIA_TYPE_PNG, frontFile);
                            }else {

                                File pdf417File = new File(context.getCacheDir(), PDF417_FILE_NAME);
                                pdf417File.createNewFile();
                                FileOutputStream fCharacterSring = new FileOutputStream(pdf417File);
                                try {
                                    fCharacterSring.write(pdf417.getBytes());
                                } finally {
                                    fCharacterSring.close();
                                }

                                requestBody = new MultipartBody.Builder()
                                       .setType(MultipartBody.FORM)
                                       .addFormDataPart("file", DUAL_FRONT_IMAGE,
                                             RequestBody.create(MEDIA_TYPE_PNG, frontFile))
                                       .addFormDataPart("file2", PDF417_FILE_NAME,
                                             RequestBody.create(MEDIA_TYPE_TEXT, pdf417File))
                                       .build();
                            }
                        }
                    }
                } else if (cardType == CardType.FACIAL_RECOGNITION){

                    requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", FRONT_IMAGE_FILE_NAME,
                                    RequestBody.create(MEDIA_TYPE_PNG, frontFile))
                            .addFormDataPart("file2", BACK_IMAGE_FILE_NAME,
                                    RequestBody.create(MEDIA_TYPE_PNG, backFile))
                            .build();
                } else {
                    requestBody = RequestBody.create(MEDIA_TYPE_PNG, frontFile);
                }

                // Authorization is "LicenseKey " plus the Base64 of the key's bytes, with newlines
                // stripped so the header stays on one line. With no key the header is just NA.
                String key = "NA";
                if(licenseKey != null) {
                    key = licenseKey;
                    key = "LicenseKey " + Encoding.EncodeBase64(key.getBytes());
                    key = key.replaceAll("\n", "");
                }

                String acceptHeader = "*/*";
                String acceptEncoding = "gzip, deflate";
                String acceptLanguage = "es, en, fr, de, ja, nl, it, pt, pt-PT, da, fi, nb, sv, ko, zh-Hans, zh-Hant, ru, pl, tr, uk, ar, hr, cs, el, he, ro, sk, th, id, ms, en-GB, ca, hu, vi, es-MX, en-AU, en-us;q=0.8";
                String userAgent =System.getProperty("http.agent");
                // The platform's http.agent property is prefixed with a fixed app token to form
                // the User-Agent.
                String userAgentHeader = "idScanGO/".concat(userAgent) ;

                Request request = new Request.Builder()
                        .header("Accept", acceptHeader)
                        .addHeader("Authorization", key)
                        .addHeader("User-Agent",userAgentHeader)
                        .addHeader("Accept-Encoding", acceptEncoding)
                        .addHeader("Accept-Language", acceptLanguage)
                        .url(uri[0])
                        .post(requestBody)
                        .build();

                // Timeouts are 10 s to connect, 15 s per write and 30 s per read. Exceeding one
                // raises SocketTimeoutException, which maps to codeError 5 below.
                client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                // A blocking call is acceptable here because doInBackground runs on a worker
                // thread.
                Response result = client.newCall(request).execute();

                // Any status outside 200-299 is turned into an IOException. It ends in the catch
                // below with codeError 4 and the "Unexpected code" text as the response.
                if (!result.isSuccessful()) {
                    Utils.appendLog(TAG, "Unexpected code " + result);
                    throw new IOException("Unexpected code " + result);
                }

                // Among successful codes only 200 reads the body. A 204 reply, for example, falls
                // to the last branch and yields NorrilinErrorUnknown with codeError 4.
                if (result.code() == HttpURLConnection.HTTP_OK) {
                    response = result.body().string();
                } else if(result.code() == HttpURLConnection.HTTP_CLIENT_TIMEOUT){
                    Utils.appendLog(TAG, "webservice call, request timed out.");
                    codeError = 5;
                    response = "NorrilinErrorTimedOut";
                } else {
                    Utils.appendLog(TAG, "failed: " + result.toString());
                    codeError = 4;
                    response = "NorrilinErrorUnknown";
                }
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is a subclass of IOException. Catching it first gives
                // timeouts codeError 5 instead of the generic 4.
                Utils.appendLog(TAG, "webservice call, request timed out.");
                codeError = 5;
                response = "NorrilinErrorTimedOut";
            } catch (IOException e) {
                // An error ocurred
                Utils.appendLog(TAG, "failed: " + e.getMessage());
                codeError = 4;
                // The exception's message becomes the response, so the listener sees error text in
                // the same string slot as a normal body.
                response = e.getMessage();
            }
        }
        return response;
    }


    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread after doInBackground. The listener must check codeError to tell
        // a server body from an error message.
        super.onPostExecute(result);
        if (networkListener != null) {
            networkListener.networkRequestCompleted(result, codeError);
        }
    }
}
