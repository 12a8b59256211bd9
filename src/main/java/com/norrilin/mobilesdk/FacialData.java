/*
 * Builds a face match result from a JSON response with org.json, reading the match flag,
 * transaction id and confidence rating, while the liveness flag is taken from AppContext at parse
 * time, not from the response. Parse errors are logged and swallowed, so callers get a partly
 * filled object and use isEmpty to see whether the match flag was read.
 */
package com.norrilin.mobilesdk;

import com.norrilin.mobilesdk.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FacialData extends Card {

    private static final String TAG = FacialData.class.getName();

    public Boolean facialMatch;
    public Boolean faceLivelinessDetection;
    public String transactionId;
    public String facialMatchConfidenceRating;

    /**
     * Unboxes facialMatch, so on an empty result this throws NullPointerException; check isEmpty
     * first.
     */
    public boolean getFacialMatch() { return facialMatch;}
    public String getTransactionId() { return transactionId;}
    public Boolean getFaceLivelinessDetection() { return faceLivelinessDetection;}

    /**
     * Gives "0" when the rating was never read.
     */
    public String getFacialMatchConfidenceRating() {
        return facialMatchConfidenceRating != null ? facialMatchConfidenceRating : "0";
    }

    private static final String kTransactionId = "TransactionId";
    private static final String kFacialMatch = "FacialMatch";
    private static final String kWebResponseCode = "WebResponseCode";
    private static final String kWebResponseDescription = "WebResponseDescription";
    private static final String kResponseCodeAuthorization = "ResponseCodeAuthorization";
    private static final String kResponseMessageAuthorization = "ResponseMessageAuthorization";
    private static final String kFacialMatchConfidenceRating = "FacialMatchConfidenceRating";

    public static FacialData NorrilinFacialDataWithJson(String sResult) {
        Utils.appendLog(TAG, "public static FacialData NorrilinFacialDataWithJson(String sResult)");
        Utils.appendLog(TAG, "sResult="+sResult);
        FacialData retVal = new FacialData();

        // Fields are assigned in order and the first missing or mistyped key stops the rest: with
        // no TransactionId, facialMatch and the liveness flag are set but transactionId and the
        // rating stay null.
        try {
            JSONObject response = new JSONObject(sResult);
            retVal.facialMatch = response.getBoolean(kFacialMatch);
            retVal.faceLivelinessDetection = AppContext.getInstance().isLiveFaceDetected();
            retVal.transactionId = response.getString(kTransactionId);
            retVal.facialMatchConfidenceRating = response.getString(kFacialMatchConfidenceRating);

        } catch (JSONException e) {
            Utils.appendLog(TAG, e.getMessage());
        }

        return retVal;
    }

    @Override
    public boolean isEmpty() {
        return facialMatch == null;
    }
}
