/*
 * Activates a licence key with a plain GET to a URL built from a template, run off the UI thread
 * as an AsyncTask. Callers set the cloud address, the key and the listener, then execute.
 * doInBackground fetches the reply body and sets errorCode, and onPostExecute passes both to the
 * listener. Code 0 marks no network, 4 a thrown failure, and 200 stays otherwise.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Formatter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpActivateLicenseRequestTask extends AsyncTask<String, String, String> {

    private String cloudAddress = "";
    private String licenceKey = "";
    /**
     * The two %s slots are filled in order: the cloud address becomes the host and the licence key
     * the last path segment.
     */
    private String activateLicenceKeyURL = "https://%s/CSSNService/CardProcessor/ActivateLicenseKey/%s";
    private Context context;
    /* Error */
    private int errorCode = 200;
    public NetworkListener _listener;

    public HttpActivateLicenseRequestTask(Context context) {
        this.context = context;
    }

    public HttpActivateLicenseRequestTask(Context context, String cloudURL) {
        this.cloudAddress = cloudURL;
    }

    public HttpActivateLicenseRequestTask(Context context, String cloudAddress, String activateLicenceKeyURL, String licenceDetailsURL) {
        this.cloudAddress = cloudAddress;
        // A replacement template must keep the same two %s slots in the same order.
        this.activateLicenceKeyURL = activateLicenceKeyURL;
    }

    protected String getCloudAddress() {
        return cloudAddress;
    }

    public void setCloudAddress(String cloudAddress) {
        this.cloudAddress = cloudAddress;
    }

    protected String getLicenceKey() {
        return licenceKey;
    }

    public void setLicenseKey(String licenceKey) {
        this.licenceKey = licenceKey;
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

            // Example: address A and key K give A as the host and K after ActivateLicenseKey/, and
            // an empty key leaves a trailing slash.
            String url = formatter.format(activateLicenceKeyURL, cloudAddress, licenceKey).toString();

            Request request = new Request.Builder().url(url).build();
            // The status is not checked, so any reply body, even from a 4xx or 5xx, is returned
            // with errorCode still 200.
            Response webResponse = client.newCall(request).execute();
            response = webResponse.body().string();

        } catch (ProtocolException ex) {
            Utils.appendLog("debug:", "failed: " + ex.getMessage());
            errorCode = 4;
            response = ex.getMessage();
        } catch (IOException ex) {
            Utils.appendLog("debug:", "failed: " + ex.getMessage());
            errorCode = 4;
            response = ex.getMessage();
        } catch (ParseException pException) {
            Utils.appendLog("debug:", "failed: " + pException.getMessage());
            errorCode = 4;
            response = pException.getMessage();
        } catch (Exception pException) {
            // The last catch also takes runtime errors such as a malformed URL, so every failure
            // reports code 4 with its message, which may be null.
            Utils.appendLog("debug:", "failed: " + pException.getMessage());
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

        // This runs on the UI thread, and without a listener the result is dropped.
        if (_listener != null) {
            _listener.networkRequestCompleted(response, errorCode);
        }
    }
}
