/*
 * Carries the outcome of a code scan as a result kind, an error number and an optional scanned
 * code, and moves it between components as JSON inside an Intent extra. Factory methods build
 * cancelled, success and failed results. toIntent writes the JSON form under one extra key, and
 * getFromIntent reads it back through getFromJsonString, which rejects text that has no result
 * kind. Separate helpers map a code's server validation error onto the ERROR_ values and turn
 * those values into display text from string resources.
 */
package io.seltavex.android.sdk.code;

import android.content.Context;
import android.content.Intent;

import com.pelvirel.android.util.MEKActivityHelper;

import io.seltavex.android.sdk.content.SeltavexResult;

import org.json.JSONObject;

public class PCOCodeScannerResult
{
    /**
     * ERROR_ values go in errorCode_ and RESULT_ values go in resultCode_. The two sets overlap in
     * number (both start at 0), so a value means nothing until you know which field it came from.
     */
    public static final int ERROR_NOERROR = 0;
    public static final int ERROR_UNKNOWNERROR = 1;
    public static final int ERROR_NETWORKNOTAVAILABLE = 3;
    public static final int ERROR_INVALIDCODE = 4;
    public static final int ERROR_INVALIDREQUEST = 5;
    public static final int ERROR_INVALIDAUTHENTICATION = 6;
    public static final int ERROR_NOTFORTHISAPP = 7;
    public static final int ERROR_CANNOTACTIVATEAGAIN = 8;
    public static final int RESULT_CANCELLED = 0;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;
    /**
     * Used only while parsing: a JSON object with no resultCode gets this value, and
     * getFromJsonString then returns null instead of a result.
     */
    private static final int RESULT_INVALID = -1;
    private int resultCode_, errorCode_;
    private PCOCode code_;
    /**
     * Key of the String extra that toIntent writes and getFromIntent reads; both sides must use it
     * for the round trip to work.
     */
    public static final String INTENT_EXTRA_RESULT_JSON_STRING = "io.seltavex.android.sdk.code.PCOCodeScannerResult.INTENT_EXTRA_RESULT_JSON_STRING";


    public int getResultCode() { return resultCode_; }
    public PCOCode getCode() { return code_; }
    public int getErrorCode() { return errorCode_; }

    /**
     * Stores the values as given, without checking them against the RESULT_ and ERROR_ sets.
     */
    public PCOCodeScannerResult(int resultCode, PCOCode code, int errorCode)
    {
        resultCode_ = resultCode;
        code_ = code;
        errorCode_ = errorCode;
    }

    public String toJsonString()
    {
        JSONObject jsonObject = new JSONObject();

        // Any JSON failure is swallowed, so the returned text may lack some fields but is still
        // the serialized form of a JSON object.
        try
        {
            jsonObject.put("resultCode", resultCode_);
            jsonObject.put("errorCode", errorCode_);

            if (code_ != null)
            {
                // The code is nested as a JSON object, which is the form getFromJsonString reads
                // back with optJSONObject.
                jsonObject.put("code", code_.toJsonObject());
            }
        }
        catch (Exception ignore)
        {
        }

        return jsonObject.toString();
    }

    /**
     * Same layout as toJsonString except that the code goes through its own result-array form;
     * getFromJsonString restores a code only when it is stored as a JSON object.
     */
    public String toJsonStringForResultArray()
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("resultCode", resultCode_);
            jsonObject.put("errorCode", errorCode_);

