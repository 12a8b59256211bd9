/*
 * Requests license details from a fixed service path on the configured host, sending the license
 * key Base64-encoded in a custom "LicenseKey" Authorization header, and forwards the response body
 * plus an error code to a listener. Set the cloud address, license key and listener before
 * execute. The GET runs in doInBackground on a worker thread and onPostExecute reports on the main
 * thread. The body of any response is returned with code 200; only a missing network (0) or a
 * caught exception (4) changes the code.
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

/**
 * The HttpValidateLicenseRequestTask class.
 */
public class HttpValidateLicenseRequestTask extends AsyncTask<String, String, String> {
    private static final String TAG = HttpValidateLicenseRequestTask.class.getName();
    private String licenceDetailsURL = "https://%s/CSSNService/CardProcessor/GetLicenseDetails";
    private String cloudAddress = "";
    /**
     * Empty by default, which still sends a request, just with an empty encoded key.
     */
    private String licenceKey = "";
    /**
     * Stays 200 unless the network check fails (0) or an exception is caught (4).
     */
    private int errorCode = 200;
    private Context context;
    public NetworkListener _listener;

    public HttpValidateLicenseRequestTask(final Context context) {
        this.context = context;
    }

    protected String getLicenceDetailsURL() {
        return licenceDetailsURL;
    }

    /**
     * A replacement pattern should hold one %s for the host. A second %s makes format throw, which
     * doInBackground reports as code 4.
     */
    protected void setLicenceDetailsURL(final String licenceURL) {
        this.licenceDetailsURL = licenceURL;
    }

    /**
     * Gets the cloud address.
     *
     * @return the cloud address
     */
    protected String getCloudAddress() {
        return cloudAddress;
    }

    /**
     * Sets the cloud address.
     *
     * @param cloudAddress the new cloud address
     */
    public void setCloudAddress(final String cloudAddress) {
        this.cloudAddress = cloudAddress;
    }

    /**
     * Gets the licence key.
     *
     * @return the licence key
     */
    protected String getLicenceKey() {
        return licenceKey;
    }

    /**
     * Sets the licence key.
     *
     * @param licenceKey the new licence key
     */
    public void setLicenseKey(final String licenceKey) {
        this.licenceKey = licenceKey;
    }

    /**
     * Gets the context.
     *
     * @return the context
     */
    protected Context getContext() {
        return context;
    }

    /**
     * Sets the context.
     *
     * @param context the new context
     */
    public void setContext(final Context context) {
        this.context = context;
    }

    /**
     * Gets the error code.
     *
     * @return the error code
     */
    protected int getErrorCode() {
        return errorCode;
    }

    /**
     * Sets the error code.
     *
     * @param errorCode the new error code
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Sets the listener.
     *
     * @param listener the new listener
     */
    public void setListener(final NetworkListener listener) {
        this._listener = listener;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected String doInBackground(String... params) {
        String responseString;

        // No request is made without a network; the listener gets code 0.
        if (!Utils.isNetworkAvailable(context)) {
            errorCode = 0;
            responseString = "CSSNProcessingErrorCouldNotReachServer";
        } else {
            OkHttpClient client = new OkHttpClient();

            // A new Formatter is used once per call, so its buffer holds only this URL; it is
            // closed in finally.
            Formatter formatter = new Formatter();
            try {
                String activateLicenceURL = formatter.format(licenceDetailsURL, cloudAddress)
                        .toString();
                // The key's bytes use the platform default charset before Base64 encoding.
                String encodedLicence = Encoding.EncodeBase64(licenceKey.getBytes());
                // Any newline the encoder emits is removed, since an HTTP header value cannot
                // contain line breaks.
                String authHeader = "LicenseKey ".concat(encodedLicence).replaceAll("\n", "");
                Request request = new Request.Builder()
                        .header("Authorization", authHeader)
                        .url(activateLicenceURL)
                        .build();
                Response response = client.newCall(request).execute();
                // The body is returned for any status, and errorCode remains 200 even on an error
                // response.
                responseString = response.body().string();
            } catch (ProtocolException ex) {
                // Every catch logs, sets 4 and passes on the exception message, which may be null.
                // ProtocolException must precede IOException, its superclass.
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

        if (_listener != null) {
            // Without a listener the result is dropped.
            _listener.networkRequestCompleted(result, errorCode);
        }
    }
}
