package com.norrilin.mobilesdk;

/**
 * Callback for the outcome of the subscription (connect) service requests.
 */
public interface ConnectWebserviceListener {
    void processImageConnectServiceCompleted(String result);

    /**
     * instanceID names the image the deletion was for.
     */
    void deleteImageConnectServiceCompleted(String instanceID);

    void deleteImageConnectServiceFailed(int code, String result);
}
