/*
 * Shows the progress and outcome of a code activation that SeltavexSdkInter runs, driven through
 * the ActivateCallback methods. onResume registers this activity as the callback.
 * onActivateCodeStart shows the formatted code and switches to the activating state.
 * onActivateCodeDone switches to finished and either closes, shows an error or logs out. setStatus
 * keeps status_ and currentCode_ in step with which views are shown. Login and logout taps only
 * act once finished, and logout is first confirmed through AlertDialogActivity, whose result comes
 * back in onActivityResult. close clears the callback and hands finishing to the SDK instead of
 * calling finish() here.
 */
package io.seltavex.android.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.pelvirel.android.util.MEKActivityHelper;
import com.pelvirel.android.util.MEKLog;

import io.seltavex.android.sdk.content.ActivateCallback;
import io.seltavex.android.sdk.content.SeltavexCode;
import io.seltavex.android.sdk.content.SeltavexCodeInter;
import io.seltavex.android.sdk.content.SeltavexResult;
import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.content.SeltavexSdkInter;
import io.seltavex.android.sdk.content.SeltavexUser;

public final class CodeActivationActivity extends Activity implements View.OnClickListener, ActivateCallback {
    private static final String LOG_TAG = CodeActivationActivity.class.getSimpleName();

    /**
     * Values of status_. onClick only lets login and logout run in STATUS_FINISHED.
     */
    private static final int STATUS_INITIALIZED = 1;
    private static final int STATUS_ACTIVATING = 2;
    private static final int STATUS_FINISHED = 3;

    private static final int ID2_IMG_CORESTATIC = 1;
    private static final int ID2_TXT_CODETEXT = 2;
    private static final int ID2_BTN_ACTIVATE = 3;
    private static final int ID2_VIEW_RESULTLAYOUT = 5;
    private static final int ID2_TXT_RESULTTEXT = 6;
    private static final int ID2_VIEW_USERLAYOUT = 8;
    private static final int ID2_TXT_USERINFO = 9;
    private static final int ID2_BTN_OTHERAPP = 11;
    private static final int ID2_TXT_STATUSTEXT = 12;
    private static final int ID2_BTN_RETRY = 14;
    private static final int ID2_BTN_LOGIN = 15;
    private static final int ID2_BTN_LOGOUT = 16;

    /**
     * Each request code selects a branch in onActivityResult.
     */
    private static final int REQUESTCODE_PROMPTLOGIN = 1;
    private static final int REQUESTCODE_PROMPTRELOGIN = 2;
    private static final int REQUESTCODE_CONFIRMLOGOUT = 3;

    private static final boolean CHECK_LOCATION_PERMISSION_FOR_ACTIVATION = false;

    private static final String REGULAR_FONT = "Gotham Medium Regular.ttf";
    private static final String BOLD_FONT = "Gotham-Bold_0.otf";

    private static final int ERROR_INVALIDCODE = 1;

    private MEKActivityHelper helper_;
    private int status_;
    private SeltavexCode currentCode_;
    private boolean checkedLocationPermission_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A launch carrying FLAG_ACTIVITY_NEW_TASK counts as a system screen. For it, neither
        // fullscreen mode nor the dimmed window background below is applied.
        boolean systemScreen = intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
        MEKLog.d(LOG_TAG, "Activation screen: fullscreen=" + SeltavexSdk.getFullscreenMode() + ", systemscreen=" + systemScreen);

        MEKActivityHelper.lockScreenOrientation(this);

        if (SeltavexSdk.getFullscreenMode() && !systemScreen) {
            MEKActivityHelper.setFullscreenOnCreate(this);
        }

        if (!systemScreen) {
            // ARGB colour: alpha 0x7F (about half opacity) over black, so the caller's screen
            // shows through dimmed.
            getWindow().setBackgroundDrawable(new ColorDrawable(0x7F000000));
        }

