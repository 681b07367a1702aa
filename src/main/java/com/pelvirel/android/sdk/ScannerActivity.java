/*
 * Runs a scan-and-validate flow on top of the camera capture screen. A code arrives from a QR
 * decode, an NFC intent or a direct-code extra; the activity then gets a location fix, has
 * ScannerNetwork validate the code with the server, and returns a JSON result. The single state_
 * field drives the flow through changeState, which tears down the location request and network
 * task whenever the state really changes. onPause parks the current state in stateToResume_, and
 * onResume restarts it. Results reach the caller as the activity result extra and through an
 * optional static callback.
 */
package com.pelvirel.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.pelvirel.android.location.LocationHelper;
import com.pelvirel.android.net.NetworkManager;
import com.pelvirel.android.nfc.NfcData;
import com.pelvirel.android.util.MEKAndroidHelper;
import com.pelvirel.android.util.MEKCallbackHelper;

import com1.google.zxing.Result;
import com1.google.zxing.android.BaseCaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the enable-NFC button built by ScannerUIView, and
 * LocationListener so the location updates requested through LocationHelper arrive here.
 */
@Deprecated
public class ScannerActivity extends BaseCaptureActivity
        implements View.OnClickListener, LocationListener {
    /**
     * Boolean extra passed to ScannerUIView; startActivityFromActivityIntent always sets it to
     * true.
     */
    public static final String INTENT_EXTRA_KEY_UIANIMATION = "com.pelvirel.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_UIANIMATION";
    /**
     * Boolean extra read in onResume; when present, true shows the camera and false hides it,
     * overriding the NFC and direct-code choices.
     */
    public static final String INTENT_EXTRA_KEY_FORCECAMERADISPLAY = "com.pelvirel.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_FORCECAMERADISPLAY";

    /**
     * String extra; when present the activity skips scanning and validates this code directly,
     * with INTENT_EXTRA_KEY_DIRECTTYPE (default SCAN_TYPE_DIRECT) as its scan type.
     */
    public static final String INTENT_EXTRA_KEY_DIRECTCODE = "com.pelvirel.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_DIRECTCODE";
    public static final String INTENT_EXTRA_KEY_DIRECTTYPE = "com.pelvirel.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_DIRECTTYPE";

    /**
     * Extra on the returned Intent holding the JSON string built by makeResult, for both success
     * and failure.
     */
    public static final String INTENT_EXTRA_KEY_RESULT = "com.pelvirel.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_RESULT";

    /**
     * Int extra choosing the server; when absent, classServerType_ is used.
     */
    public static final String INTENT_EXTRA_KEY_SERVER = "com.pelvirel.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_SERVER";
    /**
     * SERVER_TYPE_DEFAULT and SERVER_TYPE_PROD share the value 0, so the default resolves to the
     * production host in ScannerNetwork.getServerURL, as does any value other than DEV or STAGE.
     */
    public static final int SERVER_TYPE_DEFAULT = 0;
    public static final int SERVER_TYPE_PROD = 0;
    public static final int SERVER_TYPE_DEV = 1;
    public static final int SERVER_TYPE_STAGE = 2;

    /**
     * Values put in the result's type field; ScannerNetwork maps each one to its own request
     * scan_type.
     */
    public static final String SCAN_TYPE_QRCODE = "qrcode";
    public static final String SCAN_TYPE_NFC = "nfc";
    public static final String SCAN_TYPE_DIRECT = "direct";

    /**
     * Written to error_code of failed results; ERROR_CODE_JSON_FORMAT appears only in makeResult's
     * fallback string.
     */
    public static final int ERROR_CODE_NO_ERROR = 0;
    public static final int ERROR_CODE_USER_CANCELLED = 1;
    public static final int ERROR_CODE_JSON_FORMAT = 2;
    public static final int ERROR_CODE_NETWORK_ERROR = 3;
    public static final int ERROR_CODE_SERVER_ERROR = 4;

    /**
     * STATE_DIRECTCODE is only ever a stateToResume_ value: onResume turns it into
     * STATE_GETLOCATION before calling changeState, which has no case for it.
     */
    private static final int STATE_PAUSE = 0;
    private static final int STATE_SCANCODE = 1;
    private static final int STATE_GETLOCATION = 2;
    private static final int STATE_VALIDATE = 3;
    private static final int STATE_RETURN = 4;
    private static final int STATE_DIRECTCODE = 5;

    /**
     * Raw server reply of the validate task; it is set in onNetworkResult, cleared when a new
     * validate task starts, and added by makeResult to both success and failure results.
     */
    protected String validation_result;
    /**
     * These reward fields are written by ScannerNetwork.sendResult only when the server reports
     * success.
     */
    public String validation_reward;
    public String validation_rewardid;
    public String validation_sku;

    protected static int classServerType_ = SERVER_TYPE_DEFAULT;

    /**
     * Unboxed in STATE_RETURN; startNetworkTask sets it to false, and onNetworkResult sets it
     * before that state is entered.
     */
    protected Boolean validation_succeed;

    /**
     * onLocationChanged ignores a fix older than 7200 seconds (two hours); the 10 seconds go to
     * LocationHelper.requestLocation as its timeout argument.
     */
    protected int locationExpiredSeconds_ = 7200;
    protected int locationServiceTimeoutSeconds_ = 10;


    protected ScannerUIView uiView_;

    /**
     * state_ is the live state; stateToResume_ is the state the next onResume enters, recorded by
     * STATE_PAUSE or set from a direct code or an NFC intent.
     */
    protected int state_;
    protected int stateToResume_;
    protected String scanType_;
    /**
     * scanText_ is the full scanned text; rawCode_ is the short code derived from it by
     * setScanText and sent to the server.
     */
    protected String scanText_;
    protected String rawCode_;
    /**
     * Cached by getUserID; makeResult reads the field directly, so it is filled only once the
     * verify-device request has called getUserID.
     */
    protected String uniqueId_;
    protected NfcData nfcData_;

    protected String directCode_;
    protected String directType_;

    protected LocationHelper locationHelper_;
    protected Location location_;

    protected ScannerNetwork network_;

    protected int serverType_;

    private static final String LOG_TAG = ScannerActivity.class.getSimpleName();

    /**
     * Static, so one callback serves every activity instance and the static launch helpers;
     * cbResultIndex_ is the slot in the handler's parameter array that receives each result
     * string.
     */
    private static MEKCallbackHelper cbHandler_;
    private static int cbResultIndex_;

    @Override
    protected void onCreateInitContent() {
        super.onCreateInitContent();

        Intent intent = getIntent();
        boolean hasAnimation = intent.getBooleanExtra(INTENT_EXTRA_KEY_UIANIMATION, false);

        serverType_ = intent.getIntExtra(INTENT_EXTRA_KEY_SERVER, classServerType_);

        uiView_ = new ScannerUIView(this, this, hasAnimation);

        ViewGroup contentView = findViewById(android.R.id.content);
        // The scanner overlay is added on top of whatever the base class placed in the content
        // root.
        contentView.addView(uiView_.getContentView());

        state_ = STATE_PAUSE;
        stateToResume_ = STATE_SCANCODE;

        directCode_ = intent.getStringExtra(INTENT_EXTRA_KEY_DIRECTCODE);
        if (directCode_ != null) {
            directType_ = intent.getStringExtra(INTENT_EXTRA_KEY_DIRECTTYPE);
            if (directType_ == null) {
                directType_ = SCAN_TYPE_DIRECT;
            }
            stateToResume_ = STATE_DIRECTCODE;
        }

        mHideCamera = false;
    }

    @Override
    protected void onResume() {
        // Foreground dispatch makes NFC tags deliver intents to this activity while it is in
        // front; onPause disables it again.
        NfcData.onResumeEnableForegroundDispatch(this);

        Intent intent = getIntent();

        // for direct code or nfc data
        if (stateToResume_ == STATE_DIRECTCODE) {
            // A direct code is consumed once: stateToResume_ moves on to STATE_GETLOCATION, so
            // later resumes do not apply it again.
            scanType_ = directType_;
            setScanText(directCode_);
            stateToResume_ = STATE_GETLOCATION;
            mHideCamera = true;
        } else {
            // NFC intents count only while scanning is queued; a tag read during location or
            // validation is ignored.
            String nfcAction = NfcData.nfcIntentAction(intent);
            if (nfcAction != null) {
                if (stateToResume_ == STATE_SCANCODE) {
                    // from paused state.
                    if (NfcData.isIntentPassNfc(intent)) {
                        // hide camera display
                        mHideCamera = true;
                    }
                    // A tag's URI text becomes the scan text, or the tag id when there is no URI;
                    // a tag that cannot be parsed leaves the activity scanning.
                    NfcData nfcData = NfcData.parseIntent(intent);
                    if (nfcData != null) {
                        scanType_ = SCAN_TYPE_NFC;
                        setScanText(nfcData.uri != null ? nfcData.uri.toString() : nfcData.id);
                        nfcData_ = nfcData;
                        // update new state.
                        stateToResume_ = STATE_GETLOCATION;
                    }
                }
            }
        }

        // mHideCamera is settled here, before super.onResume runs.
        if (intent != null && intent.hasExtra(INTENT_EXTRA_KEY_FORCECAMERADISPLAY)) {
            mHideCamera = !intent.getBooleanExtra(INTENT_EXTRA_KEY_FORCECAMERADISPLAY, true);
        }

        super.onResume();

        // Forced, so the queued state re-runs its entry; after onPause state_ is STATE_PAUSE, so
        // this is normally a real change that starts the state's services.
        changeState(stateToResume_, true);
    }

    @Override
    protected void onPause() {
        NfcData.onPauseDisableForegroundDispatch(this);

        // Entering STATE_PAUSE stops location and network work and stores the old state, so
        // resuming restarts that step from scratch, for example with a new validate request.
        changeState(STATE_PAUSE, true);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // Replaces the stored intent so the following onResume reads the new NFC intent through
        // getIntent.
        setIntent(newIntent);
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        // Decodes outside STATE_SCANCODE are dropped, so only the first code is kept while later
        // steps run.
        if (state_ == STATE_SCANCODE) {
            scanType_ = SCAN_TYPE_QRCODE;
            setScanText(rawResult.getText());
            changeState(STATE_GETLOCATION, true);
        }
    }

    @Override
    public void onBackPressed() {
        // setResult runs before the activity closes so the caller receives the cancelled result;
        // exit is false because closing is left to super.onBackPressed.
        String result = makeResult(false, ERROR_CODE_USER_CANCELLED, "user cancelled.");
        sendResult(result, false);

        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        uiView_.onWindowFocusChanged(hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * A real change (firstTime) first stops the location request and network task, and only a real
     * change starts new services; forced with the same state only refreshes the tip text and
     * progress UI. Calls can nest: STATE_GETLOCATION may switch straight to STATE_VALIDATE, and
     * that inner call stops the location helper just created.
     */
    protected void changeState(int newState, boolean forced) {
        int oldState = state_;
        boolean firstTime = oldState != newState;
        if (firstTime || forced) {
            state_ = newState;

            if (firstTime) {
                // clear up services when changing state.
                // stop location
                if (locationHelper_ != null) {
                    locationHelper_.stopRequesting();
                    locationHelper_ = null;
                }
                // stop network
                if (network_ != null) {
                    network_.stopTask();
                }
            }

            // remove UI especially the warning
            uiView_.getViewByTag(ScannerUIView.TAG_BUTTON_ENABLENFC).setVisibility(View.GONE);

            switch (state_) {
                case STATE_PAUSE:
                    // return to the previous state when next resume
                    stateToResume_ = oldState;
                    break;

                case STATE_SCANCODE:
                    uiView_.setTipText("Scan a QR Code");
                    if (NfcData.isNfcSupported(this)) {
                        if (NfcData.isNfcEnabled(this)) {
                            uiView_.setTipText("Scan a QR Code or a NFC item");
                        } else {
                            // The enable-NFC button shows only when NFC hardware exists but is
                            // turned off; every state change hides it first.
                            uiView_.getViewByTag(ScannerUIView.TAG_BUTTON_ENABLENFC).setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case STATE_GETLOCATION:
                    uiView_.setTipText("Getting location...");
                    uiView_.startProgressingAnimation();
                    if (firstTime) {
                        // request location
                        if (locationHelper_ == null) {
                            locationHelper_ = new LocationHelper(this);
                        }
                        // A false return means no request was started, so validation goes ahead at
                        // once and location_ keeps whatever it held.
                        if (!locationHelper_.requestLocation(LocationHelper.ANY_PROVIDER, 0, 0, this, true, locationServiceTimeoutSeconds_)) {
                            changeState(STATE_VALIDATE, true);
                        }
                    }
                    break;

                case STATE_VALIDATE:
                    uiView_.setTipText("Validating...");
                    uiView_.startProgressingAnimation();
                    if (firstTime) {
                        // start network
                        if (NetworkManager.isNetworkAvailable(this)) {
                            startNetworkTask(ScannerNetwork.TASK_ID_VALIDATE);
                        } else {
                            // Without a network the activity finishes at once with
                            // ERROR_CODE_NETWORK_ERROR rather than waiting.
                            String result = makeResult(false, ERROR_CODE_NETWORK_ERROR, "no available network.");
                            sendResult(result, true);
                        }
                    }
                    break;

                case STATE_RETURN:
                    if (firstTime) {
                        // send result to caller and close activity
                        if (validation_succeed) {
                            String result = makeResult(true, ERROR_CODE_NO_ERROR, null);
                            sendResult(result, true);
                        } else {
                            String result = makeResult(false, ERROR_CODE_SERVER_ERROR, "server error.");
                            sendResult(result, true);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only Integer tags are expected; the enable-NFC button is the only tag handled.
        int tag = (Integer) v.getTag();

        switch (tag) {
            case ScannerUIView.TAG_BUTTON_ENABLENFC:
                // turn on nfc settings
                NfcData.openNfcSettings(this);
                break;
        }
    }

    /**
     * Takes the text after the last slash, removes dashes and cuts it to 10 characters:
     * codes/AB-CD-EF-GH-IJ-KL gives ABCDEFGHIJKL and then ABCDEFGHIJ. Text without a slash is used
     * whole, a trailing slash yields an empty code, and null text leaves UNKNOWN.
     */
    protected void setScanText(String text) {
        scanText_ = text;
        rawCode_ = "UNKNOWN";
        if (text != null) {
            int indexOfSlash = scanText_.lastIndexOf('/');
            String lastPart = indexOfSlash == -1 ? scanText_ : scanText_.substring(indexOfSlash + 1);
            String noDashPart = lastPart.replace("-", "");
            // the code is at most 10 characters long
            rawCode_ = noDashPart.length() > 10 ? noDashPart.substring(0, 10) : noDashPart;
        }
    }

    public String getUserID() {
        // Built once per activity from the device serial and the Android ID, joined with | after
        // an android prefix; ScannerNetwork puts it in the guest auth header.
        if (uniqueId_ == null) {
            uniqueId_ = "android|" + MEKAndroidHelper.getAndroidBuildSerial() + "|" + MEKAndroidHelper.getAndroidID(this);
        }
        return uniqueId_;
    }

    public String getScanType() {
        return scanType_;
    }

    public String getScanText() {
        return scanText_;
    }

    public String getScanCode() {
        return rawCode_;
    }

    public NfcData getNfcData() {
        return nfcData_;
    }

    public Location getLocation() {
        return location_;
    }

    public void startNetworkTask(int taskID) {
        // The ScannerNetwork is created on first use and keeps the server type it was given then.
        if (network_ == null) {
            network_ = new ScannerNetwork();
            network_.serverType = serverType_;
        }
        if (taskID == ScannerNetwork.TASK_ID_VALIDATE) {
            // Resetting the outcome stops a previous validation's success from reaching
            // STATE_RETURN.
            validation_succeed = false;
            validation_result = null;
        }
        network_.startTask(this, taskID);
    }

    /**
     * Called by ScannerNetwork.sendResult. A null result means no reply at all and finishes with a
     * network error; any reply, even one reporting failure, is stored and moves the flow to
     * STATE_RETURN.
     */
    public void onNetworkResult(int taskID, String result, Boolean success) {
        if (taskID == ScannerNetwork.TASK_ID_VALIDATE) {
            if (result == null) {
                String outResult = makeResult(false, ERROR_CODE_NETWORK_ERROR, "network error.");
                sendResult(outResult, true);
            } else {
                validation_succeed = success;
                validation_result = result;
                // Not forced, so if the flow is already at STATE_RETURN the result is not sent
                // twice.
                changeState(STATE_RETURN, false);
            }
        }
    }

    //---------------------------------------------------------------------------
    //! @func   onLocationChanged
    //!
    //! @param  location - current location.
    //---------------------------------------------------------------------------
    @Override
    public void onLocationChanged(Location location) {
        if (state_ == STATE_GETLOCATION) {
            // Stale fixes are skipped, and the activity keeps waiting for a newer update or a
            // status change.
            if (LocationHelper.isLocationNew(location, locationExpiredSeconds_)) {
                location_ = location;
                changeState(STATE_VALIDATE, true);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (state_ == STATE_GETLOCATION) {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                case LocationHelper.STATUS_TIMEOUT:
                    // On a provider outage or LocationHelper's own timeout, the last known
                    // location is used and may be null; a null location leaves coordinates out of
                    // the request and the result.
                    location_ = locationHelper_.getLastKnownLocation();
                    changeState(STATE_VALIDATE, true);
                    break;
            }
        }
    }

    /**
     * The callback fires before the activity result is set. RESULT_OK is used for failures too, so
     * callers tell outcomes apart by the JSON result field.
     */
    protected void sendResult(String result, boolean exit) {
        invokeCallback(result);

        Intent outIntent = new Intent();
        outIntent.putExtra(INTENT_EXTRA_KEY_RESULT, result);
        setResult(Activity.RESULT_OK, outIntent);

        if (exit) {
            finish();
        }
    }

    /**
     * Success results carry the scan, user and location data plus any reward fields; failures
     * carry the error code and message. Optional fields are added only when non-null. If building
     * the object throws, a fixed failure string with ERROR_CODE_JSON_FORMAT is returned instead.
     */
    protected String makeResult(boolean succeed, int errorCode, String errorMessage) {
        String result = null;
        try {
            JSONObject jsonObj = new JSONObject();
            if (succeed) {
                jsonObj.put("result", "succeeded");
                jsonObj.put("message", scanText_);
                jsonObj.put("type", scanType_);
                jsonObj.put("user_id", uniqueId_);
                if (location_ != null) {
                    jsonObj.put("location_latitude", location_.getLatitude());
                    jsonObj.put("location_longitude", location_.getLongitude());
                }
                if (rawCode_ != null) {
                    jsonObj.put("raw_code", rawCode_);
                }
                if (validation_rewardid != null) {
                    jsonObj.put("validation_rewardid", validation_rewardid);
                }
                if (validation_reward != null) {
                    jsonObj.put("validation_reward", validation_reward);
                }
                if (validation_sku != null) {
                    jsonObj.put("validation_sku", validation_sku);
                }
                if (validation_result != null) {
                    jsonObj.put("validation_result", validation_result);
                }
            } else {
                jsonObj.put("result", "failed");
                jsonObj.put("error_code", errorCode);
                jsonObj.put("error_message", errorMessage);
                if (validation_result != null) {
                    jsonObj.put("validation_result", validation_result);
                }
            }
            result = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = "{\"result\":\"failed\",\"error_code\":" + ERROR_CODE_JSON_FORMAT + ",\"error_message\":\"json format error.\"}";
        }
        return result;
    }

    public static void setUnityCallback(String gameObject, String method) {
        // Targets UnityPlayer.UnitySendMessage with the game object and method fixed; the third
        // slot, left null, receives each result, hence index 2. Each call replaces any earlier
        // callback.
        cbHandler_ = new MEKCallbackHelper("com.unity3d.player.UnityPlayer", "UnitySendMessage", new Class<?>[]{String.class, String.class, String.class}, null, new Object[]{gameObject, method, null});
        cbResultIndex_ = 2;
    }

    public static void setAndroidCallback(String className, String method, Object instance) {
        // The target takes one String, so results fill slot 0; each call replaces any earlier
        // callback.
        cbHandler_ = new MEKCallbackHelper(className, method, new Class<?>[]{String.class}, instance, new Object[]{null});
        cbResultIndex_ = 0;
    }

    public static void invokeCallback(String result) {
        if (cbHandler_ != null) {
            // The result is written into the handler's shared parameter array before invoking;
            // with no callback set, nothing happens.
            cbHandler_.parameters[cbResultIndex_] = result;
            cbHandler_.invoke();
        }
    }

    //---------------------------------------------------------------------------
    //! @func   setServerType
    //!
    //! @desc   set default server type for all new activities.
    //!
    //! @param  type - SERVER_TYPE_PROD, SERVER_TYPE_DEV, SERVER_TYPE_STAGE
    //---------------------------------------------------------------------------
    public static void setServerType(int type) {
        // Read in onCreateInitContent only as the fallback when the launch intent has no server
        // extra.
        classServerType_ = type;
    }

    public static void startActivityFromActivity(Activity fromActivity, int requestCode) {
        startActivityFromActivityIntent(fromActivity, requestCode, null);
    }

    /**
     * Announces the launch with a willShowScanner event through the callback, then copies in the
     * extras of additionalIntent. The animation extra is set after the copy, so it is always true.
     * A requestCode above 0 uses startActivityForResult; otherwise the caller gets results only
     * through the callback.
     */
    public static void startActivityFromActivityIntent(Activity fromActivity, int requestCode, Intent additionalIntent) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("event", "willShowScanner");
            invokeCallback(jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(fromActivity, ScannerActivity.class);
        if (additionalIntent != null) {
            intent.putExtras(additionalIntent);
        }
        intent.putExtra(INTENT_EXTRA_KEY_UIANIMATION, true);
        if (requestCode > 0) {
            fromActivity.startActivityForResult(intent, requestCode);
        } else {
            fromActivity.startActivity(intent);
        }
    }
}