            if (code_ != null)
            {
                jsonObject.put("code", code_.toJsonStringForResultArray());
            }
        }
        catch (Exception ignore)
        {
        }

        return jsonObject.toString();
    }


    public Intent toIntent(Intent intent)
    {
        // A null argument gets a fresh Intent, so callers can build a result Intent in one call;
        // any existing extra under the same key is replaced.
        if (intent == null)
        {
            intent = new Intent();
        }

        intent.putExtra(INTENT_EXTRA_RESULT_JSON_STRING, toJsonString());

        return intent;
    }

    public static PCOCodeScannerResult getFromJsonString(String jsonString)
    {
        if (jsonString != null)
        {
            try
            {
                // Malformed text throws here and, like any exception in this block, is swallowed,
                // so the method returns null.
                JSONObject jsonObject = new JSONObject(jsonString);
                // A missing resultCode becomes RESULT_INVALID and a missing errorCode becomes
                // ERROR_NOERROR. For example, {"resultCode":2,"errorCode":4} gives a failed result
                // with error 4, while {"errorCode":4} yields null.
                PCOCodeScannerResult result = new PCOCodeScannerResult(jsonObject.optInt("resultCode", RESULT_INVALID), PCOCode.fromJsonObject(jsonObject.optJSONObject("code")),

                        jsonObject.optInt("errorCode", ERROR_NOERROR));

                if (result.getResultCode() != RESULT_INVALID)
                {
                    return result;
                }
            }
            catch (Exception ignore)
            {
            }
        }

        return null;
    }

    public static PCOCodeScannerResult getFromIntent(Intent intent)
    {
        if (intent != null)
        {
            // A missing extra gives null, which getFromJsonString turns into a null result.
            return getFromJsonString(intent.getStringExtra(INTENT_EXTRA_RESULT_JSON_STRING));
        }

        return null;
    }

    public static PCOCodeScannerResult createCancelledResult()
    {
        return createCancelledResultWithCode(null);
    }

    public static PCOCodeScannerResult createCancelledResultWithCode(PCOCode code)
    {
        return new PCOCodeScannerResult(RESULT_CANCELLED, code, ERROR_NOERROR);
    }

    public static PCOCodeScannerResult createSuccessResult(PCOCode code)
    {
        return new PCOCodeScannerResult(RESULT_SUCCESS, code, ERROR_NOERROR);
    }

    public static PCOCodeScannerResult createFailedResult(PCOCode code, int errorCode)
    {
        return new PCOCodeScannerResult(RESULT_FAILED, code, errorCode);
    }

    /**
     * Maps the code's server validation error onto an ERROR_ value; a null code and any error not
     * listed below fall through to ERROR_UNKNOWNERROR.
     */
    public static int getErrorCodeFromPCOCode(PCOCode code)
    {
        if (code != null)
        {
            int ec = code.getValidationErrorCode();

            if (ec == SeltavexResult.RESPONSE_ERROR_NOERROR)
            {
                return ERROR_NOERROR;
            }

            // These are kept as separate checks rather than one switch, so a value present in more
            // than one group is matched by the earliest group.
            switch (ec)
            {
                case SeltavexResult.RESPONSE_ERROR_INVALIDCODEFORMAT:
                case SeltavexResult.RESPONSE_ERROR_CODENOTFOUND:
                case SeltavexResult.RESPONSE_ERROR_INVALIDACTIVATEMETHOD:
                    // invalid code

                    return ERROR_INVALIDCODE;
            }

            switch (ec)
            {
                case SeltavexResult.RESPONSE_ERROR_HEADERNOTFOUND:

                case SeltavexResult.RESPONSE_ERROR_INVALIDAPIVERSIN:

                    // invalid request

                    return ERROR_INVALIDREQUEST;

                case SeltavexResult.RESPONSE_ERROR_INVALIDTOKEN:

                case SeltavexResult.RESPONSE_ERROR_INVALIDTOKENFORMAT:

                case SeltavexResult.RESPONSE_ERROR_TOKENEXPIRED:

                case SeltavexResult.RESPONSE_ERROR_INVALIDUSER:

                case SeltavexResult.RESPONSE_ERROR_INVALIDTOKENFORUSER:

                    // authentication failed

                    return ERROR_INVALIDAUTHENTICATION;
            }

            if (ec == SeltavexResult.RESPONSE_ERROR_NOTFORTHISAPP)
            {
                // not for this app

                return ERROR_NOTFORTHISAPP;
            }

            if (ec == SeltavexResult.RESPONSE_ERROR_CANNOTACTIVATEAGAIN)
            {
                // can not activate again

                return ERROR_CANNOTACTIVATEAGAIN;
            }
        }

        return ERROR_UNKNOWNERROR;
    }

    /**
     * Joins both numbers with a dash; for example, result 2 with error 4 gives "2-4".
     */
    public static String getErrorCodeString(int resultCode, int errorCode)
    {
        return resultCode + "-" + errorCode;
    }

    /**
     * Looks up the string resource named by the key through the helper. ERROR_NOERROR,
     * ERROR_UNKNOWNERROR and any unlisted number have no key and get an empty string.
     */
    public static String getErrorCodeDescription(Context applicationContext, int errorCode)
    {
        String key = null;

        switch (errorCode)
        {
            case ERROR_NETWORKNOTAVAILABLE:

                key = "pco_t_network_not_available";

                break;

            case ERROR_INVALIDCODE:

                key = "pco_t_invalid_code";

                break;

            case ERROR_INVALIDREQUEST:

                key = "pco_t_invalid_request";

                break;

            case ERROR_INVALIDAUTHENTICATION:

                key = "pco_t_authentication_failed";

                break;

            case ERROR_NOTFORTHISAPP:

                key = "pco_t_not_for_this_app";

                break;

            case ERROR_CANNOTACTIVATEAGAIN:

                key = "pco_t_can_not_activate_again";

                break;
        }

        if (key != null)
        {
            return MEKActivityHelper.getResourceString(applicationContext, key);
        }

        return "";
    }
}
