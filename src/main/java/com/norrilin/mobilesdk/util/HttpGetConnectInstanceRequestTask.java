/*
 * Creates a new document instance on the cloud service by POSTing a JSON settings body with Basic
 * credentials, as an AsyncTask. The constructor fixes the credentials, subscription and card type,
 * and setCloudUrl must be called before execute. doInBackground sends the request with its own
 * timeouts and returns the created instance's body or an error string. It keeps a code in
 * codeError, which onPostExecute passes to the listener on the UI thread: 0 for no network, 5 for
 * a socket timeout, 4 for other failures, 200 on success.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.CardType;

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

public class HttpGetConnectInstanceRequestTask extends AsyncTask<String, String, String> {

    private static final String TAG = HttpGetConnectInstanceRequestTask.class.getName();

    protected NetworkListener networkListener;
    private int codeError = 200;
    private OkHttpClient client;
    private String connectUsername, connectPassword, connectSubscription, cloudUrl;
    private Context context;
    private int cardType = 0;

    public HttpGetConnectInstanceRequestTask(Context c, int cardType, String username, String password, String subscription) {
            context = c;
            this.cardType = cardType;
            this.connectUsername = username;
            this.connectPassword = password;
            this.connectSubscription = subscription;
            this.client = new OkHttpClient();
    }

    /**
     * Base URL without a trailing slash. /Document/Instance is appended directly, so setting this
     * is a precondition of execute.
     */
    public void setCloudUrl(String val) {
        cloudUrl = val;
    }

    /**
     * Chooses the ImageCroppingExpectedSize sent in the body, by comparison against
     * CardType.PASSPORT.
     */
    protected void setCardType(int type){
        cardType = type;
    }

    public void setListener(NetworkListener listener) { networkListener = listener; }

    @Override
    protected String doInBackground(String... uri) {

        if (!Utils.isNetworkAvailable(context)) {
            codeError = 0;
            return "CSSNProcessingErrorCouldNotReachServer";
        }
        String responseString = "";

        try {
            // Example: a cardType equal to CardType.PASSPORT sends 3, and every other value sends
            // 1.
            int imageCroppingExpectedSize = 1;
            if (cardType == CardType.PASSPORT) {
                imageCroppingExpectedSize = 3;
            }

            // The body is built by string concatenation, so the subscription must not contain
            // quotes or backslashes or the JSON breaks. Apart from the cropping size and the
            // subscription, every setting is constant.
            String params = "{\"AuthenticationSensitivity\": 0,"
                    + "\"ClassificationMode\": 0,"
                    + "\"Device\": {\"HasContactlessChipReader\": false,"
                    + "\"HasMagneticStripeReader\": false,"
                    + "\"SerialNumber\": \"xxx\","
                    + "\"Type\": {\"Manufacturer\": \"xxx\","
                    + "\"Model\": \"xxx\","
                    + "\"SensorType\": 0}},"
                    + "\"ImageCroppingExpectedSize\": " + imageCroppingExpectedSize + ","
                    + "\"ImageCroppingMode\": 0,"
                    + "\"ManualDocumentType\": null,"
                    + "\"ProcessMode\": 0,"
                    + "\"SubscriptionId\": \"" + connectSubscription + "\"}";

            final MediaType JSON  = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody =  RequestBody.create(JSON, params);

            String headerAccept = "application/json";
            String credential = Credentials.basic(connectUsername, connectPassword);

            Request request = new Request.Builder()
                                        .header("Accept", headerAccept)
                                        .header("Authorization", credential)
                                        .url(cloudUrl + "/Document/Instance")
                                        .post(requestBody)
                                        .build();

            // Timeouts are 10 s to connect, 15 s to write and 30 s to read. Exceeding one raises
            // SocketTimeoutException, which becomes code 5.
            this.client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

            Response response = this.client.newCall(request).execute();

            // A failing status throws here and is reported through the IOException catch with code
            // 4 and this message.
            if (!response.isSuccessful()) {
                Utils.appendLog(TAG, "Unexpected code " + response);
                throw new IOException("Unexpected code " + response);
            }

            // Only 201 counts as success, so a 200 or other 2xx reply yields "NorrilinErrorUnknown"
            // with code 4.
            if (response.code() == HttpURLConnection.HTTP_CREATED) {
                responseString = response.body().string();
            } else if (response.code() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                Utils.appendLog(TAG,"webservice call, request timed out.");
                codeError = 5;
                responseString = "NorrilinErrorTimedOut";
            } else {
                Utils.appendLog(TAG, "failed: " + response.toString());
                codeError = 4;
                responseString = "NorrilinErrorUnknown";
            }
        } catch (SocketTimeoutException e) {
            // This catch must stay before the IOException one because SocketTimeoutException is
            // its subclass; in the reverse order the code would not compile.
            Utils.appendLog(TAG,"webservice call, request timed out.");
            codeError = 5;
            responseString = "NorrilinErrorTimedOut";
        } catch (IOException ex) {
            Utils.appendLog(TAG, "failed: " + ex.getMessage());
            codeError = 4;
            responseString = ex.getMessage();
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        // This runs on the UI thread after doInBackground, and without a listener the result is
        // dropped.
        if (networkListener != null) {
            networkListener.networkRequestCompleted(response, codeError);
        }
    }
}
