/*
 * Runs a portrait camera scanner that reports a result to handleQRCodeScanner in one of three
 * ways: a decoded code, text the user typed, or a cancel on back press. Before each report it sets
 * content_ and isCancelled_, and getContent and isCancelled expose them to that callback. Manual
 * entry runs from showInputCode, which pauses decoding and takes a picture, to handleTakePicture,
 * which shows the input layout over a blurred snapshot, and ends in closeInputCode, which resumes
 * decoding. The isInputingCode_ flag makes repeated taps and late picture callbacks do nothing.
 * onResume picks the bottom bars and tip text from camera permission and NFC state.
 */
package io.seltavex.android.sdk.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvirel.android.util.MEKActivityHelper;
import com.pelvirel.android.util.MEKPermissionHelper;

import com1.google.zxing.Result;
import com1.google.zxing.android.BaseCaptureActivity;

import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.content.SeltavexSdkInter;

import jp.wasabeef.blurry.Blurry;

public final class CodeScannerActivity extends BaseCaptureActivity
		implements View.OnClickListener, TextView.OnEditorActionListener {
	private static final String LOG_TAG = CodeScannerActivity.class.getSimpleName();

	/**
	 * Keys that pair layout views with the helper; each must be distinct, because onClick turns a
	 * clicked view back into one of these through getHidByView.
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
	 * Font asset that setFont applies to the tip text, the buttons and the input field.
	 */
	private static final String REGULAR_FONT = "Gotham Medium Regular.ttf";

	/**
	 * Last result passed to the callback; back press sets it to null.
	 */
	private String content_;
	/**
	 * True from showInputCode until closeInputCode, and checked by every step of manual entry.
	 */
	private boolean isInputingCode_;
	private boolean isCancelled_;

	private MEKActivityHelper helper_;

	@Override
	protected final void onCreateInitContent() {
		// Orientation and fullscreen are set before super builds the capture content.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		MEKActivityHelper.lockScreenOrientation(this);

		if (SeltavexSdk.getFullscreenMode()) MEKActivityHelper.setFullscreenOnCreate(this);

		// super must run first, because initUI inflates into the content view with attachToRoot
		// true, which adds the overlay after the base views and draws it above them.
		super.onCreateInitContent();
		initUI();
	}

	private void initUI() {
		helper_ = new MEKActivityHelper(this);

		ViewGroup contentView = findViewById(android.R.id.content);
		LayoutInflater.from(this).inflate(helper_.getIdentifier("layout", "pco_activity_qrscanner"), contentView, true);

		helper_.bindViewIdToHid("scanner_bottomtip", ID2_TXT_BOTTOMTIP)
				.setFont(REGULAR_FONT);
		helper_.bindViewIdToHid("scanner_entercodebtn", ID2_BTN_ENTERCODE)
				.setOnClickListener(this).setFont(REGULAR_FONT);
		helper_.bindViewIdToHid("scanner_camerabottomlayout", ID2_VIEW_CAMERABOTTOMLAYOUT);
		helper_.bindViewIdToHid("scanner_enablecamerabtn", ID2_BTN_ENABLECAMERA)
				.setOnClickListener(this).setFont(REGULAR_FONT);
		helper_.bindViewIdToHid("scanner_codebottomlayout", ID2_VIEW_CODEBOTTOMLAYOUT);
		helper_.bindViewIdToHid("scanner_tipbottomlayout", ID2_VIEW_TIPBOTTOMLAYOUT);
		helper_.bindViewIdToHid("scanner_nfcbottomlayout", ID2_VIEW_NFCBOTTOMLAYOUT);
		helper_.bindViewIdToHid("scanner_enablenfcbtn", ID2_BTN_ENABLENFC)
				.setOnClickListener(this).setFont(REGULAR_FONT);
		// The input layout starts hidden, and only showInputUI shows it.
		helper_.bindViewIdToHid("scanner_inputcodelayout", ID2_VIEW_INPUTCODELAYOUT).setVisibility(View.GONE);
		helper_.bindViewIdToHid("scanner_inputcodeedit", ID2_EDIT_INPUTCODE)
				.setOnEditorActionListener(this).setFont(REGULAR_FONT);
		helper_.bindViewIdToHid("scanner_inputcancelbtn", ID2_BTN_INPUTCODECANCEL)
				.setOnClickListener(this).setFont(REGULAR_FONT);
		helper_.bindViewIdToHid("scanner_inputdonebtn", ID2_BTN_INPUTCODEDON)
				.setOnClickListener(this).setFont(REGULAR_FONT);
		helper_.bindViewIdToHid("scanner_camerashot", ID2_VIEW_CAMERASHOT)
				.setOnClickListener(this);

		// The code entry bar shows from the start, and onResume then sets the NFC, tip and camera
		// bars.
		helper_.getViewHelperByHid(ID2_VIEW_CODEBOTTOMLAYOUT).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The NFC bar shows only when the device has NFC but it is off, so its button can open NFC
		// settings.
		if (!SeltavexSdk.isNFCEnabled() && SeltavexSdk.isNFCAvailable()) helper_.getViewHelperByHid(ID2_VIEW_NFCBOTTOMLAYOUT).setVisibility(View.VISIBLE);
		else helper_.getViewHelperByHid(ID2_VIEW_NFCBOTTOMLAYOUT).setVisibility(View.GONE);

		// Shown again after a resume that hid it, as camera or NFC may be on now.
		helper_.getViewHelperByHid(ID2_VIEW_TIPBOTTOMLAYOUT).setVisibility(View.VISIBLE);
		// Example: with camera permission and NFC on, the tip shows the NFC and QR text and the
		// camera bar hides; with no permission and NFC off, the tip bar hides and only the enable
		// camera bar stays.
		if (hasCameraPermission) {
			if (SeltavexSdk.isNFCEnabled()) helper_.getViewHelperByHid(ID2_TXT_BOTTOMTIP)
					.setTextRes("pco_t_scan_nfc_qr_code");
			else helper_.getViewHelperByHid(ID2_TXT_BOTTOMTIP)
					.setTextRes("pco_t_scan_qr_code");
			helper_.getViewHelperByHid(ID2_VIEW_CAMERABOTTOMLAYOUT).setVisibility(View.GONE);
		} else {
			if (SeltavexSdk.isNFCEnabled()) helper_.getViewHelperByHid(ID2_TXT_BOTTOMTIP)
					.setTextRes("pco_t_scan_nfc_code");
			else helper_.getViewHelperByHid(ID2_VIEW_TIPBOTTOMLAYOUT).setVisibility(View.GONE);
			helper_.getViewHelperByHid(ID2_VIEW_CAMERABOTTOMLAYOUT).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent); // 替换掉老的intent
	}

	@Override
	public final void handleDecode(Result text, Bitmap barcode, float scaleFactor) {
		// While manual entry has paused decoding, any frames that still decode are dropped, so
		// they can't replace what the user types.
		if (isDecodingPaused()) return;

		content_ = text.getText();
		isCancelled_ = false;

		// The callback reads getContent and isCancelled from this activity, so both fields are set
		// first.
		SeltavexSdkInter.handleQRCodeScanner(this);
	}

	@Override
	public void handleTakePicture(Bitmap bitmap) {
		super.handleTakePicture(bitmap);
		// The picture arrives later, so if entry was closed in the meantime nothing is shown.
		if (!isInputingCode_) return;

		// The input layout appears even with no bitmap; only the blur needs one.
		showInputUI();
		if (bitmap == null) return;

		ImageView iv = (ImageView)helper_.getViewHelperByHid(ID2_VIEW_CAMERASHOT).view;
		if (iv == null) return;
		blurForImageView(iv, bitmap);
	}

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		// The callback still runs after super, with null content and the cancel flag set.
		content_ = null;
		isCancelled_ = true;
		SeltavexSdkInter.handleQRCodeScanner(this);
	}

	@Override
	public void onClick(View view) {
		// Views the helper can't match fall to default and are ignored.
		switch (helper_.getHidByView(view)) {
		case ID2_BTN_ENTERCODE:
			showInputCode();
			break;
		case ID2_BTN_ENABLENFC:
			SeltavexSdk.showNFCSettings(CodeScannerActivity.this);
			break;
		case ID2_BTN_ENABLECAMERA:
			// Opens app settings so camera permission can be granted; onResume checks it again on
			// return.
			MEKPermissionHelper.openAppSettings(this, Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
		case ID2_BTN_INPUTCODECANCEL:
		// Tapping the blurred snapshot cancels entry, just like the cancel button.
		case ID2_VIEW_CAMERASHOT:
			closeInputCode();
			break;
		case ID2_BTN_INPUTCODEDON:
			doneInputCode();
			break;
		default:
			return;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v == helper_.getViewByHid(ID2_EDIT_INPUTCODE)) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				doneInputCode();
				return true;
			} else if (actionId == -1) {
				closeInputCode();
				return true;
			}
		}
		// Returning false leaves every other action to the editor.
		return false;
	}

	private void doneInputCode() {
		EditText editText = ((EditText)helper_.getViewByHid(ID2_EDIT_INPUTCODE));
		String code = editText.getEditableText().toString();
		closeInputCode();
		// Empty input only closes entry, with no callback and content_ left as it was; e.g. "" has
		// length 0 and returns here.
		if (code == null || code.length() <= 0) return;
		content_ = code;
		isCancelled_ = false;
		SeltavexSdkInter.handleQRCodeScanner(this);
	}

	private void showInputCode() {
		// Ignores a second tap while entry is already open.
		if (isInputingCode_) return;
		isInputingCode_ = true;
		// Decoding pauses before the picture is taken, so no decode lands during entry; the flow
		// continues in handleTakePicture.
		pauseDecoding();
		takePicture();
	}

	private void showInputUI() {
		if (!isInputingCode_) return;
		final ImageView iv = (ImageView)helper_.getViewHelperByHid(ID2_VIEW_CAMERASHOT).view;
		// Clears the last snapshot so an old blur doesn't show when no new bitmap comes.
		iv.setImageDrawable(null);
		helper_.getViewHelperByHid(ID2_VIEW_CAMERASHOT).setVisibility(View.VISIBLE);
		helper_.getViewHelperByHid(ID2_EDIT_INPUTCODE).setText("");
		helper_.getViewHelperByHid(ID2_VIEW_INPUTCODELAYOUT).setVisibility(View.VISIBLE);

		View view = helper_.getViewByHid(ID2_EDIT_INPUTCODE);
		// The keyboard is forced only if the field actually took focus.
		if (view.requestFocus()) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
	}

	private void closeInputCode() {
		if (!isInputingCode_) return;
		isInputingCode_ = false;
		resumeDecoding();
		helper_.getViewHelperByHid(ID2_VIEW_CAMERASHOT).setVisibility(View.INVISIBLE);
		helper_.getViewByHid(ID2_EDIT_INPUTCODE).clearFocus();
		// After focus is cleared, the keyboard is hidden using whichever view now holds focus.
		View currentFocus = getCurrentFocus();
		if (currentFocus != null) {
			InputMethodManager ipm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			ipm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
		helper_.getViewHelperByHid(ID2_VIEW_INPUTCODELAYOUT).setVisibility(View.GONE);
	}

	public String getContent() {
		return content_;
	}

	public boolean isCancelled() {
		return isCancelled_;
	}

	private void blurForImageView(ImageView imageView, Bitmap bitmap) {
		// The bitmap goes in first so Blurry captures the drawn image, scales it down by 8, blurs
		// it with radius 10 and writes it back to the same view.
		imageView.setImageBitmap(bitmap);
		Blurry.with(this)
			.radius(10)
			.sampling(8)
			.capture(imageView)
			.into(imageView);
	}
}
