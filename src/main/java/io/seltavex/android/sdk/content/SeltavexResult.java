/*
 * Turns a SeltavexCode into a result object that reports success, cancellation, an action name, a
 * JSON content map and, for verification, a numeric error code. createResultFromCode is the only
 * way to build one, since the constructor is private. A detect_code result carries just the
 * detected code. Any other action goes through initWithVerificationCode, which parses the server
 * response string for a results array and an err_code. toJSONString then renders status, action
 * and content, and isResponseErrorAboutUserOrToken classifies the parsed error code.
 */
package io.seltavex.android.sdk.content;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.util.MEKLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of a code detection or verification, serializable with {@link SeltavexResult#toJSONString()}.
 */
public class SeltavexResult {
    public static final String RESULT_INTENT_PREFIX = "powercoreresult.";

    /**
     * createResultFromCode sets action_ only to detect_code or verify_code; toJSONString writes it
     * under the "action" key.
     */
    public static final String RESULT_ACTION_UNKOWN = "unknown";

    public static final String RESULT_ACTION_VERIFYCODE = "verify_code";

    public static final String RESULT_ACTION_DETECTCODE = "detect_code";


    // Response error codes; server codes arrive in "err_code" with a "PCE" prefix
    public static final int RESPONSE_ERROR_NOERROR = 0;
    public static final int RESPONSE_ERROR_UNKNOWN = 1;
    public static final int RESPONSE_ERROR_INVALIDCODEFORMAT = 200;

    public static final int RESPONSE_ERROR_CODENOTFOUND = 201;
    public static final int RESPONSE_ERROR_INVALIDACTIVATEMETHOD = 202;
    public static final int RESPONSE_ERROR_CANNOTACTIVATEAGAIN = 205;
    public static final int RESPONSE_ERROR_FIELDNOTFOUND = 203;
    public static final int RESPONSE_ERROR_NOTFORTHISAPP = 204;

    /**
     * Of this 400 group, isResponseErrorAboutUserOrToken counts every code except 400 and 403 as a
     * user or token error.
     */
    public static final int RESPONSE_ERROR_INVALIDTOKEN = 401;
    public static final int RESPONSE_ERROR_TOKENEXPIRED = 404;
    public static final int RESPONSE_ERROR_INVALIDTOKENFORMAT = 402;
    public static final int RESPONSE_ERROR_HEADERNOTFOUND = 400;
    public static final int RESPONSE_ERROR_INVALIDAPIVERSIN = 403;
    public static final int RESPONSE_ERROR_INVALIDUSER = 405;
    public static final int RESPONSE_ERROR_INVALIDTOKENFORUSER = 406;

    /**
     * These fields are written only while createResultFromCode runs, and the class has no setters.
     */
    private boolean isSucceeded_;
    private boolean isCancelled_;
    private String action_;
    private JSONObject content_;

    private JSONObject responseJSONObject_;

    private JSONArray responseResultsArray_;

    private int responseErrorCode_;

    private String responseString_;


    private SeltavexResult() {
        // content_ starts non-null and is never reassigned, so getContent never returns null.
        content_ = new JSONObject();
    }

    private void initWithVerificationCode(SeltavexCode verificationCode) {
        action_ = RESULT_ACTION_VERIFYCODE;
        isSucceeded_ = verificationCode.isVerificationSucceeded();
        isCancelled_ = verificationCode.isVerificationCancelled();

        responseString_ = verificationCode.getVerificationResult();

        // A null parse result skips the block below, leaving the error code UNKNOWN and content
        // without results_array.
        responseJSONObject_ = JSONHelper.newJSONObjectNoException(responseString_);

        // Preset so that any failure below, from a missing events path to a non-numeric err_code,
        // leaves the code at 1.
        responseErrorCode_ = RESPONSE_ERROR_UNKNOWN;

        if (responseJSONObject_ != null) {
            try {
                // Reads events[0].results. If any link is absent, the JSON getters throw and the
                // outer catch logs it; the array stays null and results_array is never added to
                // content.
                responseResultsArray_ = responseJSONObject_.getJSONArray("events").getJSONObject(0).getJSONArray("results");

                content_.put("results_array", responseResultsArray_ != null ? responseResultsArray_ : new JSONArray());

                // Success comes from the code object, not the response, so a succeeded
                // verification reports 0 whatever the results hold.
                if (isSucceeded_) {
                    responseErrorCode_ = RESPONSE_ERROR_NOERROR;
                }
                else {
                    // Get <err_code> value from <results> array
                    String err = responseResultsArray_.getJSONObject(0).optString("err_code");
                    // Example: "PCE404" becomes "404", which parses to 404 (TOKENEXPIRED); a value
                    // without the prefix is parsed as it is.
                    if (err != null && err.startsWith("PCE")) {
                        err = err.substring(3);
                    }
                    try {
                        // A missing err_code gives "" from optString, so parseInt throws and the
                        // code stays UNKNOWN.
                        responseErrorCode_ = Integer.parseInt(err);
                    }catch (Exception ee) {}
                }
            }
            catch (Exception e) {
                MEKLog.e("SeltavexResult", "initWithVerificationCode error", e);
            }
        }
    }


    public String toJSONString() {
        JSONObject result = new JSONObject();
        try {
            // Cancelled wins over succeeded. Output looks like
            // {"result":"failed","action":"verify_code","content":{"results_array":[...]}}.
            result.put("result", isCancelled_ ? "cancelled" : (isSucceeded_ ? "succeeded" : "failed"));
            result.put("action", action_);
            if (content_ != null) {
                result.put("content", content_);
            }
        } catch (Exception e) {
            MEKLog.e("SeltavexResult", "toJSONString error", e);
        }
        return result.toString();
    }

    public String getAction() {
        return action_;
    }

    public boolean isSucceeded() {
        return isSucceeded_;
    }

    public boolean isCancelled() {
        return isCancelled_;
    }

    /**
     * Null for detect_code results and when the response lacked events[0].results.
     */
    public JSONArray getResponseResultsArray() {
        return responseResultsArray_;
    }


    public JSONObject getContent() {
        return content_;
    }

    public String getContentString() {
        return content_ != null ? content_.toString() : null;
    }



    public static SeltavexResult createResultFromCode(SeltavexCode verificationCode) {
        SeltavexResult result = new SeltavexResult();
        // Calling equals on the constant tolerates a null resultAction, which falls to the
        // verification branch like any other non-detect action.
        if (RESULT_ACTION_DETECTCODE.equals(verificationCode.resultAction)) {
            String contentCode = null;
            // responseErrorCode_ is never set in this branch, so detect_code results keep the int
            // default 0, equal to NOERROR, even when no code was found.
            result.action_ = verificationCode.resultAction;
            result.isSucceeded_ = false;
            try {
                contentCode = verificationCode.getContentCode();
                if (contentCode != null) {
                    result.content_.put("code", contentCode);
                    result.isSucceeded_ = true;
                }
                else {
                    // A null code is stored as "", so content still carries a code key for this
                    // action.
                    result.content_.put("code", "");
                    result.isSucceeded_ = false;
                }
            }catch (Exception e) {}

        }
        else {
            result.initWithVerificationCode(verificationCode);

        }

        return result;
    }

    /**
     * Example: 404 gives true, while 400 (HEADERNOTFOUND), 403 and the 2xx codes give false.
     */
    protected boolean isResponseErrorAboutUserOrToken() {
        boolean value = false;
        switch (responseErrorCode_) {
            case RESPONSE_ERROR_INVALIDTOKEN:
            case RESPONSE_ERROR_INVALIDTOKENFORMAT:
            case RESPONSE_ERROR_TOKENEXPIRED:
            case RESPONSE_ERROR_INVALIDUSER:
            case RESPONSE_ERROR_INVALIDTOKENFORUSER:{
                value = true;
                break;
            }
        }

        return value;
    }

    public int getResponseErrorCode() {
        return responseErrorCode_;
    }

    /**
     * Null for detect_code results, where no response string is read.
     */
    protected String getResponseString() {
        return responseString_;
    }

}