        setContentView(MEKActivityHelper.getIdentifier(this, "layout", "pco_activity_activatecode"));

        helper_ = new MEKActivityHelper(this);

        helper_.bindViewIdToHid("activate_corestatic", ID2_IMG_CORESTATIC);
        helper_.bindViewIdToHid("activate_codetext", ID2_TXT_CODETEXT).setFont(REGULAR_FONT);
        helper_.bindViewIdToHid("activate_resultlayout", ID2_VIEW_RESULTLAYOUT);
        helper_.bindViewIdToHid("activate_resulttext", ID2_TXT_RESULTTEXT).setFont(BOLD_FONT);
        // The preset verifying text is only made visible in STATUS_ACTIVATING.
        helper_.bindViewIdToHid("activate_statustext", ID2_TXT_STATUSTEXT).setFont(REGULAR_FONT).setTextRes("pco_t_verifying_code");

        helper_.bindViewIdToHid("activate_activatebtn", ID2_BTN_ACTIVATE).setOnClickListener(this);
        helper_.bindViewIdToHid("activate_retrybtn", ID2_BTN_RETRY).setOnClickListener(this);

        helper_.bindViewIdToHid("activate_userlayout", ID2_VIEW_USERLAYOUT);
        helper_.bindViewIdToHid("activate_userinfo", ID2_TXT_USERINFO);

        helper_.bindViewIdToHid("activate_loginbtn", ID2_BTN_LOGIN).setOnClickListener(this);
        helper_.bindViewIdToHid("activate_logoutbtn", ID2_BTN_LOGOUT).setOnClickListener(this);
        helper_.bindViewIdToHid("activate_anotherappbtn", ID2_BTN_OTHERAPP).setOnClickListener(this);

        // onResume runs updateUserInfo after this, which sets the same layout to GONE.
        setVisibilityById2(ID2_VIEW_USERLAYOUT, View.VISIBLE);

        setVisibilityById2(ID2_BTN_OTHERAPP, View.INVISIBLE);

        // Clears currentCode_ and hides the result views and buttons until the first callback
        // arrives.
        setStatus(STATUS_INITIALIZED);

