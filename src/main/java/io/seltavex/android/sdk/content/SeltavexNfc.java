package io.seltavex.android.sdk.content;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.PatternMatcher;
import android.provider.Settings;

import com.pelvirel.android.util.MEKLog;

import io.seltavex.android.sdk.app.IntentHandlerActivity;

import java.util.ArrayList;

@Deprecated
public class SeltavexNfc {

	private static final String LOG_TAG = SeltavexNfc.class.getSimpleName();
	private static final String INTENT_EXTRA_KEY_SOURCE = "io.seltavex.android.sdk.SeltavexNfc.INTENT_EXTRA_KEY_SOURCE";
	private static final String INTENT_EXTRA_KEY_USED =  "io.seltavex.android.sdk.SeltavexNfc.INTENT_EXTRA_KEY_USED";
	private static final String INTENT_EXTRA_VALUE_FOREGROUNDDISPATCH =  "io.seltavex.android.sdk.SeltavexNfc.INTENT_EXTRA_VALUE_FOREGROUNDDISPATCH";

	private static IntentFilter[] intentFilters_;
	/**
	 * Access is guarded by synchronizing on the list itself. The add method keeps entries unique.
	 */
	private static ArrayList<String> foregroundIgnorePrefixes_ = new ArrayList<String>();

	/**
	 * Check if device has available NFC hardware.
	 */
	public static boolean isNfcAvailable(Context ctxt) {
		try {
			NfcAdapter nfc = NfcAdapter.getDefaultAdapter(ctxt);
			return (nfc!=null);
		} catch (Exception e) {
			MEKLog.e(LOG_TAG, "isNFCAvailable error", e);
			return false;
		}
	}

	/**
	 * Calls NfcAdapter.getDefaultAdapter(ctxt).isEnabled()
	 * Check if NFC hardware state is "enabled".
	 */
	public static boolean isNfcEnabled(Context ctxt) {
		try {
			NfcAdapter nfc = NfcAdapter.getDefaultAdapter(ctxt);
			return (nfc!=null) && nfc.isEnabled();
		} catch (Exception e) {
			MEKLog.e(LOG_TAG, "isNFCEnabled error", e);
			return false;
		}
	}

	/**
	 * Calls startActivity(Settings.ACTION_NFC_SETTINGS);
	 */
	public static void openNfcSettings(Context ctxt) {
		ctxt.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
	}

	/**
	 * Call NfcAdapter.enableForegroundDispatch to enable foreground dispatch activity callbacks.
	 */
	public static boolean enableForegroundDispatch(Activity activity) {
		try {
			NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
			if ((nfc!=null) && nfc.isEnabled()) {
				// ignore activity if needed
				if (shouldForegroundIgnoreActivity(activity)) {
					return false;
				}
				// register for nfc foreground dispatch
				nfc.enableForegroundDispatch(activity, getForegroundPendingIntent(activity), getForegroundIntentFilters(), null);
				return true;
			}
		} catch (Exception e) {
			MEKLog.e(LOG_TAG, "enableForegroundDispatch error", e);
		}
		return false;
	}

	/**
	 * Call NfcAdapter.disableForegroundDispatch to disable foreground dispatch activity callbacks.
	 */
	public static void disableForegroundDispatch(Activity activity) {
		try {
			NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
			if ((nfc!=null)) {
				nfc.disableForegroundDispatch(activity);
			}
		} catch (Exception e) {
			MEKLog.e(LOG_TAG, "disableForegroundDispatch error", e);
		}
	}

	/**
	 * Check if an Intent is a foreground dispatch.
	 */
	public static boolean isForegroundDispatchIntent(Intent intent) {
		// Only intents sent through getForegroundPendingIntent carry this source value.
		return (intent!=null) && INTENT_EXTRA_VALUE_FOREGROUNDDISPATCH.equals(intent.getStringExtra(INTENT_EXTRA_KEY_SOURCE));
	}

	/**
	 * Check if an Intent is already used.
	 * @param setUsed If true, an unused intent is marked as used.
	 */
	public static boolean isIntentUsed(Intent intent, boolean setUsed) {
		// Returns false on the first call even when setUsed marks the intent, so testing and
		// marking take one call. A null intent is never used.
		if (intent!=null) {
			if (intent.getBooleanExtra(INTENT_EXTRA_KEY_USED, false)) {
				return true;
			} else if (setUsed) {
				intent.putExtra(INTENT_EXTRA_KEY_USED, true);
			}
		}
		return false;
	}

