/*
 * Runs a code-scanning screen and background code activation. A code arrives from the camera
 * decoder, from manual entry, or as a pending code taken from SeltavexSdk. In detect-only mode the
 * screen finishes at once with a cancel result that carries the code; otherwise an ACTIVATE_CORE
 * task runs and the screen ends with a success result, a failed result or a retry dialog.
 * startScanner increments a scanner counter in SeltavexSdk and each finish path decrements it, so
 * at most one launch is accepted until that happens. The static activate* methods run the same
 * task with no UI through CodeActivation, publish staticResult_, and finish any scanner that is on
 * top.
 */
package io.seltavex.android.sdk.code;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvirel.android.app.AlertDialogFragment;
import com.pelvirel.android.net.NetworkManager;
import com.pelvirel.android.util.MEKActivityHelper;
import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKPermissionHelper;

import com1.google.zxing.Result;
import com1.google.zxing.android.BaseCaptureActivity;

import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.data.PCOTransDataManager;
import io.seltavex.android.sdk.task.PcoTask;
import io.seltavex.android.sdk.task.PcoTaskFactory;
import io.seltavex.android.sdk.task.PcoTaskName;
import io.seltavex.android.sdk.task.PcoTaskParam;
import io.seltavex.android.sdk.task.PcoTaskResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.wasabeef.blurry.Blurry;

/**
 * The flags isInputingCode_ and isActivating_ decide when decoding is paused or resumed. They also
 * decide which view states are valid. Every UI method depends on helper_, which initUI creates.
 */
