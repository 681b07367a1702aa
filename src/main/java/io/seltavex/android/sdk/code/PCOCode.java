/*
 * Holds a code taken from transaction content, together with option flags and a parsed server
 * validation result. When the superclass parses the content URI, the override below fills the code
 * and options. The JSON constructor restores a stored validation result through
 * setValidationResult, which derives the success flag, the results array and a numeric error code.
 * Two JSON forms are produced: one keeps the full result text, the other keeps only the results
 * array.
 */
package io.seltavex.android.sdk.code;

import android.net.Uri;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.util.MEKLog;

import io.seltavex.android.sdk.data.PCOTransData;

import org.json.JSONArray;
import org.json.JSONObject;

public class PCOCode extends PCOTransData {
    public static final int OPTION_ACTIVATEINBACKGROUND = 1;
    public static final int OPTION_SKIPDETECTCALLBACK = 2;

    private static final String LOG_TAG = PCOCode.class.getSimpleName();

    private String code_;
    private int option_;

    private boolean isValidationSuccess_;
    private String validationResult_;
    private JSONObject validationResultObject_;
    private JSONArray validationResultArray_;

    private int validationErrorCode_;

    public String getCode() {
        return code_;
    }

    public boolean isActivationSuccess() {
        return isValidationSuccess_;
    }

    public String getActivationResultString() {
        return validationResult_;
    }

    public JSONArray getActivationResultJSONArray() {
        return validationResultArray_;
    }

    public boolean hasOption(int option) {
        // Checks that every bit of the argument is set: with option_ 3, both 1 and 3 match, and an
        // argument of 0 always matches.
        return ((option_ & option) == option) ? true : false;
    }

    public PCOCode(int type, String content) {
        super(type, content);
    }

    public PCOCode(int type, String content, String scheme) {
        super(type, content, scheme);
    }

    public PCOCode(JSONObject json) {
        super(json);

        if (json != null) {
            // A missing key passes null. setValidationResult then keeps its failure defaults if
            // nothing parses into an object.
            setValidationResult(json.optString("validationresult", null));
        }
    }

    @Override
    protected void setContent(String content) {
        super.setContent(content);
    }

    @Override
    protected Uri parseContentUri() {
        Uri uri = super.parseContentUri();

        // Android's getQueryParameter throws on opaque URIs, so only hierarchical ones are
        // queried.
        if (uri != null && uri.isHierarchical()) {
            // An explicit pco_code query parameter takes precedence over the last path segment.
            String code = uri.getQueryParameter("pco_code");
            if (code == null) {
                code = uri.getLastPathSegment();
            }

            if (code != null) {
                code_ = getCodeFromContent(code);
            }

            // Options are reset on every parse, so flags from earlier content don't carry over.
            option_ = 0;
            code = uri.getQueryParameter("pco_code_option");
            if (code != null) {
                // Matching is by substring, so "actbg,skipdetect" sets both flags and gives 3.
                if (code.indexOf("actbg") >= 0) {
                    option_ |= OPTION_ACTIVATEINBACKGROUND;
                }
                if (code.indexOf("skipdetect") >= 0) {
                    option_ |= OPTION_SKIPDETECTCALLBACK;
                }
            }

            MEKLog.d(LOG_TAG, "code option after parse: " + option_);
        } else {
            // Without a parseable, hierarchical URI the whole raw content is treated as the code.
            code_ = getCodeFromContent(content_);
        }

        return uri;
    }

    private static String getCodeFromContent(String content) {
        String code = content;
        int lastSlash = 0;
        if (content != null) {
            lastSlash = content.lastIndexOf('/');
            //Parse the substring after the last '/' as code.
            if (lastSlash == (content.length() - 1)) {
                // A trailing slash is dropped so that the segment before it is used instead of an
                // empty string.
                content = content.substring(0, lastSlash);
                lastSlash = content.lastIndexOf('/');
            }

            code = (lastSlash != -1) ? content.substring(lastSlash+1) : content;
            // Dashes are removed before the length cap, so the 10-character limit counts only code
            // characters.
            code = code.replace("-", "");
            if (code.length() > 10) {
                code = code.substring(0, 10);
            }
        }
        return code;
    }

    protected void setValidationResult(String result) {
        // The failure defaults are set first. If the text does not parse into an object, or a
        // later step throws, these values (or whatever was already assigned) stand.
        isValidationSuccess_ = false;
        validationErrorCode_ = 1;

        try {
            validationResult_ = result;
            validationResultObject_ = JSONHelper.newJSONObjectNoException(result);
            if (validationResultObject_ != null) {
                // Only the first event is read. A missing events or results array throws a
                // JSONException, which is swallowed below.
                JSONArray events = validationResultObject_.getJSONArray("events");
                JSONObject event0 = events.getJSONObject(0);
                isValidationSuccess_ = event0.optBoolean("success", false);
                validationResultArray_ = event0.getJSONArray("results");

                if (!isValidationSuccess_) {
                    JSONObject result0 = validationResultArray_.getJSONObject(0);
                    // A missing err_code yields "", which makes parseInt throw, so the error code
                    // stays 1. "PCE4" becomes 4.
                    String ec = result0.optString("err_code"); //"PCE4"
                    if ((ec != null) && ec.startsWith("PCE")) {
                        ec = ec.substring(3);
                    }

                    validationErrorCode_ = Integer.parseInt(ec);
                } else {
                    validationErrorCode_ = 0;
                }
            }
        } catch (Exception e) {
        }
    }

    //This won't check if new validation is needed.
    @Override
    public boolean isValid() {
        // Also requires that a code was extracted from the content.
        return (super.isValid() && (code_ != null)) ? true : false;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = super.toJsonObject();
        try {
            // The option is always written, while the code and the validation result are written
            // only when they are present.
            json.put("option", option_);
            if (code_ != null) {
                json.put("code", code_);
            }
            if (validationResult_ != null) {
                json.put("validationresult", validationResult_);
            }
        } catch (Exception e) {
        }

        return json;
    }

    // Unlike toJsonObject(), the stored validation result keeps only the results array.
    public JSONObject toJsonObjectForResultArray() {
        JSONObject json = super.toJsonObject();
        try {
            json.put("option", option_);
            if (code_ != null) {
                json.put("code", code_);
            }
            if (validationResultArray_ != null) {
                JSONObject rjs = new JSONObject();
                // The stored text becomes {"results":[...]}, dropping the events wrapper and the
                // success flag.
                rjs.put("results", validationResultArray_);

                json.put("validationresult", rjs.toString());
            }
        } catch (Exception e) {
        }

        return json;
    }

    public String toJsonStringForResultArray() {
        return toJsonObjectForResultArray().toString();
    }

    public static PCOCode fromJsonObject(JSONObject json) {
        PCOCode pcd = new PCOCode(json);
        // Returns null when the superclass rejects the data or no code was restored.
        return pcd.isValid() ? pcd : null;
    }

    public static PCOCode fromQRCodeContent(String content) {
        return new PCOCode(SOURCE_QRCODE, content);
    }

    protected JSONObject getValidationResultObject() {
        return validationResultObject_;
    }

    protected int getValidationErrorCode() {
        // 0 on success, the parsed number on a reported failure, otherwise the default 1.
        return validationErrorCode_;
    }
}