	/**
	 * Set an activity class name prefix for which foreground dispatch is not performed.
	 * @param activityClassNamePrefix Activity class name prefix to be ignored
	 * @param activity If activity is provided, NFC foreground will be removed immediately.
	 */
	public static void addForegroundIgnorePrefix(String activityClassNamePrefix, Activity activity) {
		if (activityClassNamePrefix!=null) {
			synchronized (foregroundIgnorePrefixes_) {
				if (!foregroundIgnorePrefixes_.contains(activityClassNamePrefix)) {
					foregroundIgnorePrefixes_.add(activityClassNamePrefix);
					MEKLog.i(LOG_TAG,"foreground nfc control removed for: "+activityClassNamePrefix);
				}
			}
			// if the provided activity is now ignored, disable its NFC foreground dispatch
			if (activity!=null) {
				if (shouldForegroundIgnoreActivity(activity)) {
					disableForegroundDispatch(activity);
				}
			}
		} else {
			MEKLog.e(LOG_TAG,"addForegroundIgnorePrefix: activityClassNamePrefix is null");
		}
	}

	/**
	 * Remove "ignore prefix" which is previously added by addForegroundIgnorePrefix.
	 * @param activityClassNamePrefix The string must be the same as the one used in add method.
	 * @param activity If activity is provided, NFC foreground will be enabled immediately.
	 */
	public static void removeForegroundIgnorePrefix(String activityClassNamePrefix, Activity activity) {
		if (activityClassNamePrefix!=null) {
			synchronized (foregroundIgnorePrefixes_) {
				foregroundIgnorePrefixes_.remove(activityClassNamePrefix);
			}
			// re-enable foreground dispatch for the provided activity if it is no longer ignored
			if (activity!=null) {
				if (!shouldForegroundIgnoreActivity(activity)) {
					enableForegroundDispatch(activity);
				}
			}
		} else {
			MEKLog.e(LOG_TAG,"removeForegroundIgnorePrefix: activityClassNamePrefix is null");
		}
	}

	/**
	 * Should foreground dispatch callbacks on this activity be ignored.
	 */
	public static boolean shouldForegroundIgnoreActivity(Activity activity) {
		if (activity!=null) {
			String activityClassName = activity.getClass().getName();
			synchronized (foregroundIgnorePrefixes_) {
				for (String ignorePrefix : foregroundIgnorePrefixes_) {
					// Matches by prefix on the fully qualified class name, so a package prefix
					// ignores every activity beneath it.
					if (activityClassName.startsWith(ignorePrefix)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Manually forward an unused intent matching the foreground filters
	 * to the foreground dispatch pending intent.
	 */
	public static boolean handleForegroundIntentManually(Intent intent, Activity activity) {
		try {
			// The incoming intent is marked used before filters are checked, so repeating the call
			// with the same intent does nothing, even if it never matched.
			if (!isIntentUsed(intent, true)) {
				IntentFilter[] filters = getForegroundIntentFilters();
				for (IntentFilter filter : filters) {
					// Passing a null resolver means the data type is not looked up; a negative
					// result means no match.
					if (filter.match(null, intent, false, LOG_TAG) >= 0) {
						Intent i = new Intent(intent);
						// The forwarded copy drops the used flag so the handler sees it as unused.
						i.removeExtra(INTENT_EXTRA_KEY_USED);
						getForegroundPendingIntent(activity).send(activity, 0, i);
						return true;
					}
				}
			}
		} catch (Exception e) {
			MEKLog.e(LOG_TAG, "handleIntentManually", e);
		}
		return false;
	}

	private static PendingIntent getForegroundPendingIntent(Activity activity) {
		Intent intent = new Intent(activity, IntentHandlerActivity.class);
		intent.putExtra(INTENT_EXTRA_KEY_SOURCE, INTENT_EXTRA_VALUE_FOREGROUNDDISPATCH);
		// Every activity gets an equal PendingIntent, because the target and request code are the
		// same and extras do not count toward equality. The source extra marks intents that arrive
		// through it.
		// Mutable, as the system adds the tag to it (a flag required from Android 12).
		return PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
	}

	private static IntentFilter[] getForegroundIntentFilters() {
		// Built once on first use and reused for every activity. It matches NDEF http or https
		// URIs for the given host with any path.
		if (intentFilters_==null) {
			IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			try {
				filter.addCategory(Intent.CATEGORY_DEFAULT);

				filter.addDataScheme("http");
				filter.addDataScheme("https");
				filter.addDataAuthority("pco.io",null);
				filter.addDataPath("/", PatternMatcher.PATTERN_PREFIX);
			} catch (Exception e) {
				MEKLog.e(LOG_TAG, "getForegroundIntentFilters error", e);
			}
			intentFilters_ = new IntentFilter[] {filter};
		}
		return intentFilters_;
	}
}
