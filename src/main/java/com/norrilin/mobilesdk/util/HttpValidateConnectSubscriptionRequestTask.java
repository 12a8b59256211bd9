/*
 * Fetches subscription details with a GET to cloudAddress plus the subscriptions path,
 * authenticated with Basic credentials, and passes the response body and an error code to a
 * listener. Callers set the cloud address, username, password and listener before execute.
 * doInBackground runs the request on a worker thread and onPostExecute reports on the main thread.
 * No status check is made, so the body of any HTTP response is returned with code 200.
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

public class HttpValidateConnectSubscriptionRequestTask extends AsyncTask<String, String, String> {
    private static final String TAG = HttpValidateConnectSubscriptionRequestTask.class.getName();
    /**
     * Path appended to cloudAddress; getSubscriptionsURL and getSubscriptionUrl both return it.
     */
    private String subscriptionUrl = "/subscriptions";
    /**
     * Defaults to empty, which gives a bare "/subscriptions" URL until setCloudAddress is called.
     * OkHttp rejects such a URL, and that failure lands in the catch blocks with code 4.
     */
    private String cloudAddress = "";
    private String username = "";
    private String password = "";
    private String subcription = "";
    /**
     * Reported to the listener: 200 unless doInBackground sets 0 for no network or 4 for a
     * failure.
     */
    private int errorCode = 200;
    private Context context;
    public NetworkListener _listener;

    public HttpValidateConnectSubscriptionRequestTask(final Context context) {
        this.context = context;
    }

    protected String getSubscriptionsURL() {
        return subscriptionUrl;
    }

    protected void setSubscriptionsURL(final String subscriptionUrl) {
        this.subscriptionUrl = subscriptionUrl;
    }

    protected String getCloudAddress() {
        return cloudAddress;
    }

    public void setCloudAddress(final String cloudAddress) {
        this.cloudAddress = cloudAddress;
    }

    public String getSubscriptionUrl() {
        return subscriptionUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getSubcription() {
        return subcription;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setSubcription(final String subcription) {
        this.subcription = subcription;
    }

    protected Context getContext() {
        return context;
    }

    public void setContext(final Context context) {
        this.context = context;
    }

    protected int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setListener(final NetworkListener listener) {
        this._listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String responseString;

        // Without a network no request is made, and the listener gets code 0.
        if (!Utils.isNetworkAvailable(context)) {
            errorCode = 0;
            responseString = "CSSNProcessingErrorCouldNotReachServer";
        } else {
            OkHttpClient client = new OkHttpClient();

            Formatter formatter = new Formatter();
            try {
                // Plain concatenation, so a trailing slash on cloudAddress produces a double slash
                // before "subscriptions".
                String validateSubscriptionUrl = cloudAddress + subscriptionUrl;
                String authHeader = Credentials.basic(username, password);
                Request request = new Request.Builder()
                        .header("Authorization", authHeader)
                        .addHeader("Accept", "application/json")
                        .url(validateSubscriptionUrl)
                        .build();
                // execute blocks this worker thread until the response arrives.
                Response response = client.newCall(request).execute();
                // The body is read whatever the status code, so a 401 or 500 body reaches the
                // listener with errorCode still 200.
                responseString = response.body().string();
            } catch (ProtocolException ex) {
                // ProtocolException is caught before IOException, its superclass, as Java
                // requires. Every branch logs, sets 4 and returns the exception message, which can
                // be null.
                Utils.appendLog(TAG, "failed: " + ex.getMessage());
                errorCode = 4;
                responseString = ex.getMessage();
            } catch (IOException ex) {
                Utils.appendLog(TAG, "failed: " + ex.getMessage());
                errorCode = 4;
                responseString = ex.getMessage();
            } catch (ParseException ex) {
                Utils.appendLog(TAG, "failed: " + ex.getMessage());
                errorCode = 4;
                responseString = ex.getMessage();
            } catch (Exception ex) {
                // The general Exception catch also covers runtime errors, such as the builder
                // rejecting a malformed URL.
                Utils.appendLog(TAG, "failed: " + ex.getMessage());
                errorCode = 4;
                responseString = ex.getMessage();
            } finally {
                if (formatter != null) {
                    formatter.close();
                }
            }
        }

        return responseString;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // A task without a listener finishes silently.
        if (_listener != null) {
            _listener.networkRequestCompleted(result, errorCode);
        }
    }
}