public final class PCOCodeScanner extends BaseCaptureActivity implements View.OnClickListener,
        TextView.OnEditorActionListener, PcoTask.Callback {

    private static final String LOG_TAG = PCOCodeScanner.class.getSimpleName();

    /**
     * Key of the caller's options Bundle extra. onCreate reads it and fills in defaults.
     */
    private static final String INTENT_EXTRA_OPTIONS = "io.seltavex.sdk.code.PCOCodeScanner.INTENT_EXTRA_OPTIONS";

    public static final String INTENT_ACTION_LISTENER = "io.seltavex.sdk.intent.action.SCANNER_LISTENER";

    /**
     * When true, codeDetected finishes with a cancel result that holds the code instead of
     * activating it.
     */
    public static final String OPTION_KEY_DETECTONLY = "detectOnly";
    /**
     * When true, initUI hides the bottom layout with the enter-code button.
     */
    public static final String OPTION_KEY_HIDEENTERCODE = "hideEnterCode";

    /**
     * Font asset name passed to setFont for each text and button bound in initUI.
     */
    private static final String REGULAR_FONT = "Gotham Medium Regular.ttf";

    /**
     * Same as startScanner(context, null). onCreate then replaces the null options with an empty
     * Bundle.
     */
    public static boolean startScanner(Context context) {
        return startScanner(context, null);
    }

    /**
     * Returns false and starts nothing when the SDK counter refuses the increment. On true, the
     * matching decrement happens in finishWithCancelResult or finishWithResult.
     */
    public static boolean startScanner(Context context, Bundle options) {
        boolean succ = SeltavexSdk.increaseScannerCounter();
        if (succ == false) {
            MEKLog.e(LOG_TAG, "startScanner() failed: a scanner is already started but not resumed yet.");
            return false;
        }

        Intent intent = new Intent(context, PCOCodeScanner.class);
        // SINGLE_TOP reuses an instance already at the top of the task instead of stacking a
        // second scanner.
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("preferredCameraResolution", new int[] { 800, 600 });
        intent.putExtra(INTENT_EXTRA_OPTIONS, options);
        context.startActivity(intent);

        return true;
    }

    /**
     * Only peeks. The pending code stays in the SDK for a scanner's onCreate or onResume to
     * consume.
     */
    public static boolean hasPendingCode() {
        return getPendingCode() != null;
    }

    public static PCOCode getPendingCode() {
        return SeltavexSdk.getPendingCode();
    }

    /**
     * Consumes the pending code, so no scanner will activate it later. Returns null when there was
     * none.
     */
    public static PCOCode clearPendingCode() {
        PCOCode code = SeltavexSdk.consumePendingCode();
        MEKLog.i(LOG_TAG, "ignorePendingCode() is called for code: " + (code != null ? code.getCode() : null));
        return code;
    }

    /**
     * Only a weak reference is kept, so the caller must hold the listener itself. Passing null
     * clears it without notifying the SDK. A non-null listener also starts a data fetch.
     */
    public static void setListener(PCOCodeScannerListener listener) {
        listenerWRef_ = listener != null ? new WeakReference<PCOCodeScannerListener>(listener) : null;

        if (listener != null) {
            SeltavexSdk.notifyCodeScannerListenerSet();
            PCOTransDataManager.getInstance().fetchData();
        }
    }

    /**
     * Returns null when no listener was set or when it has been garbage collected.
     */
    public static PCOCodeScannerListener getListener() {
        return listenerWRef_ != null ? listenerWRef_.get() : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options are normalised before super.onCreate, so options_ always holds both keys
        // once creation has run.
        options_ = getIntent().getBundleExtra(INTENT_EXTRA_OPTIONS);
        if (options_ == null) {
            options_ = new Bundle();
        }
        if (!options_.containsKey(OPTION_KEY_DETECTONLY)) {
            options_.putBoolean(OPTION_KEY_DETECTONLY, false);
        }
        if (!options_.containsKey(OPTION_KEY_HIDEENTERCODE)) {
            options_.putBoolean(OPTION_KEY_HIDEENTERCODE, false);
        }

        super.onCreate(savedInstanceState);

        // A code taken here is marked as present at creation. onResume then activates it with
        // skipAnimation true, so the background cover appears without sliding.
        pendingCode_ = SeltavexSdk.consumePendingCode();
    }

    @Override
    protected final void onCreateInitContent() {
        if (SeltavexSdk.getFullscreenMode()) {
            MEKActivityHelper.setFullscreenOnCreate(this);
        }

        super.onCreateInitContent();

        initUI();
    }

    @Override
    protected void onResume() {
        // Trace: a code consumed in onCreate gives fromPendingCode true and no animation. A code
        // that appears only by this resume is consumed here with animation. pendingCode_ is
        // cleared before codeDetected so a later resume does not handle it twice.
        boolean fromPendingCode = false;
        if (pendingCode_ != null) {
            fromPendingCode = true;
        } else {
            pendingCode_ = SeltavexSdk.consumePendingCode();
        }
        if (pendingCode_ != null) {
            PCOCode pendingCode = pendingCode_;
            pendingCode_ = null;
            codeDetected(pendingCode, fromPendingCode);
        }

        super.onResume();

        // NFC settings panel
        if (!SeltavexSdk.isNFCEnabled() && SeltavexSdk.isNFCAvailable()) {
            helper_.getViewHelperByHid(ID2_VIEW_NFCBOTTOMLAYOUT).setVisibility(View.VISIBLE);
        } else {
            helper_.getViewHelperByHid(ID2_VIEW_NFCBOTTOMLAYOUT).setVisibility(View.GONE);
        }

        // Default bottom scanner tip, shown again after a resume that hid it
        helper_.getViewHelperByHid(ID2_VIEW_TIPBOTTOMLAYOUT).setVisibility(View.VISIBLE);
        // hasCameraPermission comes from the base capture activity. The cases are: permission with
        // NFC gives the NFC+QR tip; permission alone gives the QR tip; NFC alone gives the NFC tip
        // plus the enable-camera layout; neither hides the tip and shows the enable-camera layout.
        if (hasCameraPermission) {
            // Having camera permission
            if (SeltavexSdk.isNFCEnabled() == true) {
                helper_.getViewHelperByHid(ID2_TXT_BOTTOMTIP).setTextRes("pco_t_scan_nfc_qr_code");
            } else {
                helper_.getViewHelperByHid(ID2_TXT_BOTTOMTIP).setTextRes("pco_t_scan_qr_code");
            }
            helper_.getViewHelperByHid(ID2_VIEW_CAMERABOTTOMLAYOUT).setVisibility(View.GONE);
        } else {
            // Not camera permission
            if (SeltavexSdk.isNFCEnabled() == true) {
                helper_.getViewHelperByHid(ID2_TXT_BOTTOMTIP).setTextRes("pco_t_scan_nfc_code");
            } else {
                // Without camera permission or NFC there is nothing to tip about, so the whole tip
                // layout is hidden until a later resume.
                helper_.getViewHelperByHid(ID2_VIEW_TIPBOTTOMLAYOUT).setVisibility(View.GONE);
            }
            helper_.getViewHelperByHid(ID2_VIEW_CAMERABOTTOMLAYOUT).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onBackPressed() {
        // Passes false because super.onBackPressed finishes the activity itself. The cancel result
        // has no code, and the counter is still decremented.
        finishWithCancelResult(false, null);
        super.onBackPressed();
    }

    @Override
    public final void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        // Decoding is paused while the user types a code and while an activation runs. Results
        // that arrive then are dropped.
        if (isDecodingPaused()) {
            return;
        }

        PCOCode code = PCOCode.fromQRCodeContent(rawResult.getText());
        // Scanned text goes through the same codeDetected path as typed text, with the animation
        // kept.
        codeDetected(code, false);
    }

    @Override
    public void handleTakePicture(Bitmap barcode) {
        // The picture requested by showInputCode arrives here. The input UI and blurred snapshot
        // appear only if input mode is still on, so a cancel made before the picture arrives shows
        // nothing.
        super.handleTakePicture(barcode);

        if (isInputingCode_) {
            showInputUI();
            showCameraShot(barcode);
        }
    }

    @Override
    public void onClick(View v) {
        // helper_ maps the clicked view back to its ID2 key. Tapping the snapshot behind the input
        // box cancels input, like the cancel button.
        int id2 = helper_.getHidByView(v);
        switch (id2) {
        case ID2_BTN_ENTERCODE:
            showInputCode();
            break;
        case ID2_BTN_INPUTCODECANCEL:
        case ID2_VIEW_CAMERASHOT:
            closeInputCode();
            break;
        case ID2_BTN_INPUTCODEDON:
            doneInputCode();
            break;
        case ID2_BTN_ENABLECAMERA:
            MEKPermissionHelper.openAppSettings(this, Intent.FLAG_ACTIVITY_NEW_TASK);
            break;
        case ID2_BTN_ENABLENFC:
            SeltavexSdk.showNFCSettings(this);
            break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean ret = false;
        // Only the code edit field is handled. DONE submits the text and action id -1 closes
        // input. The method returns true only for these two, so other actions keep their default
        // handling.
        if (v == helper_.getViewByHid(ID2_EDIT_INPUTCODE)) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                ret = true;
                doneInputCode();
            } else if (actionId == -1) {
                ret = true;
                closeInputCode();
            }
        }
        return ret;
    }

    @Override
    public final void onPcoTaskFinished(PcoTaskResult result) {
        // Results from any task other than the latest one started here are ignored, including
        // earlier activations that this screen replaced.
        if (currentActivationTask_ != result.getTask()) {
            return;
        }

        PcoTaskName.TaskId taskId = PcoTaskName.getTaskId(result.getTask().getTaskName());
        switch (taskId) {
        case ACTIVATE_CORE:
            // The progress indicator is hidden, but isActivating_ stays true until the retry
            // button calls stopActivating.
            hideProgressIndicator();
            lastCode_.setValidationResult(result.getRawString());
            if (lastCode_.isActivationSuccess()) {
                finishWithResult(PCOCodeScannerResult.createSuccessResult(lastCode_));
            } else {
                lastError_ = PCOCodeScannerResult.getErrorCodeFromPCOCode(lastCode_);
                // Error 1 without network is reported as error 3
                if (lastError_ == PCOCodeScannerResult.ERROR_UNKNOWNERROR && NetworkManager.isNetworkAvailable(this) == false) {
                    lastError_ = PCOCodeScannerResult.ERROR_NETWORKNOTAVAILABLE;
                }
                // The message reads: the retry text, a newline, then "(" + error-code label + ":"
                // + code string + ", " + description + ")". The dialog buttons are handled by
                // ErrorResultAlert.
                String errMsg = MEKActivityHelper.getResourceString(this, "pco_t_error_occurred_try_again_later") + "\n";
                errMsg += "(" + MEKActivityHelper.getResourceString(this, "pco_t_error_code") + ":"
                        + PCOCodeScannerResult.getErrorCodeString(lastError_, lastCode_.getValidationErrorCode());
                errMsg += ", " + PCOCodeScannerResult.getErrorCodeDescription(this, lastError_);
                errMsg += ")";
                new AlertDialogFragment().showInActivity(this, "error_result_alert",
                        helper_.getResourceString("pco_t_validation_failed"), errMsg,
                        helper_.getResourceString("pco_t_try_again"),
                        helper_.getResourceString("pco_t_close"),
                        new ErrorResultAlert());
            }

            break;
        default:
            break;
        }
    }

    public void finishWithCancelResult(boolean isFinishActivity, PCOCode code) {
        // Once finish() has been called, later calls return here without storing another result or
        // decrementing the counter again.
        if (isFinishing()) {
            return;
        }

        // code is null for a back press and is the detected code in detect-only mode.
        setScannerResult(PCOCodeScannerResult.createCancelledResultWithCode(code));
        if (isFinishActivity) {
            finish();
        }

        SeltavexSdk.decreaseScannerCounter();
    }

    /**
     * A null result keeps whatever result is already stored. CodeActivation relies on this when it
     * closes a scanner after publishing its static result.
     */
    public void finishWithResult(PCOCodeScannerResult result) {
        if (isFinishing()) {
            return;
        }

        if (result != null) {
            setScannerResult(result);
        }
        finish();

        SeltavexSdk.decreaseScannerCounter();
    }

    /**
     * Holds the value stored by setScannerResult and is null before any finish path runs.
     */
    public PCOCodeScannerResult getResult() {
        return result_;
    }

    /**
     * These keys are private to helper_, not Android resource ids. initUI binds each one to a
     * layout id name, and every later lookup goes through them.
     */
    private static final int ID2_TXT_BOTTOMTIP = 1;
    private static final int ID2_BTN_ENTERCODE = 2;
    private static final int ID2_VIEW_CAMERABOTTOMLAYOUT = 3;
    private static final int ID2_BTN_ENABLECAMERA = 5;
    private static final int ID2_VIEW_INPUTCODELAYOUT = 6;
    private static final int ID2_BTN_INPUTCODECANCEL = 7;
    private static final int ID2_BTN_INPUTCODEDON = 8;
    private static final int ID2_EDIT_INPUTCODE = 9;
    private static final int ID2_VIEW_CAMERASHOT = 10;
    private static final int ID2_VIEW_CODEBOTTOMLAYOUT = 11;
    private static final int ID2_VIEW_NFCBOTTOMLAYOUT = 12;
    private static final int ID2_VIEW_TIPBOTTOMLAYOUT = 13;
    private static final int ID2_BTN_ENABLENFC = 14;

    /**
     * Never null after onCreate, and always holds both option keys.
     */
    private Bundle options_;

    private MEKActivityHelper helper_;

    /**
     * True from showInputCode until closeInputCode. It blocks a second entry and gates what
     * handleTakePicture and showInputUI do.
     */
    private boolean isInputingCode_;
    /**
     * True from the first startActivating until the retry button. While it is true, a new code
     * starts a task without pausing scanning or showing progress again.
     */
    private boolean isActivating_;
    /**
     * The only task whose completion onPcoTaskFinished handles. Each startActivating replaces it.
     */
    private PcoTask currentActivationTask_;

    /**
     * The code last passed to codeDetected. The completion handler and ErrorResultAlert both read
     * it.
     */
    private PCOCode lastCode_;
    /**
     * The error shown in the failure dialog. It is reported in the failed result if the user
     * closes the dialog.
     */
    private int lastError_;
    private PCOCodeScannerResult result_;

    /**
     * A pending code taken in onCreate, held until the first onResume clears it.
     */
    private PCOCode pendingCode_;

    private void initUI() {
        // helper_ must exist before any show/hide method runs, because they all look views up
        // through it.
        helper_ = new MEKActivityHelper(this);

        ViewGroup parentView = findViewById(android.R.id.content);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The last argument attaches the inflated layout to the content root, so it sits above the
        // base activity's views.
        layoutInflater.inflate(helper_.getIdentifier("layout", "pco_activity_codescanner"), parentView, true);

        helper_.bindViewIdToHid("scanner_bottomtip", ID2_TXT_BOTTOMTIP).setFont(REGULAR_FONT);
        helper_.bindViewIdToHid("scanner_entercodebtn", ID2_BTN_ENTERCODE).setOnClickListener(this).setFont(REGULAR_FONT);
        helper_.bindViewIdToHid("scanner_camerabottomlayout", ID2_VIEW_CAMERABOTTOMLAYOUT);
        helper_.bindViewIdToHid("scanner_enablecamerabtn", ID2_BTN_ENABLECAMERA).setOnClickListener(this).setFont(REGULAR_FONT);
        helper_.bindViewIdToHid("scanner_codebottomlayout", ID2_VIEW_CODEBOTTOMLAYOUT);
        helper_.bindViewIdToHid("scanner_tipbottomlayout", ID2_VIEW_TIPBOTTOMLAYOUT);
        helper_.bindViewIdToHid("scanner_nfcbottomlayout", ID2_VIEW_NFCBOTTOMLAYOUT);
        helper_.bindViewIdToHid("scanner_enablenfcbtn", ID2_BTN_ENABLENFC).setOnClickListener(this).setFont(REGULAR_FONT);
        helper_.bindViewIdToHid("scanner_inputcodelayout", ID2_VIEW_INPUTCODELAYOUT).setVisibility(View.GONE);
        helper_.bindViewIdToHid("scanner_inputcodeedit", ID2_EDIT_INPUTCODE).setOnEditorActionListener(this).setFont(REGULAR_FONT);
        helper_.bindViewIdToHid("scanner_inputcancelbtn", ID2_BTN_INPUTCODECANCEL).setOnClickListener(this).setFont(REGULAR_FONT);
        helper_.bindViewIdToHid("scanner_inputdonebtn", ID2_BTN_INPUTCODEDON).setOnClickListener(this).setFont(REGULAR_FONT);
        helper_.bindViewIdToHid("scanner_camerashot", ID2_VIEW_CAMERASHOT).setOnClickListener(this);

        // Shown first, then hidden when hideEnterCode is set. The same pass therefore covers both
        // option values.
        helper_.getViewHelperByHid(ID2_VIEW_CODEBOTTOMLAYOUT).setVisibility(View.VISIBLE);
        if (getBooleanOption(OPTION_KEY_HIDEENTERCODE)) {
            helper_.getViewByHid(ID2_VIEW_CODEBOTTOMLAYOUT).setVisibility(View.GONE);
        }

        hideProgressIndicator();
    }

    private boolean getBooleanOption(String key) {
        // Bundle.getBoolean gives false for an absent key, and onCreate has already put both keys.
        return options_.getBoolean(key);
    }

    /**
     * Undoes stopScanning after a retry: it clears the snapshot, slides the cover away and lets
     * decoding deliver codes again.
     */
    private void startScanning() {
        hideCameraShot();
        hideScreenBg();

        resumeDecoding();
    }

    /**
     * Pauses decoding so no second code is handled, then covers the preview with scanner_bg.
     * skipAnimation shows the cover instantly.
     */
    private void stopScanning(boolean skipAnimation) {
        pauseDecoding();
        showScreenBg(skipAnimation);
    }

    private void showInputCode() {
        if (isInputingCode_) {
            return;
        }

        isInputingCode_ = true;

        // Decoding stays paused while typing. The input UI is built only when takePicture's bitmap
        // reaches handleTakePicture.
        pauseDecoding();
        takePicture();
    }

    private void doneInputCode() {
        EditText editText = (EditText) helper_.getViewByHid(ID2_EDIT_INPUTCODE);
        // The text is read before closeInputCode runs. An empty entry just closes input and
        // returns to scanning.
        String codeContent = editText.getEditableText().toString();

        // closeInputCode resumes decoding first. A non-empty code then reaches startActivating,
        // which pauses decoding again through stopScanning.
        closeInputCode();

        if (codeContent != null && codeContent.length() > 0) {
            // Typed text is parsed exactly like scanned QR content.
            PCOCode code = PCOCode.fromQRCodeContent(codeContent);
            codeDetected(code, false);
        }
    }

    private void closeInputCode() {
        // Does nothing outside input mode, so the cancel button, snapshot tap and editor action
        // can all call it freely.
        if (!isInputingCode_) {
            return;
        }

        isInputingCode_ = false;

        resumeDecoding();

        helper_.getViewHelperByHid(ID2_VIEW_CAMERASHOT).setVisibility(View.INVISIBLE);

        helper_.getViewByHid(ID2_EDIT_INPUTCODE).clearFocus();
        // The keyboard is hidden through the window token of whatever view holds focus after the
        // edit field lets go.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        helper_.getViewHelperByHid(ID2_VIEW_INPUTCODELAYOUT).setVisibility(View.GONE);
    }

    /**
     * Clears the previous snapshot and text before showing the layout. The keyboard is forced open
     * only when the edit field actually gains focus.
     */
    private void showInputUI() {
        if (!isInputingCode_) {
            return;
        }

        ((ImageView) helper_.getViewHelperByHid(ID2_VIEW_CAMERASHOT).view).setImageDrawable(null);
        helper_.getViewHelperByHid(ID2_VIEW_CAMERASHOT).setVisibility(View.VISIBLE);

        helper_.getViewHelperByHid(ID2_EDIT_INPUTCODE).setText("");

        helper_.getViewHelperByHid(ID2_VIEW_INPUTCODELAYOUT).setVisibility(View.VISIBLE);

        View editCodeView = helper_.getViewByHid(ID2_EDIT_INPUTCODE);
        boolean ok = editCodeView.requestFocus();
        if (ok) {
            InputMethodManager inputManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
            inputManager.showSoftInput(editCodeView, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * lastCode_ is updated before the branch, so the completion handler and dialog see the newest
     * code. With detect-only, even a null code finishes with a cancel result; otherwise
     * startActivating ignores null.
     */
    private void codeDetected(PCOCode code, boolean skipAnimation) {
        lastCode_ = code;
        if (getBooleanOption(OPTION_KEY_DETECTONLY)) {
            finishWithCancelResult(true, lastCode_);
        } else {
            startActivating(code, skipAnimation);
        }
    }

    /**
     * Returns false and does nothing for a null code. Otherwise it returns true and always starts
     * a new task, even while one is running.
     */
    private boolean startActivating(PCOCode code, boolean skipAnimation) {
        boolean ok = false;

        if (code != null) {

            if (!isActivating_) {
                stopScanning(skipAnimation);
                showProgressIndicator();
            }

            isActivating_ = true;
            ok = true;

            Bundle data = new Bundle();

            // Code sources: 1 NFC, 2 QR code, 3 direct, 5 weblink
            int codeSource = code.getSource();
            // Only NFC codes add a tag id. An unknown source is logged and sent as its number in
            // string form.
            if (codeSource == PCOCode.SOURCE_NFC) {
                data.putString(PcoTaskParam.SELTAVEX_CODE, code.getCode());
                data.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_NFC);
                data.putString(PcoTaskParam.SELTAVEX_CODE_NFCTAGID, code.getNfcTagId());
            } else if (codeSource == PCOCode.SOURCE_QRCODE) {
                data.putString(PcoTaskParam.SELTAVEX_CODE, code.getCode());
                data.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_QRCODE);
            } else if (codeSource == PCOCode.SOURCE_DIRECT) {
                data.putString(PcoTaskParam.SELTAVEX_CODE, code.getCode());
                data.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_DIRECT);
            } else if (codeSource == PCOCode.SOURCE_WEBLINK) {
                data.putString(PcoTaskParam.SELTAVEX_CODE, code.getCode());
                data.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_WEBLINK);
            } else {
                MEKLog.w(LOG_TAG, "Unknown code source: " + codeSource);
                data.putString(PcoTaskParam.SELTAVEX_CODE, code.getCode());
                data.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, String.valueOf(codeSource));
            }

            // The callback is this activity, and the returned task is saved so that stale
            // completions can be told apart.
            currentActivationTask_ = PcoTaskFactory.exectueTask("ACTIVATE_CORE", data, this);
        }

        return ok;
    }

    /**
     * Called only by the dialog's retry button. Clearing the flag makes the next code pause
     * scanning and show progress again.
     */
    private void stopActivating() {
        hideProgressIndicator();
        isActivating_ = false;
    }

    private void showProgressIndicator() {
        // This view is found by its layout id name, not through an ID2 key.
        helper_.getViewByIdName("scanner_progressbar").setVisibility(View.VISIBLE);
    }

    private void hideProgressIndicator() {
        helper_.getViewByIdName("scanner_progressbar").setVisibility(View.GONE);
    }

    /**
     * The view is made visible even for a null bitmap. With a bitmap, Blurry captures the view at
     * radius 10 and sampling 8 and writes the blurred image back into the same view.
     */
    private void showCameraShot(Bitmap shotPicture) {
        ImageView imageView = (ImageView) helper_.getViewByIdName("scanner_camerashot");
        imageView.setVisibility(View.VISIBLE);

        if (shotPicture != null) {
            imageView.setImageBitmap(shotPicture);
            Blurry.with(this).radius(10).sampling(8).capture(imageView).into(imageView);
        }
    }

    private void hideCameraShot() {
        // Only the image is cleared here. closeInputCode controls the snapshot's visibility.
        ImageView imageView = (ImageView) helper_.getViewByIdName("scanner_camerashot");
        imageView.setImageDrawable(null);
    }

    private void showScreenBg(boolean skipAnimation) {
        ImageView imageView = (ImageView) helper_.getViewByIdName("scanner_bg");
        imageView.setVisibility(View.VISIBLE);
        if (skipAnimation == false) {
            // The bottom_up animation slides the cover in when it is not skipped.
            Animation anim = AnimationUtils.loadAnimation(this, helper_.getIdentifier("anim", "bottom_up"));
            imageView.startAnimation(anim);
        }
    }

    private void hideScreenBg() {
        ImageView imageView = (ImageView) helper_.getViewByIdName("scanner_bg");

        // The cover stays visible during bottom_down and is set to GONE only in onAnimationEnd, so
        // it does not vanish before the slide ends.
        Animation anim = AnimationUtils.loadAnimation(this, helper_.getIdentifier("anim", "bottom_down"));
        imageView.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ImageView imageView = (ImageView) helper_.getViewByIdName("scanner_bg");
                imageView.setVisibility(View.GONE);
            }
        });
    }

    private void setScannerResult(PCOCodeScannerResult result) {
        // The result is stored before the SDK is notified, so the SDK can read it through
        // getResult on this activity.
        result_ = result;
        SeltavexSdk.setCodeScannerResult(this);
    }

    /**
     * The positive "try again" button returns to scanning. Any other button finishes with a failed
     * result built from lastCode_ and lastError_.
     */
    private class ErrorResultAlert implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                stopActivating();
                startScanning();
            } else {
                finishWithResult(PCOCodeScannerResult.createFailedResult(lastCode_, lastError_));
            }
        }
    }

    /**
     * Holds each CodeActivation while its task runs. It is created on first use, and each entry
     * removes itself when its task finishes.
     */
    private static ArrayList<CodeActivation> bgActivationList_;

    /**
     * Runs one ACTIVATE_CORE task with no scanner UI and reports through staticResult_ instead of
     * result_.
     */
    private static class CodeActivation implements PcoTask.Callback {

        public CodeActivation(PCOCode code) {
            code_ = code;
        }

        /**
         * Builds the same parameters as startActivating, except that an unknown source is sent as
         * its number without a log line.
         */
        public void start() {
            PCOCode code = code_;

            Bundle data = new Bundle();

            // Code sources: 1 NFC, 2 QR code, 3 direct, 5 weblink
            int codeSource = code.getSource();
            if (codeSource == PCOCode.SOURCE_NFC) {
                data.putString(PcoTaskParam.SELTAVEX_CODE, code.getCode());
                data.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_NFC);
                data.putString(PcoTaskParam.SELTAVEX_CODE_NFCTAGID, code.getNfcTagId());
            } else if (codeSource == PCOCode.SOURCE_QRCODE) {
                data.putString(PcoTaskParam.SELTAVEX_CODE, code.getCode());
                data.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_QRCODE);
            } else if (codeSource == PCOCode.SOURCE_DIRECT) {
                data.putString(PcoTaskParam.SELTAVEX_CODE, code.getCode());
                data.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_DIRECT);
            } else if (codeSource == PCOCode.SOURCE_WEBLINK) {
                data.putString(PcoTaskParam.SELTAVEX_CODE, code.getCode());
                data.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_WEBLINK);
            } else {
                data.putString(PcoTaskParam.SELTAVEX_CODE, code.getCode());
                data.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, String.valueOf(codeSource));
            }

            PcoTaskFactory.exectueTask("ACTIVATE_CORE", data, this);
        }

        @Override
        public void onPcoTaskFinished(PcoTaskResult result) {
            // Removes itself from the list before handling the result, whatever the task name
            // turns out to be.
            bgActivationList_.remove(this);
            PCOCode code = code_;

            PcoTaskName.TaskId taskId = PcoTaskName.getTaskId(result.getTask().getTaskName());
            switch (taskId) {
            case ACTIVATE_CORE:
                // Both branches set staticResult_ and then notify the SDK. Only a failure works
                // out lastError_, turning an unknown error into "network not available" when the
                // application has no network.
                code.setValidationResult(result.getRawString());
                if (code.isActivationSuccess() == true) {
                    staticResult_ = PCOCodeScannerResult.createSuccessResult(code);
                    SeltavexSdk.setCodeScannerResultStatic();
                } else {
                    lastError_ = PCOCodeScannerResult.getErrorCodeFromPCOCode(code);
                    // Error 1 without network is reported as error 3
                    if (lastError_ == PCOCodeScannerResult.ERROR_UNKNOWNERROR
                            && NetworkManager.isNetworkAvailable(SeltavexSdk.getApplication()) == false) {
                        lastError_ = PCOCodeScannerResult.ERROR_NETWORKNOTAVAILABLE;
                    }
                    staticResult_ = PCOCodeScannerResult.createFailedResult(code, lastError_);
                    SeltavexSdk.setCodeScannerResultStatic();
                }

                // If a scanner is on top, it is finished with a null result so its own stored
                // result is not overwritten. Otherwise the SDK is asked to trigger a resume.
                Activity activity = SeltavexSdk.getTopActivity(false);
                if (activity instanceof PCOCodeScanner) {
                    PCOCodeScanner scanner = (PCOCodeScanner) activity;
                    scanner.finishWithResult(null);
                } else {
                    SeltavexSdk.triggerActivityOnResume();
                }

                break;
            default:
                break;
            }
        }

        private PCOCode code_;
        /**
         * Kept per activation, separate from the scanner's field of the same name.
         */
        private int lastError_;
    }

    /**
     * Result of the most recent background activation. Each completion overwrites it.
     */
    private static PCOCodeScannerResult staticResult_;
    private static WeakReference<PCOCodeScannerListener> listenerWRef_;

    /**
     * Returns null until a background activation has finished.
     */
    public static PCOCodeScannerResult getStaticResult() {
        return staticResult_;
    }

    public static boolean activatePendingCode() {
        // The pending code is consumed even when it turns out invalid and the method returns
        // false.
        PCOCode pendingCode = SeltavexSdk.consumePendingCode();
        return startBackgroundActivation(pendingCode);
    }

    /**
     * Returns false when the built code fails isValid. The outcome arrives later through
     * getStaticResult.
     */
    public static boolean activateCodeFromManual(String code) {
        // 6: manual code source
        return startBackgroundActivation(new PCOCode(PCOCode.SOURCE_MANUAL, code));
    }

    public static boolean activateCodeFromBluetooth(String code) {
        // 7: bluetooth code source
        return startBackgroundActivation(new PCOCode(PCOCode.SOURCE_BLUETOOTH, code));
    }

    private static boolean startBackgroundActivation(PCOCode code) {
        // A null or invalid code returns false before any list or task is created.
        if (code == null || !code.isValid()) {
            return false;
        }

        CodeActivation activation = new CodeActivation(code);
        if (bgActivationList_ == null) {
            bgActivationList_ = new ArrayList<CodeActivation>();
        }
        bgActivationList_.add(activation);
        // The activation is added to the list before the task starts, so it is held there when
        // onPcoTaskFinished removes it.
        activation.start();

        return true;
    }

}