        MEKLog.d(LOG_TAG, "CodeActivationActivity created");
    }

    @Override
    protected void onResume() {
        // Registered again on every resume because close sets the callback to null. The user is
        // refreshed before the user views are updated.
        SeltavexSdkInter.setActivateCallback(this);

        SeltavexSdkInter.updateUser();
        updateUserInfo();

        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Stores the new intent so that later getIntent calls return it rather than the one that
        // first created the activity.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes the activity first. close(true) then reports the cancellation to the SDK.
        close(true);
    }

    @Override
    public void onClick(View v) {
        int hid = helper_.getHidByView(v);

        String appPackageName;
        Intent intent;
        boolean loggedIn;

        switch (hid) {
            case ID2_BTN_ACTIVATE:
                // This button is only made visible after a successful verification, so closing
                // here reports the result as not cancelled.
                close(false);
                break;
            case ID2_BTN_RETRY:
                // When the SDK declines to retry, the screen closes as not cancelled.
                if (!SeltavexSdkInter.retryActivateCode()) {
                    close(false);
                }
                break;
            case ID2_BTN_LOGIN:
                // Ignored while a code is still in progress, and also when a user is already
                // logged in.
                if (status_ != STATUS_FINISHED) {
                    break;
                }

                loggedIn = SeltavexSdkInter.getCurrentUser() != null;
                if (loggedIn) {
                    break;
                }
                SeltavexSdkInter.loginUser();
                updateUserInfo();
                break;
            case ID2_BTN_LOGOUT:
                if (status_ != STATUS_FINISHED) {
                    break;
                }

                loggedIn = SeltavexSdkInter.getCurrentUser() != null;
                if (!loggedIn) {
                    break;
                }

                // Only asks for confirmation here. The actual logout happens in onActivityResult
                // under REQUESTCODE_CONFIRMLOGOUT when the dialog returns RESULT_OK.
                intent = new Intent(this, AlertDialogActivity.class);
                AlertDialogActivity.addIntentExtras(intent,
                        helper_.getResourceString("pco_t_confirm_logout_title"),
                        helper_.getResourceString("pco_t_confirm_logout_text"),
                        helper_.getResourceString("pco_t_ok_u"),
                        helper_.getResourceString("pco_t_cancel_u"));
                startActivityForResult(intent, REQUESTCODE_CONFIRMLOGOUT);
                break;
            case ID2_BTN_OTHERAPP:
                // Example: package "a.b.game1" gives "a.b.game2", so the intent action becomes
                // "powercoreintent.a.b.game2". The current code, if any, travels along in the
                // intent.
                appPackageName = getAnotherAppPackageName(false);

                intent = new Intent("powercoreintent." + appPackageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if (currentCode_ != null) {
                    SeltavexCodeInter.putCodeToIntent(currentCode_, intent);
                }

                // When no activity handles the action, startActivity throws. The error is logged
                // and the screen stays open.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    MEKLog.e(LOG_TAG, "Open the other app failed: " + appPackageName);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivateCodeStart(SeltavexCode code, int errorCode) {
        currentCode_ = code;

        String codeContent = code.getContentCode();
        // Only 10-character codes are split 5+5, for example "ABCDE12345" becomes "ABCDE-12345".
        // Any other length is shown as it is.
        if (codeContent != null && codeContent.length() == 10) {
            codeContent = codeContent.substring(0, 5) + "-" + codeContent.substring(5, 10);
        }

        helper_.getViewHelperByHid(ID2_TXT_CODETEXT).setText(codeContent);
        setStatus(STATUS_ACTIVATING);
        MEKLog.d(LOG_TAG, "start activating code: " + code.getContent());
    }

    @Override
    public void onActivateCodeDone(SeltavexCode code, int errorCode) {
        // Must be set before setStatus(STATUS_FINISHED), which reads currentCode_ to choose
        // between the success and error views.
        currentCode_ = code;
        setStatus(STATUS_FINISHED);

        MEKLog.d(LOG_TAG, "activating done: " + code.getVerificationResult());

        if (currentCode_.isVerificationCancelled()) {
            // code activating cancelled, do nothing
        } else if (currentCode_.isVerificationSucceeded()) {
            // On success the screen closes at once only when the SDK asks for it. Otherwise it
            // waits for the user to tap the now visible Activate button.
            if (SeltavexSdkInter.shouldFinishImmediatelyIfSucceeded()) {
                MEKLog.d(LOG_TAG, "shouldFinishImmediatelyIfSucceeded: true");
                close(false);
            }
        } else {
            SeltavexResult result = SeltavexSdkInter.createResultFromCode(currentCode_);
            // A failure caused by the user or token logs out the current user, so a later attempt
            // does not reuse the same credentials.
            if (SeltavexSdkInter.getCurrentUser() != null && SeltavexSdkInter.isResponseErrorAboutUserOrToken(result)) {
                SeltavexSdkInter.logoutUser();
            }
        }
        updateUserInfo();
    }

    @Override
    public void onCurrentUserUpdated(SeltavexUser currentUser) {
        updateUserInfo();
        MEKLog.d(LOG_TAG, "current user updated: " + (currentUser == null ? null : currentUser.getUserName()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUESTCODE_PROMPTLOGIN:
                if (resultCode == RESULT_OK) {
                    SeltavexSdkInter.loginUser();
                    updateUserInfo();
                }
                break;
            case REQUESTCODE_PROMPTRELOGIN:
                if (resultCode == RESULT_OK) {
                    SeltavexSdkInter.logoutUser();
                    // Re-login logs out first, then logs in again here only when no central
                    // provider is available.
                    if (!SeltavexSdkInter.isCentralProviderAvailable()) {
                        SeltavexSdkInter.loginUser();
                    }
                    updateUserInfo();
                }
                break;
            case REQUESTCODE_CONFIRMLOGOUT:
                if (resultCode == RESULT_OK) {
                    SeltavexSdkInter.logoutUser();
                    updateUserInfo();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clearing the callback first stops further updates reaching this screen. The SDK is then
     * given this activity to finish after the code is sent, and only after that is told to finish
     * the activation.
     */
    private void close(boolean cancelled) {
        MEKLog.d(LOG_TAG, "close activating, cancelled:" + cancelled + ", succeeded:" +
                (currentCode_ != null ? Boolean.valueOf(currentCode_.isVerificationSucceeded()) : null));
        SeltavexSdkInter.setActivateCallback(null);
        SeltavexSdkInter.setActivityToFinishAfterSendCode(this);
        SeltavexSdkInter.finishActivateCode(cancelled);
    }

    /**
     * Each state sets the visibility of the same group of views. STATUS_FINISHED needs a non-null
     * currentCode_. status_ is written last, after the views have changed.
     */
    private void setStatus(int status) {
        switch (status) {
            case STATUS_INITIALIZED:
                currentCode_ = null;
                helper_.getViewHelperByHid(ID2_IMG_CORESTATIC).clearAnimation();
                helper_.getViewHelperByHid(ID2_TXT_CODETEXT).setText(null);
                helper_.getViewHelperByHid(ID2_VIEW_RESULTLAYOUT).setVisibility(View.INVISIBLE);
                helper_.getViewHelperByHid(ID2_TXT_STATUSTEXT).setVisibility(View.INVISIBLE);
                helper_.getViewHelperByHid(ID2_BTN_ACTIVATE).setVisibility(View.INVISIBLE);
                helper_.getViewHelperByHid(ID2_BTN_RETRY).setVisibility(View.INVISIBLE);
                helper_.getViewHelperByHid(ID2_BTN_OTHERAPP).setVisibility(View.INVISIBLE);
                break;
            case STATUS_ACTIVATING:
                helper_.getViewHelperByHid(ID2_IMG_CORESTATIC).clearAnimation().startAnimationRes("pco_anim_corerotate");
                helper_.getViewHelperByHid(ID2_VIEW_RESULTLAYOUT).setVisibility(View.INVISIBLE);
                helper_.getViewHelperByHid(ID2_TXT_STATUSTEXT).setVisibility(View.VISIBLE);
                helper_.getViewHelperByHid(ID2_BTN_ACTIVATE).setVisibility(View.INVISIBLE);
                helper_.getViewHelperByHid(ID2_BTN_RETRY).setVisibility(View.INVISIBLE);
                helper_.getViewHelperByHid(ID2_BTN_OTHERAPP).setVisibility(View.INVISIBLE);
                break;
            case STATUS_FINISHED:
                helper_.getViewHelperByHid(ID2_IMG_CORESTATIC).clearAnimation();
                helper_.getViewHelperByHid(ID2_VIEW_RESULTLAYOUT).setVisibility(View.VISIBLE);
                helper_.getViewHelperByHid(ID2_TXT_STATUSTEXT).setVisibility(View.INVISIBLE);
                if (currentCode_.isVerificationSucceeded()) {
                    helper_.getViewHelperByHid(ID2_TXT_RESULTTEXT)
                            .setTextRes("pco_t_code_verified")
                            .setTextColor(Color.GREEN);
                    helper_.getViewHelperByHid(ID2_BTN_ACTIVATE).setVisibility(View.VISIBLE);
                    helper_.getViewHelperByHid(ID2_BTN_RETRY).setVisibility(View.INVISIBLE);
                } else {
                    helper_.getViewHelperByHid(ID2_TXT_RESULTTEXT)
                            .setText(getErrorTitleFromCode(currentCode_))
                            .setTextColor(Color.RED);
                    helper_.getViewHelperByHid(ID2_BTN_ACTIVATE).setVisibility(View.INVISIBLE);
                    helper_.getViewHelperByHid(ID2_BTN_RETRY).setVisibility(View.VISIBLE);
                }
                // Goes through setVisibilityById2, so VISIBLE is turned into GONE for this button.
                setVisibilityById2(ID2_BTN_OTHERAPP, View.VISIBLE);
                break;
            default:
                break;
        }
        status_ = status;
    }

    /**
     * Flips the last character of the package name: '1' becomes '2', and anything else becomes
     * '1'. Example: "a.b.game2" gives "a.b.game1", and with useShortName it gives "game1". An
     * empty package name makes charAt(-1) throw.
     */
    private String getAnotherAppPackageName(boolean useShortName) {
        String packageName = SeltavexSdkInter.getAppPackageName();
        int lastCharIndex = packageName.length() - 1;
        char flagChar = packageName.charAt(lastCharIndex);
        packageName = packageName.substring(0, lastCharIndex) + (flagChar == '1' ? "2" : "1");

        if (useShortName) {
            int lastDotIndex = packageName.lastIndexOf('.');
            // When there is no dot, lastIndexOf returns -1, so the whole name is kept.
            packageName = packageName.substring(lastDotIndex + 1, packageName.length());
        }
        return packageName;
    }

    private void updateUserInfo() {
        // Hides the user layout whatever the login state.
        helper_.getViewHelperByHid(ID2_VIEW_USERLAYOUT).setVisibility(View.GONE);
    }

    private void setVisibilityById2(int hid, int visibility) {
        // the other-app button is always hidden
        if (hid == ID2_BTN_OTHERAPP) {
            visibility = View.GONE;
        }
        helper_.getViewHelperByHid(hid).setVisibility(visibility);
    }

    /**
     * Maps response error codes to string resource names. Format, not-found and method errors map
     * to invalid code. Token and user errors map to authentication failed. Header and API version
     * errors map to invalid request. A result for another app gets its own text. Any other error,
     * and any result that counts as succeeded or cancelled, falls back to pco_t_failed.
     */
    private String getErrorTitleFromCode(SeltavexCode code) {
        SeltavexResult result = SeltavexSdkInter.createResultFromCode(code);
        int err;
        String error;

        if (!result.isSucceeded() && !result.isCancelled()) {
            err = result.getResponseErrorCode();
            switch (err) {
                case SeltavexResult.RESPONSE_ERROR_INVALIDCODEFORMAT:
                case SeltavexResult.RESPONSE_ERROR_CODENOTFOUND:
                case SeltavexResult.RESPONSE_ERROR_INVALIDACTIVATEMETHOD:
                    error = "pco_t_invalid_code";
                    break;
                case SeltavexResult.RESPONSE_ERROR_INVALIDTOKEN:
                case SeltavexResult.RESPONSE_ERROR_INVALIDTOKENFORMAT:
                case SeltavexResult.RESPONSE_ERROR_TOKENEXPIRED:
                case SeltavexResult.RESPONSE_ERROR_INVALIDUSER:
                case SeltavexResult.RESPONSE_ERROR_INVALIDTOKENFORUSER:
                    error = "pco_t_authentication_failed";
                    break;
                case SeltavexResult.RESPONSE_ERROR_HEADERNOTFOUND:
                case SeltavexResult.RESPONSE_ERROR_INVALIDAPIVERSIN:
                    error = "pco_t_invalid_request";
                    break;
                case SeltavexResult.RESPONSE_ERROR_NOTFORTHISAPP:
                    error = "pco_t_not_for_this_app";
                    break;
                default:
                    error = "pco_t_failed";
                    break;
            }
        } else {
            error = "pco_t_failed";
        }
        return helper_.getResourceString(error);
    }
}
