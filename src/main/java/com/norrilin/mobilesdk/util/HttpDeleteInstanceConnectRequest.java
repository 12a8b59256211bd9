/*
 * Deletes a document instance on the cloud service with an authenticated HTTP DELETE, run off the
 * UI thread as an AsyncTask. The constructor takes the credentials and the instance ID, and
 * setCloudUrl and setListener must be called before execute. doInBackground returns the reply body
 * or an error message and leaves a code in errorCode. onPostExecute passes that code with the text
 * to the listener: 0 for no network, 4 for any failure, 200 otherwise.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Formatter;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpDeleteInstanceConnectRequest extends AsyncTask<String, String, String> {

    private static final String TAG = HttpDeleteInstanceConnectRequest.class.getName();

    private String cloudAddress = "";
    private String username = "";
    private String password = "";
    private String instanceID = "";
    private Context context;
    /* Error */
    private int errorCode = 200;
    public NetworkListener _listener;
    private String barcodeString;

    public HttpDeleteInstanceConnectRequest(Context context, String username, String password, String instanceID) {
        this.context = context;
        this.username = username;
        this.password = password;
        this.instanceID = instanceID;
    }

    /**
     * Must be called before execute: with the default empty address the URL has no scheme, so
     * OkHttp rejects it and the run ends with code 4.
     */
    public void setCloudUrl(String url) {
        cloudAddress = url;
    }

    protected Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    protected int getErrorCode() {
        return errorCode;
    }

    /**
     * Overwrites the code later reported to the listener. doInBackground changes it only on no
     * network or failure, so a value set before execute survives a successful delete.
     */
    public void setErrorCode(int val) {
        errorCode = val;
    }

    public void setListener(NetworkListener listener) {
        _listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {

        String response = "";

        if (!Utils.isNetworkAvailable(context)) {
            errorCode = 0;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        OkHttpClient client = new OkHttpClient();


        Formatter formatter = new Formatter();

        try {

            String url = cloudAddress + "/Document/" + instanceID;

            // Basic credential from username and password, sent up front rather than in answer to
            // a challenge.
            String credential = Credentials.basic(username, password);

            Request request = new Request.Builder()
                    .header("Authorization", credential)
                    .addHeader("Accept", "application/json")
                    .url(url)
                    .delete()
                    .build();

            Response webResponse = client.newCall(request).execute();

            // A status outside 200-299 is reported by the IOException branch as code 4.
            if (!webResponse.isSuccessful()) {
                // Closes the unread response to release its connection before the exception leaves
                // this block.
                webResponse.close();
                throw new IOException("Unexpected code " + webResponse);
            }

            response = webResponse.body().string();

        } catch (ProtocolException ex) {
            Utils.appendLog(TAG, "failed: " + ex.getMessage());
            errorCode = 4;
            response = ex.getMessage();
        } catch (IOException ex) {
            Utils.appendLog(TAG, "failed: " + ex.getMessage());
            errorCode = 4;
            response = ex.getMessage();
        } catch (ParseException pException) {
            Utils.appendLog(TAG, "failed: " + pException.getMessage());
            errorCode = 4;
            response = pException.getMessage();
        } catch (Exception pException) {
            // Catching Exception last keeps runtime errors from escaping doInBackground, and the
            // reported message may be null.
            Utils.appendLog(TAG, "failed: " + pException.getMessage());
            errorCode = 4;
            response = pException.getMessage();
        } finally {
            if (formatter != null) {
                formatter.close();
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {

        super.onPostExecute(response);

        if (_listener != null) {
            _listener.networkRequestCompleted(response, errorCode);
        }
    }
}
