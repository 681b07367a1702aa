package com.pelvirel.android.sdk;

import android.app.Activity;
import android.content.Intent;

import com.pelvirel.android.nfc.NfcData;

/**
 * Handle NFC tag for the scanner.
 * Call this class's methods (onResume, onNewIntent and onPause)
 * from the Activity's methods of the same name.
 */
@Deprecated
public class ScannerNfcHandler {
    private static final String INTENT_EXTRA_KEY_USED = "com.pelvirel.android.sdk.ScannerNfcHandler.INTENT_EXTRA_KEY_USED";
    private static Activity     newIntentActivity;
    private static Intent       newIntent;
    
    /**
     * Stores the new intent on the activity so the next onResume reads it through getIntent();
     * this method always returns false.
     */
    public static boolean onNewIntent(Activity activity, Intent intent) {
        // Save Intent to use later in onResume.
        activity.setIntent(intent);
        return false;
    }
    
    public static Intent onResume(Activity activity, Class<?> scannerActivityClass) {
        // Enable PendingIntent for foreground NFC dispatch
        NfcData.onResumeEnableForegroundDispatch(activity);
        return getScannerIntentFromActivityIntent(activity, activity.getIntent(), scannerActivityClass);
    }
    
    public static Intent onResumeWithCurrentIntent(Activity activity, Class<?> scannerActivityClass) {
        // Enable PendingIntent for foreground NFC dispatch
        NfcData.onResumeEnableForegroundDispatch(activity);
        return getScannerIntentFromActivityIntent(activity, activity.getIntent(), scannerActivityClass);
    }
    
    private static Intent getScannerIntentFromActivityIntent(Activity activity, Intent intent, Class<?> scannerActivityClass) {
        if (intent == null)
            return null;
        
        // The flag is put on the intent the activity keeps, so a later onResume with the same
        // intent skips it and the scanner starts once per NFC intent.
        if (    !intent.getBooleanExtra(INTENT_EXTRA_KEY_USED, false) &&
                NfcData.nfcIntentAction(intent) != null) {
            // pending intent in onResume only first time. Prevent to send same intent several times.
            intent.putExtra(INTENT_EXTRA_KEY_USED, true);
            
            // make new intent with IntentExtra for Scanner
            Intent scannerIntent = new Intent(activity, scannerActivityClass);
            // Copies all extras of the NFC intent into the scanner intent; the action is passed
            // under its own key because the scanner intent has no action of its own.
            scannerIntent.putExtras(intent);
            scannerIntent.putExtra("com.pelvirel.android.sdk.NfcData.INTENT_EXTRA_KEY_PASSNFCACTION", intent.getAction());
            
            // return it
            return scannerIntent;
        }
        
        // Null when the intent is already marked used or carries no NFC action.
        return null;
    }
    
    public static void onPause(Activity activity) {
        // Disable PendingIntent for foreground NFC dispatch
        NfcData.onPauseDisableForegroundDispatch(activity);
    }
}
