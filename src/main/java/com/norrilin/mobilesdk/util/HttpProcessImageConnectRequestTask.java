/*
 * Drives a multi-step cloud upload of a card's front and back images and optional barcode text,
 * then fetches the processed data. excecute starts a request for an instance ID. Its callback
 * launches one upload per present image plus a barcode post, all tagged with that ID and run on
 * the AsyncTask thread pool. Each completion handler records success in a shared flag and calls
 * getData only when the flags show every required piece posted. The data request's callback then
 * hands the response to the listener. cloudUrl should be set before excecute, because the first
 * request copies it there.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import java.net.HttpURLConnection;

public class HttpProcessImageConnectRequestTask {

    private static final String TAG = HttpProcessImageConnectRequestTask.class.getName();
    private Context context;
    private Bitmap frontImage;
    private Bitmap backImage;
    private int cardType;
    protected NetworkListener networkListener;

    private String connectInstanceID;
    private String connectUsername;
    private String connectPassword;
    private String connectSubscription;
    private String pdf417;
    private String cloudUrl;

    /**
     * Status handed to the listener with the final response. It stays 200 unless excecute records
     * 0 (no network) or 4 (exception). The final callback passes this value, not the HTTP code it
     * received.
     */
    private int codeError = 200;

    /**
     * Computed once in the constructor from pdf417. It decides whether the barcode post is
     * launched and whether getData waits for it.
     */
    private boolean hasBarcodeString = false;
    /**
     * These flags are set by the completion handlers on HTTP 200 only. If any required step fails,
     * its flag stays false, getData is never reached and the listener is never called.
     */
    private boolean frontUploaded = false;
    private boolean backUploaded = false;
    private boolean postedBarcodeData = false;
    /**
     * Fixed at construction. setFrontImage and setBackImage do not update it, so it reflects the
     * images given to the constructor.
     */
    private boolean bothImageProvided = false;

    public HttpProcessImageConnectRequestTask(Context context, Bitmap frontImage, Bitmap backImage, String pdf417, int cardType, String connectUsername, String connectPassword,
                                              String connectSubscription) {
        this.context = context;
        this.frontImage = frontImage;
        this.backImage = backImage;
        this.cardType = cardType;
        this.pdf417 = pdf417;
        this.connectUsername = connectUsername;
        this.connectPassword = connectPassword;
        this.connectSubscription = connectSubscription;

        hasBarcodeString = hasBarcodeString(pdf417);

        // Only when both images are non-null do the handlers wait for two uploads; otherwise one
        // successful upload is enough.
        if (frontImage != null && backImage != null){
            bothImageProvided = true;
        }
    }

    public void setCloudUrl(String cloudUrl) {
        this.cloudUrl = cloudUrl;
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

    public void setListener(NetworkListener listener) {
        networkListener = listener;
    }

    /**
     * Null, empty and whitespace-only strings all count as absent; for example "  " trims to ""
     * and yields false.
     */
    private boolean hasBarcodeString(String pdf417) {
        if (pdf417 != null && !pdf417.trim().equalsIgnoreCase("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a value that matters only on the early paths: the no-network marker string, null
     * when no image was given, or an exception message. On the normal path it returns null right
     * after launching the instance request, and the real result arrives later through the
     * listener.
     */
    public String excecute() {
        String response = null;
        if (!Utils.isNetworkAvailable(context)) {
            codeError = 0;
            response = "CSSNProcessingErrorCouldNotReachServer";
        } else {
            // With no image there is nothing to upload, so no request starts and the listener is
            // never called.
            if(frontImage == null && backImage == null){
                response = null;
            } else {
                try {
                    HttpGetConnectInstanceRequestTask request = new HttpGetConnectInstanceRequestTask(context, cardType, connectUsername, connectPassword, connectSubscription);
                    request.setCloudUrl(cloudUrl);

                    request.setListener(new NetworkListener() {
                        @Override
                        public void networkRequestCompleted(String result, int code) {
                            getInstanceRequestCompleted(result, code);
                        }
                    });

                    // executeOnExecutor exists only from Honeycomb on. The thread pool lets this
                    // request and the later ones run in parallel instead of queuing on the serial
                    // default executor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        request.execute();
                    }
                } catch (Exception e) {
                    Utils.appendLog(TAG, "failed: " + e.getMessage());
                    codeError = 4;
                    response = e.getMessage();
                }
            }
        }
        return response;
    }

    /**
     * Handles the instance-ID reply. On HTTP 200 it strips one double quote from each end, so
     * "\"ab12\"" becomes ab12, then launches every needed upload with that ID. A non-200 code, a
     * null body or a blank ID ends the flow here with no listener call.
     */
    private void getInstanceRequestCompleted(String response, int code) {

        Utils.appendLog(TAG, "code: " + code);

        if (code == HttpURLConnection.HTTP_OK) {
            if (response != null) {
                if (response.startsWith("\"")) {
                    response = response.substring(1);
                }

                // Each end is checked separately, so a value with only a trailing quote, such as
                // ab12", also becomes ab12.
                if (response.endsWith("\"") && response.length() > 1) {
                    response = response.substring(0, response.length() - 1);
                }

                connectInstanceID =  response;

                Utils.appendLog(TAG, "InstanceID: " + connectInstanceID);

                if (connectInstanceID != null && !connectInstanceID.trim().equalsIgnoreCase("")) {
                    // The front upload, back upload and barcode post below start without waiting
                    // on one another. Their callbacks may therefore arrive in any order, which is
                    // why each handler checks every flag.
                    if(frontImage != null) {
                        // side 0: front
                        HttpUploadImageConnectRequestTask frontrequest = new HttpUploadImageConnectRequestTask(context, frontImage, 0, cardType, connectInstanceID, connectUsername, connectPassword);
                        frontrequest.setCloudUrl(cloudUrl);

                        frontrequest.setListener(new NetworkListener() {
                            @Override
                            public void networkRequestCompleted(String result, int code) {
                                uploadFrontImageRequestCompleted(result, code);
                            }
                        });

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            frontrequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            frontrequest.execute();
                        }
                    }

                    if(backImage != null) {
                        // side 1: back
                        HttpUploadImageConnectRequestTask backrequest = new HttpUploadImageConnectRequestTask(context, backImage, 1, cardType, connectInstanceID, connectUsername, connectPassword);
                        backrequest.setCloudUrl(cloudUrl);

                        backrequest.setListener(new NetworkListener() {
                            @Override
                            public void networkRequestCompleted(String result, int code) {
                                uploadBackImageRequestCompleted(result, code);
                            }
                        });

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            backrequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            backrequest.execute();
                        }
                    }

                    if(hasBarcodeString) {
                        HttpPostBarcodeDataConnectRequest barcoderequest = new HttpPostBarcodeDataConnectRequest(context, pdf417, connectUsername, connectPassword, connectInstanceID);
                        barcoderequest.setCloudUrl(cloudUrl);

                        barcoderequest.setListener(new NetworkListener() {
                            @Override
                            public void networkRequestCompleted(String result, int code) {
                                uploadBarcodeRequestCompleted(result, code);
                            }
                        });

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            barcoderequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            barcoderequest.execute();
                        }
                    }
                }
            }
        }
    }

    /**
     * Last network step: requests the processed data for connectInstanceID. It is called only from
     * a completion handler once that handler's gate conditions hold.
     */
    private void getData(){
        HttpGetImageDataConnectRequest imageDataRequest = new HttpGetImageDataConnectRequest(context,connectInstanceID, connectUsername, connectPassword);
        imageDataRequest.setCloudUrl(cloudUrl);

        imageDataRequest.setListener(new NetworkListener() {
            @Override
            public void networkRequestCompleted(String result, int code) {
                getImageDataRequestCompleted(result, code);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            imageDataRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            imageDataRequest.execute();
        }
    }

    /**
     * Marks the front upload done on HTTP 200, then calls getData if nothing else is outstanding.
     * With both images and a barcode, a front that finishes first sees backUploaded false and
     * waits. Whichever of the three callbacks finishes last finds all flags set and triggers
     * getData.
     */
    private void uploadFrontImageRequestCompleted(String response, int code) {
        if (code == HttpURLConnection.HTTP_OK) {
            frontUploaded = true;

            // Single-image case: only the barcode post, if one was launched, can still be pending.
            if(!bothImageProvided) {
                if (hasBarcodeString) {
                    if (postedBarcodeData){
                        getData();
                    }
                } else {
                    getData();
                }
            } else {
                if(frontUploaded && backUploaded){
                    if (hasBarcodeString) {
                        if (postedBarcodeData){
                            getData();
                        }
                    } else {
                        getData();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the front handler with the two images' roles swapped.
     */
    private void uploadBackImageRequestCompleted(String response, int code) {
        {
            if (code == HttpURLConnection.HTTP_OK) {
                backUploaded = true;
                if(!bothImageProvided) {
                    if (hasBarcodeString) {
                        if (postedBarcodeData){
                            getData();
                        }
                    } else {
                        getData();
                    }
                } else {
                    if(frontUploaded && backUploaded){
                        if (hasBarcodeString) {
                            if (postedBarcodeData){
                                getData();
                            }
                        } else {
                            getData();
                        }
                    }
                }
            }

        }
    }

    /**
     * Barcode side of the same gate: with one image it needs either upload flag, with two it needs
     * both. So a front-only card whose upload already succeeded triggers getData from here.
     */
    private void uploadBarcodeRequestCompleted(String response, int code) {
        {
            if (code == HttpURLConnection.HTTP_OK) {
                postedBarcodeData = true;
                if(!bothImageProvided) {
                    if (frontUploaded || backUploaded) {
                        getData();
                    }
                } else {
                    if(frontUploaded && backUploaded){
                        getData();
                    }
                }
            }

        }
    }

    /**
     * Passes the data response to the listener only on HTTP 200, with codeError as the status. A
     * failed data request produces no callback at all.
     */
    private void getImageDataRequestCompleted(String response, int code){

        if (code == HttpURLConnection.HTTP_OK) {
            if (networkListener != null) {
                networkListener.networkRequestCompleted(response, codeError);
            }
        }
    }
}
