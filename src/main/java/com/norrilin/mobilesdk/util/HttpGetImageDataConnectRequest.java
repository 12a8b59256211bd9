/*
 * Fetches a document instance's data from the cloud service with an authenticated GET, as an
 * AsyncTask. The constructor takes the instance ID and credentials, setCloudUrl the base URL and
 * setListener the receiver, and then execute runs the request off the UI thread. The body or an
 * error string is passed with codeError to the listener: 0 for no network, 5 for a socket timeout,
 * 4 for other failures, 200 on success.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpGetImageDataConnectRequest extends AsyncTask<String, String, String> {

    private static final String TAG = HttpGetImageDataConnectRequest.class.getName();

    protected NetworkListener networkListener;
    private int codeError = 200;
    private OkHttpClient client;
    private String connectUsername, connectPassword, cloudUrl, instanceID;
    private Context context;

    public HttpGetImageDataConnectRequest(Context c, String instanceID, String username, String password) {
            context = c;
            this.instanceID = instanceID;
            this.connectUsername = username;
            this.connectPassword = password;
            this.client = new OkHttpClient();
    }

    /**
     * Required before execute, since the request URL is this value followed by /Document/ and the
     * instance ID.
     */
    public void setCloudUrl(String val) {
        cloudUrl = val;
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
            String headerAccept = "application/json";
            String credential = Credentials.basic(connectUsername, connectPassword);

            Request request = new Request.Builder()
                    .header("Accept", headerAccept)
                    .header("Authorization", credential)
                    .url(cloudUrl + "/Document/" + instanceID)
                    .get()
                    .build();

            // Uses the same timeouts as the instance-creation task: 10 s to connect, 15 s to
            // write, 30 s to read. A timeout lands in the SocketTimeoutException catch.
            this.client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

            Response response = this.client.newCall(request).execute();

            if (!response.isSuccessful()) {
                Utils.appendLog(TAG, "Unexpected code " + response);
                throw new IOException("Unexpected code " + response);
            }

            // Only 200 returns the body. Other 2xx codes such as 204 give "NorrilinErrorUnknown"
            // with code 4.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                // string() reads the whole body into memory and closes it.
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
            // This catch sits before the IOException one because SocketTimeoutException subclasses
            // it, and the two report codes 5 and 4.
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

        if (networkListener != null) {
            networkListener.networkRequestCompleted(response, codeError);
        }
    }
}
