/*
 * Shows a small dialog-style screen whose title, message and button labels are read from intent
 * extras that addIntentExtras writes. Tapping a button sets RESULT_OK or RESULT_CANCELED and
 * finishes, so a caller that used startActivityForResult gets the choice in onActivityResult.
 * Buttons are set up once in onCreate. Title and text are re-read from the current intent on every
 * onResume. When neither button label is supplied, a positive button with the pco_t_ok_u label is
 * shown so the dialog can still be closed by a tap.
 */
package io.seltavex.android.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvirel.android.util.MEKActivityHelper;

import io.seltavex.android.sdk.content.SeltavexSdkInter;

public class AlertDialogActivity extends Activity implements View.OnClickListener {
    /**
     * Handles bound to layout view names in onCreate; onClick maps a tapped view back to one of
     * these to pick the result.
     */
    private static final int ID2_TXT_TITLE = 1;
    private static final int ID2_TXT_TEXT = 2;
    private static final int ID2_BTN_POSITIVE = 3;
    private static final int ID2_BTN_NEGATIVE = 4;

    private MEKActivityHelper helper_;

    /**
     * Keys are prefixed with the fully qualified class name so they do not clash with other extras
     * carried in the same intent.
     */
    public static final String INTENT_EXTRA_KEY_TITLE = "io.seltavex.android.sdk.app.AlertDialogActivity.INTENT_EXTRA_KEY_TITLE";
    public static final String INTENT_EXTRA_KEY_TEXT = "io.seltavex.android.sdk.app.AlertDialogActivity.INTENT_EXTRA_KEY_TEXT";
    public static final String INTENT_EXTRA_KEY_POSITIVEBTNTEXT = "io.seltavex.android.sdk.app.AlertDialogActivity.INTENT_EXTRA_KEY_POSITIVEBTNTEXT";
    public static final String INTENT_EXTRA_KEY_NEGATIVEBTNTEXT = "io.seltavex.android.sdk.app.AlertDialogActivity.INTENT_EXTRA_KEY_NEGATIVEBTNTEXT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(MEKActivityHelper.getIdentifier(this, "layout", "pco_activity_alertdialog"));

        // Outside touches do not close the screen. It closes through onClick, or through back,
        // which leaves the default RESULT_CANCELED.
        setFinishOnTouchOutside(false);
        MEKActivityHelper.lockScreenOrientation(this);

        helper_ = new MEKActivityHelper(this);
        helper_.bindViewIdToHid("alertdialog_title", ID2_TXT_TITLE);
        helper_.bindViewIdToHid("alertdialog_text", ID2_TXT_TEXT);
        helper_.bindViewIdToHid("alertdialog_positivebtn", ID2_BTN_POSITIVE);
        helper_.bindViewIdToHid("alertdialog_negativebtn", ID2_BTN_NEGATIVE);

        Intent intent = getIntent();
        if (intent != null) {
            String positiveBtnText = intent.getStringExtra(INTENT_EXTRA_KEY_POSITIVEBTNTEXT);
            String negativeBtnText = intent.getStringExtra(INTENT_EXTRA_KEY_NEGATIVEBTNTEXT);

            // Example: addIntentExtras(intent, "T", "X") stores no labels, so both are null here
            // and the positive button gets the pco_t_ok_u text.
            if (positiveBtnText == null && negativeBtnText == null) {
                positiveBtnText = helper_.getResourceString("pco_t_ok_u");
            }

            if (positiveBtnText != null) {
                helper_.getViewHelperByHid(ID2_BTN_POSITIVE)
                        .setText(positiveBtnText)
                        .setOnClickListener(this)
                        .setVisibility(View.VISIBLE);
            }

            if (negativeBtnText != null) {
                helper_.getViewHelperByHid(ID2_BTN_NEGATIVE)
                        .setText(negativeBtnText)
                        .setOnClickListener(this)
                        .setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra(INTENT_EXTRA_KEY_TITLE);
            // A missing or empty title falls back to the app label, so an empty string never shows
            // as a blank title.
            if (title == null || title.length() == 0) {
                title = SeltavexSdkInter.getAppLabel();
            }

            String text = intent.getStringExtra(INTENT_EXTRA_KEY_TEXT);
            helper_.getViewHelperByHid(ID2_TXT_TITLE).setText(title);
            helper_.getViewHelperByHid(ID2_TXT_TEXT).setText(text);
        }
    }

    @Override
    public void onClick(View v) {
        int hid = helper_.getHidByView(v);
        switch (hid) {
            case ID2_BTN_POSITIVE:
                setResult(Activity.RESULT_OK);
                break;
            case ID2_BTN_NEGATIVE:
                setResult(Activity.RESULT_CANCELED);
                break;
            // Any other view still falls through to finish(), keeping whatever result was last set
            // (RESULT_CANCELED if none).
            default:
                break;
        }
        finish();
    }

    public static Intent addIntentExtras(Intent intent, String title, String text) {
        return addIntentExtras(intent, title, text, null, null);
    }

    public static Intent addIntentExtras(Intent intent, String title, String text,
                                         String positiveBtnText, String negativeBtnText) {
        // With a null intent a bare Intent with no target is returned, and the caller must still
        // set the component. Title and text are always stored, even when null. Labels are stored
        // only when non-null, so onCreate can tell that they are absent and apply the default.
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra(INTENT_EXTRA_KEY_TITLE, title);
        intent.putExtra(INTENT_EXTRA_KEY_TEXT, text);
        if (positiveBtnText != null) {
            intent.putExtra(INTENT_EXTRA_KEY_POSITIVEBTNTEXT, positiveBtnText);
        }
        if (negativeBtnText != null) {
            intent.putExtra(INTENT_EXTRA_KEY_NEGATIVEBTNTEXT, negativeBtnText);
        }
        return intent;
    }
}
