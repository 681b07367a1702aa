package io.seltavex.android.sdk.content;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.widget.Toast;

import com.pelvirel.android.net.NetworkManager;
import com.pelvirel.android.util.MEKActivityHelper;
import com.pelvirel.android.util.MEKContextHelper;
import com.pelvirel.android.util.MEKDebug;
import com.pelvirel.android.util.MEKHandlerHelper;
import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKPermissionHelper;
import com.pelvirel.android.util.MEKTime;

import io.seltavex.android.sdk.app.AlertDialogActivity;
import io.seltavex.android.sdk.app.CodeActivationActivity;
import io.seltavex.android.sdk.app.CodeScannerActivity;
import io.seltavex.android.sdk.app.IntentHandlerActivity;
import io.seltavex.android.sdk.app.IntentHandlerActivity2;
import io.seltavex.android.sdk.app.NoDisplayActivity;
import io.seltavex.android.sdk.code.ActivateCallbackAdapter;
import io.seltavex.android.sdk.code.PCOCode;
import io.seltavex.android.sdk.code.PCOCodeListener;
import io.seltavex.android.sdk.code.PCOCodeScanner;
import io.seltavex.android.sdk.code.PCOCodeScannerListener;
import io.seltavex.android.sdk.code.PCOCodeScannerResult;
import io.seltavex.android.sdk.data.PCOLink;
import io.seltavex.android.sdk.data.PCOTransDataManager;
import io.seltavex.android.sdk.net.ServerAPI;
import io.seltavex.android.sdk.task.PcoTask;
import io.seltavex.android.sdk.task.PcoTaskFactory;
import io.seltavex.android.sdk.task.PcoTaskName;
import io.seltavex.android.sdk.task.PcoTaskParam;
import io.seltavex.android.sdk.task.PcoTaskResult;
import io.seltavex.android.sdk.track.PCOTrackEvent;
import io.seltavex.android.sdk.track.PCOTrackManager;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Every field is static except the four managers, and instance_ is created only by initialize
 * through the private constructor, so the managers exist once per process and the inner classes
 * reach them through instance_ or the enclosing instance.
 */
public final class SeltavexSdk
{
	private static final String LOG_TAG = SeltavexSdk.class.getSimpleName();
	private static final String DEFAULT_API_VERSION = ServerAPI.APIVersion.V2.toString();
	private static final String DEFAULT_SERVER = ServerAPI.ServerType.PROD.toString();
	private static final Class<?> CodeActivateClass = CodeActivationActivity.class;
	private static final Class<?> QRScannerClass = CodeScannerActivity.class;
	/**
	 * All preferences of this class share this private file: the SDK version, the resource
	 * language tag, the stored user JSON, the login-requested flag and the first-activation flag,
	 * each under one of the keys below.
	 */
	private static final String SHAREDPREF_FILENAME = "SeltavexSdkPref";
	private static final String SHAREDPREF_KEY_ACTIVATEFIRSTTIME = "ActivateFirstTime";
	private static final String SHAREDPREF_KEY_USER = "User";
	private static final String SHAREDPREF_KEY_LOGINREQUESTED = "LoginRequested";
	private static final String SHAREDPREF_KEY_SDKVERSION = "seltavex_sdk_version";
	private static final String SHAREDPREF_KEY_RESOURCELOCALE = "ResourceLocale";

	/**
	 * Bit flags for setDebugFlag, which tests them in the order production, developing, staging;
	 * with several bits set the first match wins, so 0x05 selects developing and 0x03 selects
	 * production.
	 */
	public static final int DEBUG_FLAG_RESET = 0x00;
	public static final int DEBUG_FLAG_STAGINGSERVER = 0x01;
	public static final int DEBUG_FLAG_PRODUCTIONSERVER = 0x02;
	public static final int DEBUG_FLAG_DEVELOPINGSERVER = 0x04;

	/**
	 * Names of application meta-data entries that initialize reads from the manifest; the two
	 * booleans default to false when absent, and ServerDomain is passed on as read, possibly null.
	 */
	public static final String META_DATA_NAME_POWERCOREAPPLICATIONID = "io.seltavex.sdk.ApplicationId";
	public static final String META_DATA_NAME_THEMEFULLSCREEN = "io.seltavex.sdk.Theme.Fullscreen";
	public static final String META_DATA_NAME_SETTINGS_CODEADAPTERMODE = "io.seltavex.sdk.Settings.CodeAdapterMode";
	public static final String META_DATA_NAME_SETTINGS_SERVERDOMAIN = "io.seltavex.sdk.Settings.ServerDomain";

	/**
	 * Drive shouldPromptLogin, which subtracts the first value from the success count and then
	 * tests the remainder modulo the second; the trace is given there.
	 */
	private static final int PROMPTLOGIN_AFTER_FIRST_SUCCEEDED_TIMES = 2;
	private static final int PROMPTLOGIN_AFTER_EVERY_SUCCEEDED_TIMES = 3;

	/**
	 * Per-activity NFC rules: DISABLED keeps foreground dispatch off and makes notifyCodeUpdate
	 * drop the code, DETECTONLY sends the code to the app without activating it, and
	 * DETECTANDVERIFY runs the full activation. DETECTANDVERIFY is also what an activity gets when
	 * no rule matches its class name.
	 */
	public static final int NFCFOREGROUND_RULE_DISABLED = 0;
	public static final int NFCFOREGROUND_RULE_DETECTONLY = 1;
	public static final int NFCFOREGROUND_RULE_DETECTANDVERIFY = 2;

	private static SeltavexSdk instance_;
	private static Application application_;
	private static String appPackageName_;
	private static boolean initialized_;
	private static boolean pcoThemeFullScreen_;
	private static boolean codeAdapterMode_;	
	private static boolean hasResLocaleSetOutside_;
	private static boolean isCentralIntentError_;
	private static boolean returnCodeDetection_;
	private static String pcoAppId_;

	/**
	 * State for delivering a finished scanner result to the PCOCodeScanner listener: the flag is
	 * set by setCodeScannerResult or setCodeScannerResultStatic and cleared by the posted listener
	 * call, which also takes and clears the pending result; while the flag is set, further results
	 * are ignored.
	 */
	private static boolean sv2WaitCallListenerForResult_;
	private static PCOCodeScannerResult sv2PendingResult_;
	/**
	 * The sv2 code fields are read only when IntentManager.USE_INTENT_MANAGER is false; with it
	 * true, IntentManager holds the pending code instead.
	 */
	private static boolean sv2WaitCallListenerForCode_;
	private static PCOCode sv2PendingCode_;
	private static int sv2ScannerCounter_;

	/**
	 * Created once in the constructor and reached by the static entry points through instance_;
	 * they share state through the static fields, e.g. CodeManager reads codeAdapterMode_ and
	 * ActivityManager reads IntentManager.
	 */
	private NfcManager nfcManager_;
	private ActivityManager activityManager_;
	private CodeManager codeManager_;
	private UserManager userManager_;

	/**
	 * Synchronized and guarded by initialized_, so only the first successful call does the work.
	 * initialized_ is set only after the instance, meta-data, user and locale steps, so a call
	 * that fails in the first try returns with the SDK still uninitialized and a later call tries
	 * again.
	 */
	public static synchronized void initialize(Activity activity)
	{		
		if (initialized_)
			return;
		
		try
		{
			if (activity == null)
				throw new Exception("activity is null!");
			
			MEKDebug.setDebugFromAppDebuggable(activity, true);
			application_ = activity.getApplication();
			appPackageName_ = application_.getPackageName();
			// The constructor hands the activity to ActivityManager, which records it as the first
			// resumed entry, because registered lifecycle callbacks only report events that happen
			// afterwards.
			instance_ = new SeltavexSdk(application_, activity);
		}
		catch (Exception e)
		{
			MEKLog.wtf(LOG_TAG, "initialize error: ", e);
			return;
		}
		
		try
		{
			PackageManager packageManager = application_.getPackageManager();
			ApplicationInfo appInfo = packageManager.getApplicationInfo(appPackageName_, PackageManager.GET_META_DATA);
			// metaData is null when the app declares no meta-data. The catch then leaves the app
			// id null and the other settings at their defaults.
			Bundle metaData = appInfo.metaData;
			pcoAppId_ = metaData.getString(META_DATA_NAME_POWERCOREAPPLICATIONID);
			if (pcoAppId_ == null)
				MEKLog.wtf(LOG_TAG, "Critical Error! can not find Seltavex application id! key: " + META_DATA_NAME_POWERCOREAPPLICATIONID);
			else
				MEKLog.d(LOG_TAG, "SeltaVex application id: " + pcoAppId_);
			
			// Missing keys read as false; a later setFullscreenMode or setCodeAdapterMode call
			// overrides these values for the rest of the process.
			pcoThemeFullScreen_ = metaData.getBoolean(META_DATA_NAME_THEMEFULLSCREEN, false);
			codeAdapterMode_ = metaData.getBoolean(META_DATA_NAME_SETTINGS_CODEADAPTERMODE, false);
			PCOSdkConfig.setServerRequestDomain(metaData.getString(META_DATA_NAME_SETTINGS_SERVERDOMAIN));
		}
		catch (Exception e)
		{
			MEKLog.w(LOG_TAG, "get meta data error: ", e);
		}		
		
		// Runs after the meta-data step and goes through setCurrentUser, which also sets the
		// server access token from the stored user and writes the user back to preferences. No
		// activate callback can be registered yet, since setActivateCallback checks initialized_,
		// so no callback is notified.
		instance_.userManager_.readStoredUser();
		// A tag saved by setResourcesLocale in an earlier run is applied to the Application
		// resources; a null saved tag means the device default. Skipped when setResourcesLocale
		// already ran in this process, so that choice is not overwritten.
		if (!hasResLocaleSetOutside_)
			setResourcesLocaleInternal(application_, loadResourceLocale());
		
		// Set before getPcoSdkVersion, whose checkInitialized would otherwise log an error; the
		// version is read from a string resource of the app.
		initialized_ = true;
		MEKLog.i(LOG_TAG, "SeltavexSdk initialized: " + getPcoSdkVersion());
		
		SharedPreferences pref = application_.getSharedPreferences(SHAREDPREF_FILENAME, Context.MODE_PRIVATE);
		// Read before the new version is written; null means no earlier initialize stored a
		// version in this preference file, which selects the first-install event below.
		String oldVersion = pref.getString(SHAREDPREF_KEY_SDKVERSION, null); 		
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(SHAREDPREF_KEY_SDKVERSION, getPcoSdkVersion());
		editor.apply();
		// 101: first run of the SDK, 102: SDK run after an earlier version was stored
		if (oldVersion == null)
			PCOTrackManager.trackEvent(PCOTrackEvent.APP_FIRST_INSTALL, null);
		else
			PCOTrackManager.trackEvent(PCOTrackEvent.APP_OPEN, null);				
	}
	
	/**
	 * Overrides the manifest value for the current process only; ignored before initialize.
	 */
	public static void setFullscreenMode(boolean enable)
	{
		if (!checkInitialized("setFullscreen"))
			return;
		
		pcoThemeFullScreen_ = enable;
	}
	
	public static boolean getFullscreenMode()
	{
		checkInitialized("getFullscreen");
		return pcoThemeFullScreen_;
	}	

	/**
	 * Available means the device has a default NFC adapter; isNFCEnabled also requires it to be
	 * switched on. Both return false before initialize or when the adapter query throws.
	 */
	public static boolean isNFCAvailable()
	{
		if (!checkInitialized("isNFCAvailable"))
			return false;

		return instance_.nfcManager_.isNfcAvailable(application_);
	}

	public static boolean isNFCEnabled()
	{
		if (!checkInitialized("isNFCEnabled"))
			return false;
		
		return instance_.nfcManager_.isNfcEnabled(application_);
	}

	/**
	 * Opens the system NFC settings with FLAG_ACTIVITY_NEW_TASK and returns false on every path,
	 * so the result tells nothing about whether the screen opened; no initialize check is made.
	 */
	public static boolean showNFCSettings(Activity activity)
	{
		MEKPermissionHelper.openSystemNfcSettings(activity, Intent.FLAG_ACTIVITY_NEW_TASK);
		return false;
	}

	/**
	 * this method is for frontend developer to generate intent url if page url could be triggered by browser not app
	 * @param pageUrl  could not be null
	 * @param scheme  could not be null
	 * @param browserFallbackUrl  if the scheme can not handle pageUrl, it can be forwarded to fallback url.
	 * @return if generate succeeded, a new url represent a webpage which will try to trigger giving scheme and pageUrl,
	 * in the case of no app installed for the scheme, the page can fallback to browserFallbackUrl, if no
	 * browserFallbackUrl (null), it will keep in current page.
	 * 
	 */
	public static String generateIntentUrl(String pageUrl, String scheme, String browserFallbackUrl)
	{
		try
		{
			// A null scheme, a null pageUrl or one without "://" returns null.
			if (scheme == null)
				;
			else
			{
				// Schemes are normalised to start with pco, the same prefix getPcoAppLink uses:
				// "shop" becomes "pcoshop" while "pcoshop" stays as it is.
				if (!scheme.startsWith("pco"))
					scheme = "pco" + scheme;
				
				if (pageUrl == null)
					;
				else
				{
					// Without "://" there is no host part to carry over, so the method returns
					// null.
					int protcolPos = pageUrl.indexOf("://");
					if (protcolPos < 0)
						return null;
					else
					{
						StringBuilder b = new StringBuilder();
						b.append("intent");
						b.append(pageUrl.substring(protcolPos));
						// The builder starts with "intent", so any '#' lies past index 0; removing
						// from it to the end drops the page's own fragment, leaving the Intent
						// block appended next as the only fragment.
						int hashtagPos = b.indexOf("#");
						if (hashtagPos > 0)
							b.delete(hashtagPos, b.length());
						
						b.append("#Intent;scheme=");
						b.append(scheme);
						b.append(";");
						if (browserFallbackUrl != null)
						{
							// S. marks a string extra in the intent URI syntax; the value is
							// URL-encoded as UTF-8 so characters such as ';' or '#' cannot end the
							// field early, and openIntentUrl reads it back as the
							// browser_fallback_url extra.
							b.append("S.browser_fallback_url=");
							b.append(URLEncoder.encode(browserFallbackUrl, "utf-8"));
							b.append(";");
						}
						
						b.append("end");
						return b.toString();
					}
				}			
			}
		}
		catch (Exception e)
		{
			MEKLog.e(LOG_TAG, "generateIntentUrl error: ", e);
		}
		
		return null;
	}
	
	/**
	 * Opens an intent URI such as one from generateIntentUrl: it stamps this app's id into the
	 * query, starts the resolved browsable activity, or else opens the browser_fallback_url extra
	 * with ACTION_VIEW. Returns true when an activity was started, false when nothing handles the
	 * URI and no fallback is present, or when any step throws.
	 */
	public static boolean openIntentUrl(Activity activity, String intentUrl, boolean forceWaitInstall)
	{
		try
		{
			// The builder keeps the Intent fragment, so only the query part is rewritten below and
			// parseUri still finds the scheme and extras.
			Uri.Builder uriBuilder = Uri.parse(intentUrl).buildUpon();
			Uri uri = uriBuilder.build();
			Hashtable<String, String> ht = new Hashtable<String, String>();
			// getQueryParameter returns the first value of a key, so repeated keys collapse into
			// one entry in the table.
			for (String key : uri.getQueryParameterNames() )
				ht.put(key, uri.getQueryParameter(key));
			
			String senderAppId = getPcoAppId();
			// Overwrites any pco_sender_appid already in the URL. Hashtable rejects null values,
			// so a null app id throws here and the method returns false through the catch.
			ht.put("pco_sender_appid", senderAppId);
			// The URL itself can request the wait-install handling with
			// pco_sender_waitinstall=true, even when the caller passed false.
			if ("true".equals(ht.get("pco_sender_waitinstall")))
				forceWaitInstall = true;
			uriBuilder.clearQuery();
			// The query is rebuilt in Hashtable iteration order, which need not match the original
			// parameter order.
			for (String key : ht.keySet())
			{
				String value = ht.get(key);
				uriBuilder.appendQueryParameter(key, value);
			}
			
			String newIntentUrl = uriBuilder.build().toString();
			
			Intent intent = Intent.parseUri(newIntentUrl, Intent.URI_INTENT_SCHEME);
			if (intent != null)
			{
				// Restricts what the parsed URI can reach: only activities that accept BROWSABLE
				// intents match, an explicit component or selector from the URI is dropped, and no
				// URI permission grant flags survive.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
						| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
				PackageManager packageManager = activity.getPackageManager();
				// MATCH_DEFAULT_ONLY finds only activities declaring the DEFAULT category, which
				// startActivity requires for an implicit intent.
				if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
				{
					MEKLog.i(LOG_TAG, "send intent to app: " + intent.toString());
					activity.startActivity(intent);
					JSONObject trackParam = new JSONObject();
					trackParam.put("url", newIntentUrl);
					trackParam.put("success", true);
					PCOTrackManager.trackEvent(PCOTrackEvent.DEEPLINK_TO_APP, trackParam);
					return true;
				}
				
				// Only reached when no activity handles the scheme; the intent's scheme and the
				// rewritten URL are passed to PCOTransDataManager, and the method goes on to the
				// failure event and fallback below.
				if (forceWaitInstall)
					PCOTransDataManager.getInstance().sendUrl(intent.getScheme(), newIntentUrl);
				
				JSONObject trackParam = new JSONObject();
				trackParam.put("url", newIntentUrl);
				trackParam.put("success", false);
				PCOTrackManager.trackEvent(PCOTrackEvent.DEEPLINK_TO_APP, trackParam);
				// The extra comes from the S.browser_fallback_url field, decoded by
				// Intent.parseUri; the fallback is tried only after the app lookup failed, and
				// both outcomes are tracked as separate events.
				String browserFallbackUrl = intent.getStringExtra("browser_fallback_url");
				if (browserFallbackUrl != null)
				{
					MEKLog.i(LOG_TAG, "send fallback url to browser: " + browserFallbackUrl);
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(browserFallbackUrl)));
					trackParam = new JSONObject();
					trackParam.put("url", browserFallbackUrl);
					trackParam.put("original_url", newIntentUrl);
					trackParam.put("success", true);
					PCOTrackManager.trackEvent(PCOTrackEvent.DEEPLINK_TO_FALLBACK, trackParam);					
					return true;
				}
			}
		}
		catch (Exception e)
		{
			MEKLog.e(LOG_TAG, "openIntentUrl Exception: ", e);
		}
		
		return false;
	}

	/**
	 * Selects which server domain type PCOSdkConfig uses; a nonzero flag with none of the three
	 * bits set leaves the setting unchanged.
	 */
	public static void setDebugFlag(int flag)
	{
		// domain types: 0 production, 1 staging, 2 developing
		if (flag == DEBUG_FLAG_RESET)
		{
			// Reset is the production flag, so 0x00 and 0x02 end in the same state; the "reset"
			// line is logged after the "production server" line from the nested call.
			setDebugFlag(DEBUG_FLAG_PRODUCTIONSERVER);
			MEKLog.d(LOG_TAG, "set debug flag: reset");
		}
		else if ((flag & DEBUG_FLAG_PRODUCTIONSERVER) != 0)
		{
			PCOSdkConfig.setServerRequestCurrentDomainType(PCOSdkConfig.SERVER_REQUEST_DOMAINTYPE_PRODUCTION);
			MEKLog.d(LOG_TAG, "set debug flag: production server");
		}
		else if ((flag & DEBUG_FLAG_DEVELOPINGSERVER) != 0)
		{
			PCOSdkConfig.setServerRequestCurrentDomainType(PCOSdkConfig.SERVER_REQUEST_DOMAINTYPE_DEVELOPING);
			MEKLog.d(LOG_TAG, "set debug flag: developing server");
		}
		else if ((flag & DEBUG_FLAG_STAGINGSERVER) != 0)
		{
			PCOSdkConfig.setServerRequestCurrentDomainType(PCOSdkConfig.SERVER_REQUEST_DOMAINTYPE_STAGING);
			MEKLog.d(LOG_TAG, "set debug flag: staging server");
		}
	}

	/**
	 * Marks the locale as chosen by the app so initialize will not overwrite it, saves the tag
	 * synchronously so the next process reuses it, then applies it. A null tag is saved too and
	 * means the device default.
	 */
	public static void setResourcesLocale(Context context, String languageTag)
	{
		hasResLocaleSetOutside_ = true;
		saveResourceLocale(context, languageTag);
		setResourcesLocaleInternal(context, languageTag);
	}

	public static String getCurrentLanguageCode(Context context)
	{
		// Read from the current resources, so the code follows the locale most recently applied by
		// setResourcesLocaleInternal.
		return MEKContextHelper.getResourceString(context, "pco_t_language_code");
	}

	public static void startCodeScanner(Activity activity)
	{
		if (!checkInitialized("showQRCodeScanner"))
			return;

		Intent extras = new Intent();
		// The preferred camera resolution goes to the scanner as the int[] extra {800, 600};
		// showActivityClass starts it from the given activity if tracked, otherwise from the top
		// activity, and as dependOnTopActivity is true it falls back to a new task from the
		// Application.
		int w = 800;
		int h = 600;
		extras.putExtra("preferredCameraResolution", new int[] { w, h });
		instance_.activityManager_.showActivityClass(activity, QRScannerClass, extras, true);
	}

	public static boolean hasPendingResult(Activity activity, Intent intent)
	{
		// Non-consuming check: the pending code and its stored activation result stay in place, so
		// getPendingResult can still take them.
		SeltavexCode code = getVerifiedSeltavexCodeImpl(activity, intent, false);
		return code != null;
	}

	public static SeltavexResult getPendingResult(Activity activity, Intent intent)
	{
		// Consumes: a code held back by sendCodeIntent is taken and cleared, and the code's
		// activation result is removed from the result table. In adapter mode the code is null.
		SeltavexCode code = getVerifiedSeltavexCodeImpl(activity, intent, true);
		return SeltavexResult.createResultFromCode(code);
	}

	public static void addResultIntentFlags(int flags)
	{
		if (!checkInitialized("addResultIntentFlags"))
			return;

		// Replaces the flags given by any earlier call instead of combining with them;
		// sendCodeIntent adds them to every result intent it builds.
		instance_.codeManager_.setCodeIntentFlags(flags);
	}

	public static void addNFCForegroundRule(String fullClassNamePatten, int rule)
	{
		if (!checkInitialized("addForegroundIgnorePrefix"))
			return;
		
		// A new rule is applied at once only to the activity that is both the top tracked activity
		// and the one currently resumed. Other activities pick it up on their next resume, when
		// onActivityResumed calls enableForegroundDispatch, which skips activities with a DISABLED
		// rule.
		if (instance_.nfcManager_.addNFCForegroundRule(fullClassNamePatten, rule))
		{
			Activity activity = instance_.activityManager_.getTopActivity(true);
			if (activity != null && activity == instance_.activityManager_.currentResumeActivity_)
			{
				if (instance_.nfcManager_.getNFCForegroundRuleForActivity(activity) == NFCFOREGROUND_RULE_DISABLED)
					instance_.nfcManager_.disableForegroundDispatch(activity);
				else
					instance_.nfcManager_.enableForegroundDispatch(activity);
			}
		}
	}

	public static void removeNFCForegroundRule(String fullClassNamePatten)
	{
		if (!checkInitialized("removeForegroundIgnorePrefix"))
			return;
		
		// Removing a pattern returns the activity to any other matching rule or to the
		// DETECTANDVERIFY default, re-applied the same way as in addNFCForegroundRule.
		if (instance_.nfcManager_.removeNFCForegroundRule(fullClassNamePatten))
		{
			Activity activity = instance_.activityManager_.getTopActivity(true);
			if (activity != null && activity == instance_.activityManager_.currentResumeActivity_)
			{
				if (instance_.nfcManager_.getNFCForegroundRuleForActivity(activity) == NFCFOREGROUND_RULE_DISABLED)
					instance_.nfcManager_.disableForegroundDispatch(activity);
				else
					instance_.nfcManager_.enableForegroundDispatch(activity);
			}
		}
	}

	public static boolean handleNFCForegroundIntent(Intent intent, Activity activity)
	{
		if (!checkInitialized("handleForegroundIntent"))
			return false;

		// For intents that reached an activity by other means: an NDEF intent matching the
		// foreground filter is forwarded as if foreground dispatch had delivered it.
		return instance_.nfcManager_.handleForegroundIntentManually(intent, activity);
	}

	public static boolean isCodeAdapterModeEnabled()
	{
		return codeAdapterMode_;
	}
	
	public static void setCodeListener(PCOCodeListener listener)
	{
		// Reaches instance_ without an initialize check, and the manager ignores the listener
		// unless adapter mode is on.
		instance_.codeManager_.setCodeListener(listener);
	}
	
	protected static void setCodeAdapterMode(boolean enable)
	{
		// Switching mode drops the activate callback reference, so a callback registered for the
		// previous mode is not called in the new one.
		codeAdapterMode_ = enable;
		setActivateCallback(null);
	}
	
	public static void setActivateCallback(ActivateCallback callback)
	{
		if (!checkInitialized("start activate callback"))
			return;		
		
		// In adapter mode this posts the adapter update of a current code, once.
		instance_.codeManager_.setActivateCallback(callback);
	}	
	
	private static void setResourcesLocaleInternal(Context context, String languageTag)
	{
		// Null selects the current default locale; otherwise the tag is parsed by
		// MEKContextHelper.
		Locale locale = null;
		if (languageTag == null)
		{
			locale = Locale.getDefault();
			MEKLog.i(LOG_TAG, "use default locale: " + locale.toString());
		}
		else
		{
			locale = MEKContextHelper.parseLanguageTag(languageTag);
			MEKLog.i(LOG_TAG, "langaugeTag: " + languageTag + ", to Locale: " + locale.toString());
		}

		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		// Changes the Configuration object of the context's resources in place and pushes it with
		// updateConfiguration; in initialize the context is the Application, so its resources
		// switch language.
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
		String newCode = getCurrentLanguageCode(context);
		MEKLog.i(LOG_TAG, "SDK language is changed to: " + newCode);
	}

	private static void saveResourceLocale(Context context, String languageTag)
	{
		try
		{
			// commit writes synchronously; a failure is only logged and the caller still applies
			// the locale.
			SharedPreferences pref = context.getSharedPreferences(SHAREDPREF_FILENAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(SHAREDPREF_KEY_RESOURCELOCALE, languageTag);
			editor.commit();
		}
		catch (Exception e)
		{
			MEKLog.e(LOG_TAG, "saveResourceLocale", e);
		}
	}

	private static String loadResourceLocale()
	{
		String languageTag = null;
		try
		{
			// Reads through the static application_, so it must run after initialize has set it;
			// any failure yields null, the device default.
			SharedPreferences pref = application_.getSharedPreferences(SHAREDPREF_FILENAME, Context.MODE_PRIVATE);
			languageTag = pref.getString(SHAREDPREF_KEY_RESOURCELOCALE, null);
		}
		catch (Exception e)
		{
			MEKLog.e(LOG_TAG, "loadResourceLocale", e);
		}
		return languageTag;
	}	

	public static String getPcoAppId()
	{
		checkInitialized("getPcoAppId");
		// Null when the manifest lacks the application id entry; also returned before initialize,
		// with only a log line.
		return pcoAppId_;
	}
	
	public static String getPcoAppLink()
	{
		checkInitialized("getPcoAppId");
		// Used by IntentManager.parseIntent to recognise incoming links: for an app id "abc" the
		// expected URI scheme is "pcoabc".
		return "pco" + pcoAppId_;
	}	

	public static String getPcoSdkVersion()
	{
		checkInitialized("getPcoSdkVersion");
		return MEKContextHelper.getResourceString(application_, "pco_sdk_version");
	}

	protected static SeltavexCode.ActivationResult getActivationResultById(String activationResultId)
	{
		// Looks up a result stored by addActivationResult; a null id yields null and no initialize
		// check is made.
		return instance_.codeManager_.getActivationResultById(activationResultId);
	}

	private static SeltavexCode getVerifiedSeltavexCodeImpl(Activity activity, Intent intent, boolean consumed)
	{
		// In adapter mode codes reach the app through the adapter, so no pending result is
		// reported.
		if (codeAdapterMode_)
			return null;

		SeltavexCode code = SeltavexCode.getCodeFromIntent(intent, consumed);
		// A code that sendCodeIntent could not deliver takes precedence over whatever code the
		// intent carries.
		if (instance_.codeManager_.pendingSendCode_ != null)
		{
			code = instance_.codeManager_.pendingSendCode_;
			if (consumed)
				instance_.codeManager_.pendingSendCode_ = null;
		}
		
		// Consuming also drops the stored activation result, so getActivationResultById no longer
		// finds it for this code.
		if (code != null && consumed)
			instance_.codeManager_.removeActivationResultById(code.getActivationResultId());

		return code;
	}

	/**
	 * Uses the registered activate callback as the activity to restart from: the manager clears
	 * the current code and callback, opens the scanner from that activity and finishes it. Returns
	 * false when no callback is held.
	 */
	protected static boolean retryActivateCode()
	{
		if (!checkInitialized("retryActivateCode"))
			return false;

		return instance_.codeManager_.retryActivateCode();
	}

	protected static void setActivityToFinishAfterSendCode(CodeActivationActivity finishAct)
	{
		if (!checkInitialized("setActivityToFinishAfterSendCode"))
			return;

		// The held activity is finished after the next sendCodeIntent, whether the intent was sent
		// or not.
		instance_.codeManager_.activityToFinishAfterSendCode_ = finishAct;
	}

	protected static void finishActivateCode(boolean cancelled)
	{
		if (!checkInitialized("finishActivateCode"))
			return;

		// With cancelled true a cancelled activation result is recorded on the current code before
		// the flow is cleared.
		instance_.codeManager_.finishActivateCode(cancelled);
	}
	
	protected static void handleQRCodeScanner(CodeScannerActivity codeScanner)
	{
		if (!checkInitialized("closeQRCodeScanner"))
			return;
		
		// A code that fails to parse, or that arrives while the network is down, stops here and
		// leaves the scanner open; the user may see an alert from verifyCodeWrapper.
		CodeWrapper codeWrapper = CodeWrapper.parseQRScanner(codeScanner);
		if (!verifyCodeWrapper(codeWrapper))
			return;
		
		// Duplicates of the code in progress are filtered, and as concurrent is true the update
		// runs on this thread unless adapter mode is on. The rule is DETECTANDVERIFY here,
		// whatever NFC rule the scanner activity has.
		instance_.codeManager_.codeDetected(codeWrapper, true, true, NFCFOREGROUND_RULE_DETECTANDVERIFY);
		// The scanner is finished whatever codeDetected returns, so a rejected duplicate also
		// closes it.
		codeScanner.finish();
	}	
	
	protected static boolean shouldPromptLogin()
	{
		if (!checkInitialized("shouldPromptLogin"))
			return false;
		
		if (isLogin())
			return false;
		
		// succeededTimes counts verified activations in this process. Trace: 2 successes give 0
		// and prompt; 5, 8 and 11 give 3, 6 and 9 and prompt; 1, 3 or 4 give -1, 1 or 2 and do
		// not. Zero successes give -2, whose Java remainder by 3 is -2, so no prompt.
		int times = instance_.codeManager_.succeededTimes - PROMPTLOGIN_AFTER_FIRST_SUCCEEDED_TIMES;
		if (times == 0)
			return true;
		
		if (times % PROMPTLOGIN_AFTER_EVERY_SUCCEEDED_TIMES == 0)
			return true;
		
		return false;
	}

  protected static boolean isLogin()
  {
    // Logged in means a current user object is held; initialize reads it back from preferences.
    return getCurrentUser() != null;
  }

  protected static void loginUser()
  {
    if (!checkInitialized("loginUser"))
      return;

    instance_.userManager_.loginUser();
  }

  /**
   * Set while a login page of this app waits for its result link; stored, so it outlives the
   * process while the browser is in front.
   */
  protected static void setLoginRequested(boolean requested)
  {
    // commit writes synchronously, so the flag is on disk before the login page takes the
    // foreground.
    application_.getSharedPreferences(SHAREDPREF_FILENAME, Context.MODE_PRIVATE).edit().putBoolean(SHAREDPREF_KEY_LOGINREQUESTED, requested).commit();
  }

  /**
   * A login result link is taken only for a login that this app started, and only once.
   */
  protected static boolean takeLoginRequest()
  {
    boolean requested = application_.getSharedPreferences(SHAREDPREF_FILENAME, Context.MODE_PRIVATE).getBoolean(SHAREDPREF_KEY_LOGINREQUESTED, false);
    setLoginRequested(false);
    return requested;
  }

  protected static void logoutUser()
  {
    if (!checkInitialized("logoutUser"))
      return;

    instance_.userManager_.logoutUser();
  }
  
  protected static void updateUser()
  {
    if (!checkInitialized("updateUser"))
      return;
    
    // Starts the CENTRAL_PROVIDER task only when isCentralProviderAvailable returns true;
    // otherwise nothing happens.
    instance_.codeManager_.startUpdateUserFromProvider();
  }  
  
  public static Application getApplication()
  {
  	checkInitialized("getApplication");
  	return application_;
  }  
  
  public static String getAppPackageName()
  {
  	checkInitialized("getAppPackageName");
  	return appPackageName_;
  }
  
  public static String getAppLabel()
  {
  	checkInitialized("getAppLabel");
  	// Loads the label from PackageManager on each call; used as the app title in central login and
  	// logout intents.
  	return application_.getApplicationInfo().loadLabel(application_.getPackageManager()).toString();
  }  

	private SeltavexSdk(Application application, Activity activity)
	{
		// Uses the static application_, which initialize assigns before calling this constructor,
		// so it holds the same value as the application parameter.
		activityManager_ = new ActivityManager(application_, activity);
		nfcManager_ = new NfcManager();
		codeManager_ = new CodeManager();
		userManager_ = new UserManager();
	}

	private static boolean checkInitialized(String caller)
	{
		// Only logs; callers decide whether to stop, and several getters return their field
		// regardless.
		if (!initialized_)
			MEKLog.e(LOG_TAG, "SeltavexSdk is NOT initialized for: " + caller);
		
		return initialized_;
	}

	private static boolean verifyCodeWrapper(CodeWrapper codeWrapper)
	{
		// In adapter mode neither network state nor alerts are involved: any parsed code passes.
		if (codeAdapterMode_)
		{
			if (codeWrapper != null)
				return true;

			// A code that failed to parse leaves no wrapper to hand to the adapter; its error is
			// cleared and the code is dropped.
			SeltavexCode.getLastError(true);
			return false;
		}

		String error = null;
		if (codeWrapper != null)
		{
			// A parsed code needs a network connection for activation; without one the user sees
			// an alert and the code is dropped.
			if (!NetworkManager.isNetworkAvailable(application_))
			{
				error = MEKActivityHelper.getResourceString(application_, "pco_t_error_no_network");
				showSimpleAlertDialog(MEKActivityHelper.getResourceString(application_, "pco_t_seltavex_error"), error);
				return false;
			}
			
			return true;
		}

		// A null wrapper is reported to the user only when the parser recorded an error; otherwise
		// the code is dropped without a message.
		if (SeltavexCode.getLastError(true) != SeltavexCode.ERROR_NONE)
			error = MEKActivityHelper.getResourceString(application_, "pco_t_error_unknown_code_format");

		if (error != null)
			showSimpleAlertDialog(MEKActivityHelper.getResourceString(application_, "pco_t_seltavex_error"), error);
		
		return false;
	}
	
	private static void showSimpleAlertDialog(String title, String message)
	{
		Intent extras = AlertDialogActivity.addIntentExtras(null, title, message);
		// A null source activity makes showActivityClass use the top tracked activity, or the
		// Application with a new task when none is left.
		instance_.activityManager_.showActivityClass(null, AlertDialogActivity.class, extras, true);		
	}
	
	private static void setAccessToken(String accessToken)
	{
		ServerAPI.setAccessToken(accessToken);
	}

	private static String getAccessToken()
	{
		return ServerAPI.getAccessToken();
	}
	
	protected static void setCurrentUser(SeltavexUser user)
	{
		// The user is stored and persisted first, then the server access token is set (null on
		// logout), and only then is the callback told, so it sees both already updated.
		instance_.userManager_.setCurrentUser(user);
		String accessToken = user != null ? user.getAccessToken() : null;
		setAccessToken(accessToken);
		ActivateCallback callback = instance_.codeManager_.getActivateCallback();
		if (callback != null)
			callback.onCurrentUserUpdated(user);
	}
	
	protected static SeltavexUser getCurrentUser()
	{
		return instance_.userManager_.getCurrentUser();
	}
	
	/**
	 * Return values of checkLocationPermissionForActivation: NONE when the permission is held,
	 * PROMPTED when a request was just made, CANCELED when it is missing and a request was already
	 * made in this process.
	 */
	static final int RESULTCODE_CHECK_LOCATION_NONE = 0;
	static final int RESULTCODE_CHECK_LOCATION_PROMPTED = 1;
	static final int RESULTCODE_CHECK_LOCATION_CANCELED = 2;
	private static boolean hasRequestedLocationForActivation_;
	protected static int checkLocationPermissionForActivation(Activity activity, int reqCode)
	{
		if (MEKPermissionHelper.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			return RESULTCODE_CHECK_LOCATION_NONE;
		}
		
		// The request is made at most once per process; the flag is static and not reset, so after
		// a denial every later call returns CANCELED without asking again.
		if (!hasRequestedLocationForActivation_)
		{
			hasRequestedLocationForActivation_ = true;
			MEKPermissionHelper.requestPermission(activity,
					Manifest.permission.ACCESS_FINE_LOCATION,
					reqCode);
			return RESULTCODE_CHECK_LOCATION_PROMPTED;
		}
		else
		{
			return RESULTCODE_CHECK_LOCATION_CANCELED;
		}
	}	
	
	private static boolean isActivateFirstTime(boolean updateFirstTime)
	{
		boolean firstTime = false;
		try
		{
			SharedPreferences pref = application_.getSharedPreferences(SHAREDPREF_FILENAME, Context.MODE_PRIVATE);
			firstTime = pref.getBoolean(SHAREDPREF_KEY_ACTIVATEFIRSTTIME, true);
			if (updateFirstTime)
			{
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(SHAREDPREF_KEY_ACTIVATEFIRSTTIME, false);
				editor.commit();
			}
		}
		catch (Exception e)
		{
			MEKLog.e("SeltavexSdk", "isActivateFirstTime", e);
		}
		
		return firstTime;
	}
	
	public static PCOCode getPendingCode()
	{
		// With USE_INTENT_MANAGER at its initial true value the code comes from IntentManager; the
		// sv2 field is used only otherwise. Does not consume.
		if (IntentManager.USE_INTENT_MANAGER)
			return IntentManager.getPendingCode();
		else
			return sv2PendingCode_;
	}
	
	public static PCOCode consumePendingCode()
	{
		// Clears the slot and, for web-link codes, records a redeem event in
		// IntentManager.consumePendingCode.
		if (IntentManager.USE_INTENT_MANAGER)
			return IntentManager.consumePendingCode();
		
		PCOCode code = sv2PendingCode_;
		sv2PendingCode_ = null;
		return code;
	}	
	
	public static void notifyCodeScannerListenerSet()
	{
		// Once a listener exists, the top activity is made to resume again so that
		// onActivityResumed posts the waiting listener call.
		PCOCodeScannerListener listener = PCOCodeScanner.getListener();
		if (listener == null)
			return;
		
		triggerActivityOnResume();
	}
	
	private static boolean needCallCodeScannerListener()
	{
		// True while a code or link has not yet reached the listener or a scanner result waits;
		// the posted listener call reposts itself while this holds.
		if (IntentManager.USE_INTENT_MANAGER)
			return (IntentManager.needListenerForCode() || IntentManager.needListenerForUrl()) || sv2WaitCallListenerForResult_;
		
		return sv2WaitCallListenerForCode_ || sv2WaitCallListenerForResult_;
	}
	
	public static void setCodeScannerResult(PCOCodeScanner codeScanner)
	{
		// Only an exact PCOCodeScanner instance is accepted, not a subclass, and while an earlier
		// result still waits the new one is ignored.
		if (codeScanner == null || !codeScanner.getClass().equals(PCOCodeScanner.class))
			return;

		if (sv2WaitCallListenerForResult_)
			return;

		sv2WaitCallListenerForResult_ = true;
		sv2PendingResult_ = codeScanner.getResult();
		PCOCode code = sv2PendingResult_.getCode();
		// A cancelled result with a code also makes that code the pending code, so
		// consumePendingCode returns it.
		if (sv2PendingResult_.getResultCode() == PCOCodeScannerResult.RESULT_CANCELLED && code != null)
		{
			// Only the intent-manager path stores the code; in the sv2 path it stays inside the
			// result alone.
			if (IntentManager.USE_INTENT_MANAGER)
			{
				IntentManager.setPendingCode(code);
			}
		}
	}

	public static void setCodeScannerResultStatic()
	{
		// Same as setCodeScannerResult but takes the result kept statically by PCOCodeScanner; a
		// result already waiting wins.
		if (sv2WaitCallListenerForResult_)
			return;

		sv2WaitCallListenerForResult_ = true;
		sv2PendingResult_ = PCOCodeScanner.getStaticResult();
	}	

	/**
	 * Posted to the main looper, so listener callbacks run on the UI thread. Each run delivers at
	 * most one item, in the order scanner result, code, link, and then reposts itself while
	 * needCallCodeScannerListener still reports work; with no listener it tries to bring up an
	 * activity and does not repost.
	 */
	private void postCallCodeScannerListener(final Context context)
	{
		MEKHandlerHelper.postOnMainLooper(new Runnable()
		{
			@Override
			public void run()
			{
				if (context == null)
				{
					MEKLog.e(LOG_TAG, "CallCodeScannerListener: context is null?!");
					return;
				}

				// A finishing activity is skipped without reposting; the next non-scanner activity
				// to resume posts again.
				if (context instanceof Activity)
				{
					if (((Activity) context).isFinishing())
					{
						MEKLog.i(LOG_TAG, "CallCodeScannerListener: activity is finishing, skip it: " + context.getClass().getName());
						return;
					}
				}

				PCOCodeScannerListener listener = PCOCodeScanner.getListener();

				if (listener == null)
				{
					// Looks within this app only for an activity handling INTENT_ACTION_LISTENER
					// and starts it explicitly by class name.
					Intent intent = new Intent();
					intent.setAction(PCOCodeScanner.INTENT_ACTION_LISTENER);
					ResolveInfo resolveInfo = codeManager_.getActivityInfoForIntent(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (resolveInfo != null)
					{
						intent.setClassName(application_, resolveInfo.activityInfo.name);
						// Starting an activity from a non-Activity context requires
						// FLAG_ACTIVITY_NEW_TASK.
						if (context instanceof Application)
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						MEKLog.i(LOG_TAG, "CallCodeScannerListener: started activity with listener intent: " + resolveInfo.activityInfo.name);
					}
					else
					{
						// From an activity nothing is started and delivery waits for a later post,
						// e.g. one caused by notifyCodeScannerListenerSet re-resuming the top
						// activity. From the Application context the app's launch activity is
						// started instead.
						if (context instanceof Activity)
							MEKLog.i(LOG_TAG, "CallCodeScannerListener: wait for listener, current activity: " + context.getClass().getName());
						else
						{
							PackageManager packageManager = application_.getPackageManager();
							Intent launchIntent = packageManager.getLaunchIntentForPackage(appPackageName_);
							application_.startActivity(launchIntent);
							MEKLog.i(LOG_TAG, "CallCodeScannerListener: started activity with launch intent.");
						}
					}

					return;
				}

				// A scanner result goes before any code or link; the flag is cleared before the
				// call, so a listener that calls setCodeScannerResult again is not ignored.
				if (sv2WaitCallListenerForResult_)
				{
					sv2WaitCallListenerForResult_ = false;
					if (sv2PendingResult_ != null)
					{
						PCOCodeScannerResult result = sv2PendingResult_;
						sv2PendingResult_ = null;
						MEKLog.i(LOG_TAG, "CallCodeScannerListener: will call OnPCOCodeScannerFinished on context: " + context.getClass().getName() + ", for code: " + (result.getCode() != null ? result.getCode().getCode() : null));
						listener.OnPCOCodeScannerFinished(context, result);
					}
				}
				else
				{
					if (IntentManager.USE_INTENT_MANAGER)
					{
						if (IntentManager.needListenerForCode())
						{
							// Marked as delivered before the call so the repost check below does
							// not deliver it again; the code itself stays in codeResult_ until the
							// app calls consumePendingCode.
							IntentManager.codeResult_.listenerCalled_ = true;
							PCOCode code = IntentManager.codeResult_.code_;
							if (code != null)
							{
								MEKLog.i(LOG_TAG, "CallCodeScannerListener: will call OnPCOCodeDetected on context: " + context.getClass().getName() + ", for code: " + code.getCode());
								// option 3: activate the code in background
								if (code.hasOption(3))
								{
									// For such codes the listener is not called;
									// PCOCodeScanner.activatePendingCode takes the code instead.
									MEKLog.i(LOG_TAG, "Activate code in background: " + code.getCode());
									PCOCodeScanner.activatePendingCode();
								}
								else
								{
									MEKLog.i(LOG_TAG, "CallCodeScannerListener: will call OnPCOCodeDetected on context: " + context.getClass().getName() + ", for code: " + code.getCode());
									listener.OnPCOCodeDetected(context, code);
								}
							}
						}
						else if (IntentManager.needListenerForUrl())
						{
							IntentManager.urlResult_.listenerCalled_ = true;
							PCOLink link = IntentManager.urlResult_.link_;
							if (link != null)
							{
								// The link is consumed, and its redeem event tracked, before the
								// listener is called, unlike codes, which the app consumes itself.
								IntentManager.consumePendingLink();
								MEKLog.i(LOG_TAG, "CallCodeScannerListener: will call OnPCOLinkDetected on context: " + context.getClass().getName() + ", for link: " + link.getContent());
								listener.OnPCOLinkDetected(context, link);
							}								
						}
					}
					else if (sv2WaitCallListenerForCode_)
					{
						// In the sv2 path the code is read but not cleared; consumePendingCode
						// clears it.
						sv2WaitCallListenerForCode_ = false;
						PCOCode code = getPendingCode();
						if (code != null)
						{
							MEKLog.i(LOG_TAG, "CallCodeScannerListener: will call OnPCOCodeDetected on context: " + context.getClass().getName() + ", for code: " + code.getCode());
							listener.OnPCOCodeDetected(context, code);
						}
					}
				}

				// Repost while work remains, e.g. a code that arrived while a scanner result was
				// being delivered gets its own run next.
				if (needCallCodeScannerListener())
					postCallCodeScannerListener(context);
			}
		});
	}	
	
	/**
	 * Allows one scanner at a time: returns true and sets the counter to 1 only when it is 0 or
	 * below. Trace: increase gives true (1), increase again gives false (1), decrease gives 0,
	 * increase gives true.
	 */
	public static boolean increaseScannerCounter()
	{
		if (sv2ScannerCounter_ <= 0)
		{
			sv2ScannerCounter_ = 1;
			return true;
		}
		return false;
	}
	
	public static void decreaseScannerCounter()
	{
		// Not bounded, so extra decreases take the counter below zero; increaseScannerCounter
		// treats any value at or below zero as free.
		sv2ScannerCounter_--;
	}	

	public static Activity getTopActivity(boolean includeFinishing)
	{
		// Returns the most recently resumed tracked activity, skipping finishing ones unless
		// includeFinishing is true.
		return instance_.activityManager_.getTopActivity(includeFinishing);
	}
	
	public static boolean triggerActivityOnResume()
	{
		// Gives up when nothing is tracked or when the topmost tracked activity is finishing,
		// since the two lookups then return different activities.
		Activity topActivity = getTopActivity(false);
		if (topActivity == null || getTopActivity(true) != topActivity)
			return false;
		
		// starting an invisible activity makes the top activity go through onResume again
		topActivity.startActivity(new Intent(topActivity, NoDisplayActivity.class));
		return true;
	}
	
	public static Context getTopContextForIntent()
	{
		// Prefers a non-finishing tracked activity so an intent can start without a new task;
		// falls back to the Application context.
		Activity activity = instance_.activityManager_.getTopActivity(false);
		return activity != null ? activity : application_;
	}
	
	/**
	 * Wraps one detected code with its activation status. Status moves to 1 on creation, 2 while
	 * waiting for an activate callback, 3 after onActivateCodeStart, 4 once the ACTIVATE_CORE task
	 * starts and 5 when its result is stored; CodeManager only advances a wrapper that is still
	 * its currentCode_.
	 */
	private static class CodeWrapper implements PcoTask.Callback
	{
		private static final int STATUS_INITIALIZED = 1;
		private static final int STATUS_WAITACTIVATEREADY = 2;
		private static final int STATUS_WAITACTIVATESTART = 3;
		private static final int STATUS_ACTIVATING = 4;
		private static final int STATUS_ACTIVATRESULTREADY = 5;

		private SeltavexCode code_;
		private int status_;
		/**
		 * Set from the activation result in codeActivated; until then it keeps 0 and is passed to
		 * callbacks as is.
		 */
		private int codeError_ = 0;

		private CodeWrapper(SeltavexCode code)
		{
			code_ = code;
			status_ = STATUS_INITIALIZED;
		}

		private static CodeWrapper parseIntent(Intent intent)
		{
			try
			{
				if (SeltavexSdk.instance_.nfcManager_.isIntentUsed(intent, true))
					;
				else
				{	
					SeltavexCode code = SeltavexCode.parseNfcIntent(intent);
					if (code != null)
						return new CodeWrapper(code);

					code = SeltavexCode.parseDeepLinkIntent(intent);
					if (code != null)
						return new CodeWrapper(code);
				}
			}
			catch (Exception e)
			{
				MEKLog.e(LOG_TAG, "parseNfcIntent error", e);
			}

			return null;
		}

		private static CodeWrapper parseNfcIntent(Intent intent)
		{
			try
			{
				if (SeltavexSdk.instance_.nfcManager_.isIntentUsed(intent, true))
					;
				else
				{	
					SeltavexCode code = SeltavexCode.parseNfcIntent(intent);
					if (code != null)
						return new CodeWrapper(code);
				}
			}
			catch (Exception e)
			{
				MEKLog.e(LOG_TAG, "parseNfcIntent error", e);
			}

			return null;
		}		
		
		/**
		 * Parser exceptions are logged and give null, which verifyCodeWrapper treats like any
		 * unparsable code.
		 */
		private static CodeWrapper parseQRScanner(CodeScannerActivity codeScanner)
		{
			try
			{
				SeltavexCode code = SeltavexCode.parseQRCodeScanner(codeScanner);
				if (code != null)
					return new CodeWrapper(code);
			}
			catch (Exception e)
			{
				MEKLog.e(LOG_TAG, "parseQRScanner error", e);
			}

			return null;
		}

		private boolean equalsCode(CodeWrapper codeWrapper)
		{
			return codeWrapper != null && code_.equalsCode(codeWrapper.code_);
		}
		
		private void startActivating()
		{
			// Status changes to ACTIVATING before the task starts so that codeActivated accepts
			// its result. Each known source sends the content code plus its source name, NFC also
			// the tag id; any other source leaves the bundle empty.
			status_ = STATUS_ACTIVATING;
			Bundle taskParam = new Bundle();		
			// code sources: 1 NFC, 2 QR code, 3 direct
			if (code_.getSource() == SeltavexCode.SOURCE_NFC)
			{
				taskParam.putString(PcoTaskParam.SELTAVEX_CODE, code_.getContentCode());
				taskParam.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_NFC);
				taskParam.putString(PcoTaskParam.SELTAVEX_CODE_NFCTAGID, code_.getNfcTagId());
			}
			else if (code_.getSource() == SeltavexCode.SOURCE_QRCODE)
			{
				taskParam.putString(PcoTaskParam.SELTAVEX_CODE, code_.getContentCode());
				taskParam.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_QRCODE);
			}
			else if (code_.getSource() == SeltavexCode.SOURCE_DIRECT)
			{
				taskParam.putString(PcoTaskParam.SELTAVEX_CODE, code_.getContentCode());
				taskParam.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_DIRECT);
			}
					
			// This wrapper is the callback, so the result comes back to onPcoTaskFinished below
			// and then to CodeManager.codeActivated.
			PcoTaskFactory.exectueTask("ACTIVATE_CORE", taskParam, this);		
		}

		@Override
		public final void onPcoTaskFinished(PcoTaskResult result)
		{
			// Only ACTIVATE_CORE results are handled; codeActivated drops a result whose wrapper
			// is no longer current or no longer activating, e.g. after clear or after a newer code
			// replaced it.
			PcoTaskName.TaskId taskId = PcoTaskName.getTaskId(result.getTask().getTaskName());			
			switch (taskId)
			{
			case ACTIVATE_CORE:
				SeltavexSdk.instance_.codeManager_.codeActivated(this, result);
				break;
			default:
				break;
			}			
		}
	}

	/**
	 * A compiled regex on full activity class names plus the NFC rule it selects; the source
	 * string is kept alongside.
	 */
	private static class NFCForegroundRule
	{
		private String patternString;
		private Pattern pattern;
		private int rule;

		private NFCForegroundRule()
		{
		}

		/**
		 * Returns null for a null pattern or one that fails to compile, as the
		 * PatternSyntaxException is caught; addNFCForegroundRule then reports false.
		 */
		private static NFCForegroundRule create(String fullClassNamePattern, int rule)
		{
			try
			{
				if (fullClassNamePattern == null)
					return null;
			
				Pattern pattern = Pattern.compile(fullClassNamePattern);
				if (pattern == null)
					return null;
	
				NFCForegroundRule frule = new NFCForegroundRule();
				frule.pattern = pattern;
				frule.patternString = fullClassNamePattern;
				frule.rule = rule;
				return frule;
			}
			catch (Exception e)
			{
			}
			
			return null;
		}

		private boolean matches(String text)
		{
			// matches() needs the whole name to match: com\.app\..* matches "com.app.Main", but
			// the pattern Main alone does not match "com.app.Main".
			if (pattern != null && text != null)
				return pattern.matcher(text).matches();

			return false;
		}
	}

	/**
	 * Applies the NFC rules per activity: ActivityManager enables foreground dispatch on each
	 * resume and disables it on each pause, and the dispatch sends NDEF tags for the filter below
	 * to IntentHandlerActivity, marked with the source extra.
	 */
	private class NfcManager
	{
		private static final String INTENT_EXTRA_KEY_SOURCE = "io.seltavex.android.sdk.SeltavexNfc.INTENT_EXTRA_KEY_SOURCE";
		private static final String INTENT_EXTRA_VALUE_FOREGROUNDDISPATCH = "io.seltavex.android.sdk.SeltavexNfc.INTENT_EXTRA_VALUE_FOREGROUNDDISPATCH";
		private static final String INTENT_EXTRA_KEY_USED = "io.seltavex.android.sdk.SeltavexNfc.INTENT_EXTRA_KEY_USED";

		private int DEFAULT_NFCFOREGROUND_RULE = NFCFOREGROUND_RULE_DETECTANDVERIFY;

		private IntentFilter[] intentFilters_;

		/**
		 * Keyed by the pattern string, so adding the same pattern replaces its rule.
		 * ConcurrentHashMap iteration order is unspecified, so when several patterns match one
		 * class, which rule applies is not set by the order they were added.
		 */
		private ConcurrentHashMap<String, NFCForegroundRule> nfcForegroundRules_
		= new ConcurrentHashMap<String, NFCForegroundRule>();

		private NfcManager()
		{
		}

		private boolean isNfcAvailable(Context context)
		{
			boolean ret = false;
			try
			{
				NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
				if (adapter != null)
					ret = true;
			}
			catch (Exception e)
			{

			}
			
			return ret;
		}

		private boolean isNfcEnabled(Context context)
		{
			boolean result = false;
			try
			{
				NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
				if (adapter != null && adapter.isEnabled())
					result = true;
			}
			catch (Exception e)
			{

			}
			
			return result;
		}		

		private boolean enableForegroundDispatch(Activity activity)
		{
			try
			{
				NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
				// Skipped when there is no adapter, NFC is off or the activity's rule is DISABLED;
				// returns true only when dispatch was requested.
				if (adapter == null || (!adapter.isEnabled()) || getNFCForegroundRuleForActivity(activity) == NFCFOREGROUND_RULE_DISABLED)
					return false;
	
				PendingIntent pendingIntent = getForegroundPendingIntent(activity);
				IntentFilter[] filters = getForegroundIntentFilters();
				adapter.enableForegroundDispatch(activity, pendingIntent, filters, null);
				return true;
			}
			catch (Exception e)
			{
				MEKLog.e(LOG_TAG, "enableForegroundDispatch error", e);
			}
			
			return false;
		}

		private void disableForegroundDispatch(Activity activity)
		{
			try
			{
				NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
				if (adapter != null)
				{
					adapter.disableForegroundDispatch(activity);
				}
			}
			catch (Exception e)
			{
				MEKLog.e(LOG_TAG, "disableForegroundDispatch error", e);
			}
		}

		private boolean addNFCForegroundRule(String fullClassNamePattern, int rule)
		{
			if (fullClassNamePattern == null)
			{
				MEKLog.e(LOG_TAG, "addNFCForegroundRule: fullClassNamePatten is null");
				return false;
			}

			NFCForegroundRule foregroundRule = NFCForegroundRule.create(fullClassNamePattern, rule);
			if (foregroundRule == null)
				return false;

			nfcForegroundRules_.put(fullClassNamePattern, foregroundRule);
			MEKLog.i(LOG_TAG, "addNFCForegroundRule added: " + fullClassNamePattern + "," + rule);
			return true;
		}

		private boolean removeNFCForegroundRule(String fullClassNamePattern)
		{
			if (fullClassNamePattern == null)
			{
				MEKLog.e(LOG_TAG, "removeNFCForegroundRule: fullClassNamePatten is null");
				return false;
			}

			if (!nfcForegroundRules_.containsKey(fullClassNamePattern))
				return false;

			nfcForegroundRules_.remove(fullClassNamePattern);
			MEKLog.i(LOG_TAG, "removeNFCForegroundRule removed: " + fullClassNamePattern);
			return true;
		}

		/**
		 * The first matching rule in map iteration order wins; a null activity gets the default.
		 */
		private int getNFCForegroundRuleForActivity(Activity activity)
		{
			if (activity != null)
			{
				String name = activity.getClass().getName();
				if (name != null)
				{				
					Iterator<Map.Entry<String, NFCForegroundRule>> it = nfcForegroundRules_.entrySet().iterator();
					while (it.hasNext())
					{
						Map.Entry<String, NFCForegroundRule> entry = it.next();
						NFCForegroundRule rule = entry.getValue();
						if (rule.matches(name))
							return rule.rule;
					}
				}
			}

			return DEFAULT_NFCFOREGROUND_RULE;
		}		

		private boolean isForegroundDispatchIntent(Intent intent)
		{
			if (intent != null && INTENT_EXTRA_VALUE_FOREGROUNDDISPATCH.equals(intent.getStringExtra(INTENT_EXTRA_KEY_SOURCE)))
				return true;

			return false;
		}

		/**
		 * Each activity gets an intent to IntentHandlerActivity with the same extra and request
		 * code 0, so they all share one PendingIntent; the system or
		 * handleForegroundIntentManually fills in the tag data.
		 */
		private PendingIntent getForegroundPendingIntent(Activity activity)
		{
			Intent intent = new Intent(activity, IntentHandlerActivity.class);
			intent.putExtra(INTENT_EXTRA_KEY_SOURCE, INTENT_EXTRA_VALUE_FOREGROUNDDISPATCH);
			// Mutable, as the system adds the tag to it (a flag required from Android 12).
			return PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
		}

		private IntentFilter[] getForegroundIntentFilters()
		{
			// Built once and cached: an NDEF_DISCOVERED filter for http and https URIs on one
			// fixed authority, with any path starting with "/".
			if (intentFilters_ == null)
			{
				IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
				try
				{
					intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
					intentFilter.addDataScheme("http");
					intentFilter.addDataScheme("https");
					intentFilter.addDataAuthority("pco.io", null);
					intentFilter.addDataPath("/", PatternMatcher.PATTERN_PREFIX);
				}
				catch (Exception e)
				{
					MEKLog.e(LOG_TAG, "getForegroundIntentFilters error", e);
				}

				intentFilters_ = new IntentFilter[] { intentFilter };
			}

			return intentFilters_;
		}

		/**
		 * Check-and-mark on the Intent object itself: the first call with setUsed returns false
		 * and sets the extra, later calls on the same object return true. As an activity's
		 * getIntent returns the same object on each resume unless replaced, an intent is parsed
		 * only once.
		 */
		private boolean isIntentUsed(Intent intent, boolean setUsed)
		{
			if (intent != null)
			{
				boolean used = intent.getBooleanExtra(INTENT_EXTRA_KEY_USED, false);
				if (used)
					return true;

				if (setUsed)
					intent.putExtra(INTENT_EXTRA_KEY_USED, true);
			}

			return false;
		}
		
		private boolean handleForegroundIntentManually(Intent intent, Activity activity)
		{
			try
			{
				// The incoming intent is marked as used even when it does not match, so parsing it
				// again elsewhere is skipped.
				if (isIntentUsed(intent, true))
					return false;
				
				IntentFilter[] filters = getForegroundIntentFilters();
				for (IntentFilter filter : filters)
				{
					// IntentFilter.match returns a negative code on mismatch; with a null resolver
					// the data type is not resolved.
					boolean validIntent = filter.match(null, intent, false, LOG_TAG) >= 0;
					if (validIntent)
					{
						Intent newIntent = new Intent(intent);
						newIntent.removeExtra(INTENT_EXTRA_KEY_USED); // would be recognized as used and let it unused.
						PendingIntent pendingIntent = getForegroundPendingIntent(activity);
						// The copy is a fill-in intent: its action and data become part of what
						// the foreground PendingIntent delivers to IntentHandlerActivity.
						pendingIntent.send(activity, 0, newIntent);
						return true;
					}
				}				
			}
			catch (Exception e)
			{
				MEKLog.e(LOG_TAG, "handleIntentManually", e);
			}
			
			return false;
		}
	}

	/**
	 * Runs the detect-and-activate flow for one current code at a time, guarded by
	 * synchronized(this) in its entry points. It holds the activate callback only weakly, so the
	 * caller must keep its own reference, and stores activation results in a concurrent map until
	 * getPendingResult removes them.
	 */
	private class CodeManager implements PcoTask.Callback
	{
		private static final int MESSAGE_TYPE_SHORTTOAST = 0;
		private CodeActivationActivity activityToFinishAfterSendCode_;
		private WeakReference<ActivateCallback> activateCallbackRef_;
		private ActivateCallbackAdapter codeAdapter_;
		private CodeWrapper currentCode_;
		private long startMainTaskTime = 0;
		private long startActivityTime = 0;
		/**
		 * A code waiting to be delivered to an app activity; set before sendCodeIntent, cleared
		 * when sent, and otherwise picked up by getVerifiedSeltavexCodeImpl.
		 */
		private SeltavexCode pendingSendCode_;
		private int codeIntentFlags_;
		private String pendingMessage;
		private int pendingMessageType;
		/**
		 * Counts kept in memory only, so they restart at zero with each process; succeededTimes
		 * drives shouldPromptLogin.
		 */
		private int succeededTimes = 0;
		private int failedTimes = 0;
		private Hashtable<String, CodeWrapper> activatingCodes_
		= new Hashtable<String, CodeWrapper>();
		private ConcurrentHashMap<String, SeltavexCode.ActivationResult> activationResults_
		= new ConcurrentHashMap<String, SeltavexCode.ActivationResult>();

		private CodeManager()
		{
		}

		private boolean codeDetected(CodeWrapper codeWrapper, boolean filterDuplicated, boolean concurrent, final int nfcForegroundRule)
		{
			try
			{
				synchronized (this)
				{
					// Only the code in progress is compared; once clear has run, the same code is
					// accepted again. A duplicate shows a short toast and returns false.
					if (filterDuplicated && currentCode_ != null && currentCode_.equalsCode(codeWrapper))
					{
						Toast.makeText(application_, MEKActivityHelper.getResourceString(application_, "pco_t_note_duplicate_code"), Toast.LENGTH_SHORT).show();
						return false;
					}
	
					// A new code replaces the current one even mid-activation; the old wrapper's
					// late task result is then dropped by codeActivated.
					currentCode_ = codeWrapper;
					// In adapter mode the update is always posted to the main looper; otherwise
					// concurrent callers run it on their own thread.
					if (codeAdapterMode_ ? false : concurrent)
						notifyCodeUpdate(nfcForegroundRule);
					else
						notifyCodeUpdateOnMain(nfcForegroundRule);
					return true;
				}
			}
			catch (Exception e)
			{
				MEKLog.e(LOG_TAG, "codeDetected error", e);
				return false;
			}
		}
		
		private void notifyCodeUpdateOnMain(final int nfcForegroundRule)
		{
			MEKHandlerHelper.postOnMainLooper(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (this)
					{
						notifyCodeUpdate(nfcForegroundRule);
					}
				}
			});
		}		

		private void notifyCodeUpdate(int nfcForegroundRule)
		{
			// DISABLED drops the code but leaves currentCode_ set, so the same code detected again
			// counts as a duplicate until something clears it.
			if (nfcForegroundRule == NFCFOREGROUND_RULE_DISABLED)
				return;
			
			try
			{
				// Detect-only: the code is marked with the detect result action, the flow is
				// cleared and the code is sent to the app at once with no activation.
				if (nfcForegroundRule == NFCFOREGROUND_RULE_DETECTONLY)
				{
					SeltavexCode code = currentCode_.code_;
					code.resultAction = SeltavexResult.RESULT_ACTION_DETECTCODE;
					clear();
					notifyCodeDetectFinished(code);
					return;
				}
				
				// With an adapter registered the adapter decides whether to activate; without one
				// the code is sent straight to the app without starting an activity and is not
				// kept pending.
				if (codeAdapterMode_)
				{
					ActivateCallbackAdapter callbackAdapter = getCallbackAdapter();
					if (callbackAdapter != null)
						notifyCodeUpdateForAdapter();
					else
						notifyCodeDetectForAdapter(currentCode_.code_);
					return;
				}				

				// Only a fresh code starts the flow. The activation activity is shown and, if
				// started, the time is stamped and an immediate attempt is made; if no callback is
				// registered yet, setActivateCallback posts the attempt again later.
				if (currentCode_.status_ == CodeWrapper.STATUS_INITIALIZED)
				{
					currentCode_.status_ = CodeWrapper.STATUS_WAITACTIVATEREADY;
					if (activityManager_.showActivityClass(null, CodeActivateClass, null, true))
					{
						startActivityTime = MEKTime.systemMilliSeconds();
						notifyCodeReadyToActivate();
					}
				}
			}
			catch (Exception e)
			{
				MEKLog.wtf(LOG_TAG, "notifyCodePreActivate error", e);
				clear();
			}
		}
		
		private void notifyCodeUpdateForAdapterOnMain()
		{
			MEKHandlerHelper.postOnMainLooper(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (this)
					{
						notifyCodeUpdateForAdapter();
					}
				}
			});
		}		

		private void notifyCodeUpdateForAdapter()
		{
			ActivateCallbackAdapter callbackAdapter = codeManager_.getCallbackAdapter();
			if (callbackAdapter != null && currentCode_ != null)
			{
				boolean succeeded = false;
				try
				{
					// Activation goes ahead only when the adapter returns true and the wrapper
					// carries CODEERROR_NOERROR; an exception from the adapter counts as false.
					succeeded = callbackAdapter.onCodeDetected(currentCode_.code_, currentCode_.codeError_);
					if (succeeded && currentCode_.codeError_ == SeltavexCode.CODEERROR_NOERROR)
						succeeded = true;
					else
						succeeded = false;
				}
				catch (Exception e)
				{
					MEKLog.e(LOG_TAG, "adapter.onCodeDetected error", e);
				}

				if (succeeded)
				{
					// Any status other than INITIALIZED is logged and the code cleared rather than
					// started again.
					if (currentCode_.status_ == CodeWrapper.STATUS_INITIALIZED)
					{
						currentCode_.status_ = CodeWrapper.STATUS_WAITACTIVATEREADY;
						notifyCodeReadyToActivate();
					}
					else
					{
						MEKLog.e(LOG_TAG, "code status error before activate: " + currentCode_.status_);
						clear();
					}
				}
				else
				{
					MEKLog.i(LOG_TAG, "code won't be activated because of adapter or error: " + currentCode_.code_.getContent() + ", errorCode: " + currentCode_.codeError_);
					clear();
				}				
			}			
		}
		
		private void setActivateCallback(ActivateCallback callback)
		{
			// A null callback only clears the reference and posts nothing.
			if (callback == null)
				activateCallbackRef_ = null;
			else
			{
				// Registering posts a catch-up call on the main looper, so a code that was waiting
				// for a callback continues: the adapter path re-runs the adapter check, the normal
				// path notifyCodeReadyToActivate.
				activateCallbackRef_ = new WeakReference<ActivateCallback>(callback);
				if (codeAdapterMode_)
					notifyCodeUpdateForAdapterOnMain();
				else
					notifyCodeReadyToActivateOnMain();
			}
		}
		
		private ActivateCallback getActivateCallback()
		{
			WeakReference<ActivateCallback> ref = activateCallbackRef_;
			return ref != null ? ref.get() : null;
		}
		
		private void setCodeListener(PCOCodeListener listener)
		{
			if (!codeAdapterMode_)
				return;
			
			if (listener == null)
				codeAdapter_ = null;
			else
			{
				// One adapter is reused and only its listener swapped; the strong codeAdapter_
				// field keeps it reachable while the callback reference to it is weak. A null
				// listener drops both the adapter and the callback.
				if (codeAdapter_ == null)
					codeAdapter_ = new ActivateCallbackAdapter();
				codeAdapter_.setCodeListener(listener);
			}
			
			setActivateCallback(codeAdapter_);
		}
		
		private ActivateCallbackAdapter getCallbackAdapter()
		{
			WeakReference<ActivateCallback> ref = activateCallbackRef_;
			return ref != null ? (ActivateCallbackAdapter) ref.get() : null;
		}
		
		private void notifyCodeReadyToActivateOnMain()
		{
			MEKHandlerHelper.postOnMainLooper(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (this)
					{
						notifyCodeReadyToActivate();
					}
				}
			});
		}		

		private void notifyCodeReadyToActivate()
		{
			if (currentCode_ == null)
				return;

			try
			{
				final ActivateCallback activateCallback = getActivateCallback();
				if (activateCallback == null)
				{
					// Without a callback the call just returns and waits for setActivateCallback
					// to call again, unless more than 100 * 1000 ms have passed since
					// startActivityTime, in which case the code is dropped.
					if (MEKTime.systemMilliSeconds() - startActivityTime > 100 * 1000)
					{
						MEKLog.wtf(LOG_TAG, "notifyCodeReadyToActivate: no activate callback after 10 seconds!");
						clear();
					}
					
					return;
				}

				// Only a wrapper at WAITACTIVATEREADY moves on, so the repeated posts from
				// setActivateCallback cannot start one code twice. The callback hears of the start
				// before the status changes to 3.
				if (currentCode_.status_ == CodeWrapper.STATUS_WAITACTIVATEREADY)
				{					
					try
					{
						activateCallback.onActivateCodeStart(currentCode_.code_, currentCode_.codeError_);
						currentCode_.status_ = CodeWrapper.STATUS_WAITACTIVATESTART;
						
						// When a user update task starts, activation waits for its result in
						// onPcoTaskFinished, which resumes wrappers still at status 3; otherwise
						// activation starts here.
						if (startUpdateUserFromProvider())
							;
						else
							currentCode_.startActivating();
					}
					catch (Exception e)
					{
						MEKLog.wtf(LOG_TAG, "callback onActivateCodeStart error", e);
						clear();
					}
				}
			}
			catch (Exception e)
			{
				MEKLog.wtf(LOG_TAG, "notifyCodeReadyToActivate error", e);
				clear();
			}
		}
		
		private void codeActivated(CodeWrapper codeWrapper, PcoTaskResult result)
		{
			synchronized (this)
			{
				// Identity check against currentCode_: results for a replaced or cleared wrapper,
				// or for one not in ACTIVATING, are ignored.
				if (currentCode_ == codeWrapper
						&& currentCode_.status_ == CodeWrapper.STATUS_ACTIVATING)
				{
					// The raw server response is stored under a fresh random id, and the id
					// travels with the code so getActivationResultById can find it later.
					String resultId = codeManager_.addActivationResult(false, result.getRawString());
					currentCode_.code_.setActivationResultId(resultId);
					currentCode_.status_ = CodeWrapper.STATUS_ACTIVATRESULTREADY;
					currentCode_.codeError_ = SeltavexCode.getCodeErrorFromCode(application_, currentCode_.code_);
					// Both counts are per process; only the success count feeds shouldPromptLogin.
					if (currentCode_.code_.isVerificationSucceeded())
						succeededTimes++;
					else
						failedTimes++;
	
					ActivateCallback activateCallback = getActivateCallback();
					if (activateCallback != null)
					{
						activateCallback.onActivateCodeDone(currentCode_.code_, currentCode_.codeError_);
						// In adapter mode the flow ends with the done callback; otherwise the code
						// stays current until finishActivateCode.
						if (codeAdapterMode_)
							clear();
					}
					else
					{
						MEKLog.e(LOG_TAG, "codeActivated error: no callback!");
						// Without a callback nothing else would end the flow, so it is finished
						// here as cancelled, recording a cancelled result on the code.
						finishActivateCode(true);
					}
				}
			}
		}

		private String addActivationResult(boolean cancelled, String resultSource)
		{
			// Ids are String.valueOf(Math.random()), a decimal such as "0.42..."; putIfAbsent only
			// inserts a new id, and the loop draws another on a collision, so ids stay unique
			// within the map.
			SeltavexCode.ActivationResult result = new SeltavexCode.ActivationResult(String.valueOf(Math.random()), cancelled, resultSource);
			while (activationResults_.putIfAbsent(result.getId(), result) != null)
			{
				result = new SeltavexCode.ActivationResult(String.valueOf(Math.random()), cancelled, resultSource);
			}
			return result.getId();
		}

		private SeltavexCode.ActivationResult getActivationResultById(String activationResultId)
		{
			return activationResultId != null ? activationResults_.get(activationResultId) : null;
		}

		private void removeActivationResultById(String activationResultId)
		{
			if (activationResultId != null)
				activationResults_.remove(activationResultId);
		}

		private boolean retryActivateCode()
		{
			final Activity activity = (Activity) getActivateCallback();
			if (activity == null)
				return false;
			
			clear();
			setActivateCallback(null);
			SeltavexSdk.startCodeScanner(activity);
			activity.finish();
			return true;
		}

		private void finishActivateCode(boolean cancelled)
		{
			synchronized (this)
			{
				// With cancelled true and a current code, a cancelled result replaces the code's
				// earlier result id. The flow is cleared before notifying, so a new code can start
				// while the result is delivered.
				SeltavexCode code = null;
				if (currentCode_ != null)
					code = currentCode_.code_;
				if (cancelled && code != null)
				{
					String resultId = codeManager_.addActivationResult(true, null);
					code.setActivationResultId(resultId);
				}
	
				clear();
				notifyCodeActivateFinished(code);
			}
		}

		private void clear()
		{
			currentCode_ = null;
			startMainTaskTime = 0;
			startActivityTime = 0;
		}

		private void notifyCodeDetectFinished(SeltavexCode code)
		{
			// Kept pending if sendCodeIntent returns false, so the app can still read it through
			// getPendingResult.
			pendingSendCode_ = code;
			sendPendingCodeIntent(true);
		}
		
		private void notifyCodeDetectForAdapter(SeltavexCode code)
		{
			// Sent without the start-activity check and then dropped whether sent or not, so
			// getPendingResult does not see it later.
			pendingSendCode_ = code;
			sendPendingCodeIntent(false);
			pendingSendCode_ = null;
		}		

		private void notifyCodeActivateFinished(SeltavexCode code)
		{
			// Only a code that reports verification succeeded and not cancelled is sent; other
			// codes end the flow without a result intent.
			if (code == null || code.isVerificationCancelled()
					|| (!code.isVerificationSucceeded()))
				return;

			pendingSendCode_ = code;
			sendPendingCodeIntent(true);
		}

		private void sendPendingCodeIntent(boolean startActivityFromIntent)
		{
			if (pendingSendCode_ != null)
			{
				// pendingSendCode_ is cleared only when sendCodeIntent returns true. Otherwise it
				// is picked up later by getVerifiedSeltavexCodeImpl.
				if (sendCodeIntent(pendingSendCode_, SeltavexResult.RESULT_INTENT_PREFIX + appPackageName_, startActivityFromIntent))
					pendingSendCode_ = null;
			}			
		}

		private void setCodeIntentFlags(int flags)
		{
			codeIntentFlags_ = flags;
		}
		
		/**
		 * Limits the match to activities of this package; the first one in PackageManager's order
		 * is used.
		 */
		private ResolveInfo getActivityInfoForIntent(Intent intent, int flags)
		{
			List<ResolveInfo> resolveInfos = application_.getPackageManager().queryIntentActivities(intent, flags);
			for (ResolveInfo resolveInfo : resolveInfos)
			{
				if (resolveInfo.activityInfo != null && appPackageName_.equals(resolveInfo.activityInfo.packageName))
					return resolveInfo;
			}
			
			return null;
		}

		private boolean sendCodeIntent(SeltavexCode code, String action, boolean startActivity)
		{
			// Starting an implicit intent that nothing handles throws ActivityNotFoundException,
			// which the catch turns into false.
			boolean sent = true;
			try
			{
				Intent intent = new Intent();
				// Flags from addResultIntentFlags go on every result intent.
				intent.addFlags(codeIntentFlags_);
				intent.setAction(action);
				code.putCodeToIntent(intent);
				boolean useImplicitIntent = true;
				// The action is RESULT_INTENT_PREFIX plus the package name; a matching activity of
				// this app makes the intent explicit.
				ResolveInfo resolveInfo = getActivityInfoForIntent(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (resolveInfo != null)
				{
					intent.setClassName(application_, resolveInfo.activityInfo.name);
					useImplicitIntent = false;
				}
	
				// With no matching activity the intent stays implicit and is still started below.
				if (useImplicitIntent)
				{
					MEKLog.e(LOG_TAG, "sendCodeIntent: no matched activity found within package!");
				}
				else if (startActivity)
				{
					// When the top non-finishing activity, apart from the one to finish, is the
					// target class but not the resumed one, the intent is held back: the activity
					// to finish is closed, false is returned and the code stays pending for
					// getVerifiedSeltavexCodeImpl.
					Activity taskAct = activityManager_.getTopActivity(false, activityToFinishAfterSendCode_);
					if (taskAct != null && taskAct != activityManager_.currentResumeActivity_ &&
							taskAct.getClass().getName().equalsIgnoreCase(intent.getComponent().getClassName()))
					{
						if (activityToFinishAfterSendCode_ != null)
						{
							activityToFinishAfterSendCode_.finish();
							activityToFinishAfterSendCode_ = null;
						}
	
						MEKLog.d(LOG_TAG, "Activity list when wait target activity to resume: \n" + activityManager_.describeActiviteList());
						return false;
					}
				}
	
				// Started from the top activity, even a finishing one, so it joins that task; with
				// no tracked activity, from the Application in a new task.
				Activity activity = activityManager_.getTopActivity(true);
				if (activity != null)
				{
					if (activity.isFinishing())
					{
						MEKLog.e(LOG_TAG, "sendCodeIntent from finishing activity may cause problem: " + activityManager_.describeActiviteList());
					}
					
					activity.startActivity(intent);
				}
				else
				{
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					application_.startActivity(intent);
				}
				
			}
			catch (Exception e)
			{
				// Not sent: the code stays pending.
				MEKLog.e(LOG_TAG, "sendCodeIntent: ", e);
				sent = false;
			}
			
			// Reached after a send or a failure, but not after the early return above, which did
			// the same finishing itself.
			if (activityToFinishAfterSendCode_ != null)
			{
				activityToFinishAfterSendCode_.finish();
				activityToFinishAfterSendCode_ = null;
			}
			return sent;
		}

		private boolean startUpdateUserFromProvider()
		{
			// true tells notifyCodeReadyToActivate that activation waits for this task's result.
			if (isCentralProviderAvailable())
			{
				PcoTaskFactory.exectueTask("CENTRAL_PROVIDER", "", this);
				return true;
			}

			return false;
		}		

		@Override
		public final void onPcoTaskFinished(PcoTaskResult result)
		{
			PcoTaskName.TaskId taskId = PcoTaskName.getTaskId(result.getTask().getTaskName());
			switch (taskId)
			{
			case CENTRAL_PROVIDER:
				try
				{
					// A successful task replaces the user with the parsed JSON, or clears it when
					// the body or the parsed user is null; a failed task leaves the user
					// unchanged, and parse errors are ignored.
					if (result.isSucceeded())
					{
						if (result.getRawString() != null)
						{
							SeltavexUser user = SeltavexUser.fromJSONString(result.getRawString());
							if (user != null)
								setCurrentUser(user);
							else
								setCurrentUser(null);
						}
						else
							setCurrentUser(null);
					}
				}
				catch (Exception e)
				{
				}
				
				// Activation resumes after the user update whether it succeeded or not, but only
				// for a wrapper still at WAITACTIVATESTART.
				if (currentCode_ != null)
				{
					if (currentCode_.status_ == CodeWrapper.STATUS_WAITACTIVATESTART)
						currentCode_.startActivating();
				}
				break;
			default:
				break;
			}			
		}		
	}

	/**
	 * One parsed incoming intent, either a code or a link. listenerCalled_ records delivery to the
	 * listener; the result stays pending until the app or the listener call consumes it.
	 */
	private static class IntentResult
	{
		private PCOCode code_;
		private PCOLink link_;
		private boolean listenerCalled_;

		private IntentResult(PCOCode code)
		{
			code_ = code;
		}

		private IntentResult(Uri uri)
		{
			link_ = new PCOLink(PCOLink.SOURCE_WEBLINK, uri != null ? uri.toString() : null);
		}
	}

	/**
	 * Static slots for the latest incoming code and link; a newer intent replaces the pending one
	 * of the same kind, delivered or not.
	 */
	private static class IntentManager
	{
		private static boolean USE_INTENT_MANAGER = true;
		private static ArrayList<IntentResult> results_ = new ArrayList<IntentResult>();
		private static IntentResult codeResult_;
		private static IntentResult urlResult_;

		private static IntentResult parseIntent(Intent intent)
		{
			try
			{
				// Marks the intent used first, so a repeated resume of the same handler activity
				// does not parse it again.
				if (SeltavexSdk.instance_.nfcManager_.isIntentUsed(intent, true))
					return null;

				// NFC data is tried before a deep link; the first that yields a code wins and
				// replaces codeResult_.
				SeltavexCode code = SeltavexCode.parseNfcIntent(intent);
				if (code == null)
					code = SeltavexCode.parseDeepLinkIntent(intent);
				
				if (code != null)
				{
					// Converted to the public PCOCode: source, the URI string or content, and the
					// NFC tag id.
					PCOCode pcoCode = new PCOCode(code.getSource(), code.getUriStringOrContent(), code.getNfcTagId());
					codeResult_ = new IntentResult(pcoCode);
					return codeResult_;
				}
			}
			catch (Exception e)
			{
				// A parse exception returns null without trying the link branch below.
				MEKLog.e(LOG_TAG, "parseNfcIntent error", e);
				return null;
			}
			
			try
			{
				Uri uri = intent.getData();
				if (uri != null)
				{
					String scheme = uri.getScheme();
					// Only links whose scheme equals getPcoAppLink, such as "pcoabc" for app id
					// "abc", become link results; other data is ignored and exceptions here are
					// swallowed.
					if (scheme != null && scheme.equals(SeltavexSdk.getPcoAppLink()))
					{
						urlResult_ = new IntentResult(uri);
						return urlResult_;
					}
				}
			}
			catch (Exception e)
			{
			}
			
			return null;
		}
		
		private static IntentResult setPendingCode(PCOCode code)
		{
			// A fresh result, so listenerCalled_ is false and the listener will be called for it.
			codeResult_ = new IntentResult(code);
			return codeResult_;
		}

		private static boolean needListenerForCode()
		{
			return codeResult_ != null && !codeResult_.listenerCalled_;
		}
		
		private static boolean needListenerForUrl()
		{
			return urlResult_ != null && !urlResult_.listenerCalled_;
		}		

		private static PCOCode getPendingCode()
		{
			return codeResult_ != null ? codeResult_.code_ : null;
		}
		
		private static PCOCode consumePendingCode()
		{
			PCOCode code = getPendingCode();
			codeResult_ = null;
			
			// source 5: delivered through an intent from another app
			if (code != null && code.getSource() == PCOCode.SOURCE_WEBLINK)
			{
				try
				{
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("type", "code");
					jsonObject.put("url", code.getContent());
					// putOpt skips null values, so missing sender ids are left out of the event.
					jsonObject.putOpt("sender_app_id", code.getSenderAppId());
					jsonObject.putOpt("sender_campaign_id", code.getSenderAdCampaignId());
					PCOTrackManager.trackEvent(PCOTrackEvent.DEEPLINK_REDEEM, jsonObject);
				}
				catch (Exception e)
				{
				}
			}
			
			return code;
		}
		
		private static PCOLink getPendingLink()
		{
			return urlResult_ != null ? urlResult_.link_ : null;
		}
		
		private static PCOLink consumePendingLink()
		{
			PCOLink link = getPendingLink();
			urlResult_ = null;
			
			if (link != null && link.getSource() == PCOLink.SOURCE_WEBLINK)
			{
				try
				{
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("type", "link");
					jsonObject.put("url", link.getContent());
					jsonObject.putOpt("sender_app_id", link.getSenderAppId());
					jsonObject.putOpt("sender_campaign_id", link.getSenderAdCampaignId());
					PCOTrackManager.trackEvent(PCOTrackEvent.DEEPLINK_REDEEM, jsonObject);
				}
				catch (Exception e)
				{
				}
			}
			
			return link;
		}
	}

	/**
	 * Tracks live activities in two parallel lists, weak references and statuses, which every add
	 * and removal changes together so indexes stay aligned. Order is that of the last resume,
	 * newest last, so the top is found by scanning from the end; intent handler activities are
	 * kept out of the lists.
	 */
	private class ActivityManager implements Application.ActivityLifecycleCallbacks
	{
		/**
		 * Stored per entry; only RESUMED and PAUSED count for isAnyActivityResumedOrPaused.
		 */
		private static final int ACTIVITY_STATUS_RESUMED = 4;
		private static final int ACTIVITY_STATUS_PAUSED = 5;
		private static final int ACTIVITY_STATUS_STOPPED = 6;

		private ArrayList<WeakReference<Activity>> activityList_
		= new ArrayList<WeakReference<Activity>>();
		private ArrayList<Integer> activityStatusList_
		= new ArrayList<Integer>();
		private Application application_;
		private WeakReference<CodeActivationActivity> activateActivityRef_;
		/**
		 * Strong reference set on resume and cleared on pause of the same activity;
		 * addNFCForegroundRule and sendCodeIntent compare against it.
		 */
		private Activity currentResumeActivity_;

		private ActivityManager(Application application, final Activity activity)
		{
			application_ = application;
			application_.registerActivityLifecycleCallbacks(this);
			updateActivityListOnResumed(activity);
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
			int i = updateActivityListAndGetIndex(activity);
			if (i >= 0 && i <= activityStatusList_.size())
				activityStatusList_.set(i, ACTIVITY_STATUS_STOPPED);
		}

		@Override
		public void onActivityStarted(Activity activity)
		{

		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{

		}

		@Override
		public void onActivityResumed(final Activity resumedActivity)
		{
			// Everything below runs only while USE_INTENT_MANAGER is true; otherwise a resume is
			// not even recorded.
			currentResumeActivity_ = resumedActivity;
			if (IntentManager.USE_INTENT_MANAGER)
			{
				// Handler activities carry NFC and link intents: they are parsed here but never
				// added to the list and get no foreground dispatch.
				if (isIntentHandlerActivity(resumedActivity))
				{
					IntentResult ir = IntentManager.parseIntent(resumedActivity.getIntent());
					if (ir != null)
					{	
						// The top activity other than the handler decides where the new code or
						// link goes.
						final Activity topActivity = getTopActivity(false, resumedActivity);
						if (topActivity != null)
						{							
							// Some activity of the app is still in front: a scanner on top takes a
							// code itself, marked as delivered, while other data finishes the
							// scanner with a cancel result; any other top activity gets the data
							// when it resumes and posts the listener call.
							if (isAnyActivityResumedOrPaused(false, resumedActivity))
							{
								if (topActivity.getClass().equals(PCOCodeScanner.class))
								{
									if (ir.code_ != null)
									{
										ir.listenerCalled_ = true;
										MEKLog.i(LOG_TAG, "handle code in scanner as top activity: " + topActivity.getClass().getName());
									}
									else
									{
										MEKLog.i(LOG_TAG, "handle other data and finish scanner as top activity: " + topActivity.getClass().getName());
										((PCOCodeScanner) topActivity).finishWithCancelResult(true, null);
									}
								}
								else
								{
									MEKLog.i(LOG_TAG, "wait to handle other data, top activity: " + topActivity.getClass().getName());
								}
							}
							else
							{
								// The app is in the background: an invisible NoDisplayActivity is
								// started from the top activity to bring its task to the front.
								MEKLog.i(LOG_TAG, "CallCodeScannerListener: bring app to visible, top activity: " + topActivity.getClass().getName());
								showActivityClass(topActivity, NoDisplayActivity.class, null, false);
							}
						}
						else
						{
							// No tracked activity at all: the call is posted with the Application
							// as context, where a missing listener leads to starting a listener
							// activity or the launch activity.
							if (needCallCodeScannerListener())
								postCallCodeScannerListener(application_);
						}
					}
				}
				else
				{
					// A normal activity moves to the end of the list and gets foreground dispatch
					// unless its rule is DISABLED.
					updateActivityListOnResumed(resumedActivity);
					nfcManager_.enableForegroundDispatch(resumedActivity);
					// A resumed scanner takes a waiting code itself, unless it is finishing; if
					// other data waits, the scanner is finished with a cancel result.
					if (resumedActivity.getClass().equals(PCOCodeScanner.class))
					{
						if (IntentManager.needListenerForCode())
						{
							if (!resumedActivity.isFinishing())
								IntentManager.codeResult_.listenerCalled_ = true;
						}
						else if (needCallCodeScannerListener())
						{
							((PCOCodeScanner) resumedActivity).finishWithCancelResult(true, null);							
						}
					}
					else if (!resumedActivity.getClass().equals(NoDisplayActivity.class))
					{
						// NoDisplayActivity is skipped, so its own resume never posts a listener
						// call.
						if (needCallCodeScannerListener())
							postCallCodeScannerListener(resumedActivity);
					}
				}
			}
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
			int i = updateActivityListAndGetIndex(activity);
			if (i >= 0 && i <= activityStatusList_.size())
				activityStatusList_.set(i, ACTIVITY_STATUS_PAUSED);
			
			if (currentResumeActivity_ == activity)
				currentResumeActivity_ = null;
			
			// Paired with the enable on resume; NFC foreground dispatch must be turned off before
			// the activity leaves the foreground.
			nfcManager_.disableForegroundDispatch(activity);
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
			updateActivityListOnDestroyed(activity);
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{

		}

		private boolean isIntentHandlerActivity(Activity activity)
		{
			Class<?> activityClass = activity.getClass();
			// Exact class match, so subclasses of the handler activities are tracked like normal
			// activities.
			return IntentHandlerActivity.class.equals(activityClass)
					|| IntentHandlerActivity2.class.equals(activityClass);
		}
		
		private void updateActivityListOnResumed(Activity activity)
		{
			if (isIntentHandlerActivity(activity))
				return;
			
			// Remove then append, so a re-resumed activity moves to the end and the list stays in
			// resume order.
			updateActivityListAndRemove(activity);
			activityList_.add(new WeakReference<Activity>(activity));
			activityStatusList_.add(ACTIVITY_STATUS_RESUMED);
			checkActivateActivityOnResume(activity);
		}

		private void updateActivityListOnDestroyed(Activity activity)
		{
			updateActivityListAndRemove(activity);
			checkActivateActivityOnDestroy(activity);
		}

		private int updateActivityListAndGetIndex(Activity specifiedActivity)
		{
			// Walks from the end, pruning entries whose activity was collected from both lists,
			// and returns the index found for the given activity, or -1; passing null only prunes.
			int matchedIndex = -1;
			for (int i = activityList_.size() - 1; i >= 0; i--)
			{
				WeakReference<Activity> ref = activityList_.get(i);
				Activity activity = ref.get();
				if (activity == null)
				{
					activityList_.remove(i);
					activityStatusList_.remove(i);
					matchedIndex--;
				}
				else if (activity == specifiedActivity)
					matchedIndex = i;
			}
			return matchedIndex >= -1 ? matchedIndex : -1;
		}

		private boolean updateActivityListAndRemove(Activity specifiedActivity)
		{
			int index = updateActivityListAndGetIndex(specifiedActivity);
			if (index >= 0)
			{
				activityList_.remove(index);
				activityStatusList_.remove(index);
				return true;
			}
			else
				return false;
		}

		private int finishActivitiesByClass(Class<?> cls)
		{
			int finishedCount = 0;
			for (int i = activityList_.size() - 1; i >= 0; i--)
			{
				WeakReference<Activity> ref = activityList_.get(i);
				Activity activity = ref.get();
				if (activity != null && activity.getClass().equals(cls))
				{
					activity.finish();
					finishedCount++;
				}
			}

			return finishedCount;
		}

		private Activity getTopActivity(boolean acceptFinishing)
		{
			Activity topActivity = null;
			// Newest first; collected entries are pruned on the way, and finishing activities are
			// skipped unless acceptFinishing is true.
			for (int i = activityList_.size() - 1; i >= 0; i--)
			{
				WeakReference<Activity> ref = activityList_.get(i);
				Activity activity = ref.get();
				if (activity == null)
				{
					activityList_.remove(i);
					activityStatusList_.remove(i);
				}
				else if (!activity.isFinishing() || acceptFinishing)
				{
					topActivity = activity;
					break;
				}
			}
			return topActivity;
		}

		private Activity getTopActivity(boolean acceptFinishing, Activity exclude)
		{
			Activity topActivity = null;
			// Same scan, also skipping exclude; used to find the activity below a handler or below
			// the activity that will be finished after a send.
			for (int i = activityList_.size() - 1; i >= 0; i--)
			{
				WeakReference<Activity> ref = activityList_.get(i);
				Activity activity = ref.get();
				if (activity == null)
				{
					activityList_.remove(i);
					activityStatusList_.remove(i);
				}
				else if (activity != exclude
						&& (!activity.isFinishing() || acceptFinishing))
				{
					topActivity = activity;
					break;
				}
			}
			return topActivity;
		}
		
		private boolean isAnyActivityResumedOrPaused(boolean acceptFinishing, Activity exclude)
		{
			// Prunes first so the status list and activity list have the same length for the index
			// walk.
			updateActivityListAndGetIndex(null);
			for (int i = activityStatusList_.size() - 1; i >= 0; i--)
			{
				WeakReference<Activity> ref = activityList_.get(i);
				Activity activity = ref.get();
				if (activity != null && activity != exclude && (acceptFinishing || !activity.isFinishing()))
				{
					Integer status = activityStatusList_.get(i);
					// Paused and resumed count, stopped does not; e.g. an activity partly covered
					// by a dialog-themed activity is paused and still counts.
					if (status == ACTIVITY_STATUS_PAUSED || status == ACTIVITY_STATUS_RESUMED)
						return true;
				}
			}
			
			return false;
		}

		private String describeActiviteList()
		{
			String desc = "Total activity count in manager: " + activityList_.size();
			for (int i = activityList_.size() - 1; i >= 0; i--)
			{
				WeakReference<Activity> ref = activityList_.get(i);
				Integer status = activityStatusList_.get(i);
				Activity activity = ref.get();
				if (activity != null)
					desc += "\n-" + activity.getClass().getName() + (activity.isFinishing() ? "[finishing]" : "") + ", status:" + status;
				else
					desc += "\n-null";
			}
			
			return desc;
		}

		private boolean showActivityClass(Activity fromActivity, Class<?> toClass, Intent extras, boolean dependOnTopActivity)
		{
			try
			{
				// A from-activity not in the list, including null, is replaced by the top tracked
				// activity, finishing or not.
				int index = updateActivityListAndGetIndex(fromActivity);
				if (index < 0)
					fromActivity = getTopActivity(true);
				if (fromActivity != null)
				{
					Intent intent = new Intent(fromActivity, toClass);
					if (extras != null)
						intent.putExtras(extras);
					
					// SINGLE_TOP and REORDER_TO_FRONT reuse an existing instance of the target in
					// the task instead of stacking another.
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);					
					if (fromActivity.isFinishing())
					{
						MEKLog.e(LOG_TAG, "showActivityClass from finishing activity may cause problem: " + activityManager_.describeActiviteList());
					}					
					
					fromActivity.startActivity(intent);
					return true;
				}
				else if (dependOnTopActivity)
				{
					// Without any activity the target starts from the Application in a new task,
					// but only when dependOnTopActivity is true; otherwise false is returned.
					MEKLog.d(LOG_TAG, "start activity from app: " + activityManager_.describeActiviteList());
					Intent intent = new Intent(application_, toClass);
					if (extras != null)
						intent.putExtras(extras);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					application_.startActivity(intent);					
					return true;
				}
			}
			catch (Exception e)
			{
				MEKLog.e(LOG_TAG, "showActivityClass error", e);
			}
			return false;
		}

		private CodeActivationActivity getActivateActivity()
		{
			return activateActivityRef_ != null ? activateActivityRef_.get() : null;
		}

		private boolean checkActivateActivityOnResume(Activity activity)
		{
			// Keeps at most one activation activity: when another instance resumes, the previously
			// tracked one is finished and replaced.
			if (!CodeActivationActivity.class.equals(activity.getClass()))
				return false;

			CodeActivationActivity currentActivity = getActivateActivity();
			if (currentActivity != activity)
			{
				if (currentActivity != null)
				{
					MEKLog.w(LOG_TAG, "checkActivateActivityOnResume: current activity not equal and will be finished.");
					try
					{
						currentActivity.finish();
					}
					catch (Exception e)
					{
					}
				}
				activateActivityRef_ = new WeakReference<CodeActivationActivity>((CodeActivationActivity) activity);
			}
			return true;
		}

		private void checkActivateActivityOnDestroy(Activity activity)
		{
			if (!CodeActivationActivity.class.equals(activity.getClass()))
				return;

			CodeActivationActivity currentActivity = getActivateActivity();
			// When a different instance is destroyed, the tracked one is finished as well; the
			// reference is cleared in every case.
			if (currentActivity != activity)
			{
				if (currentActivity != null)
				{
					MEKLog.w(LOG_TAG, "checkActivateActivityOnDestroy: current activity not equal and will be finished.");
					try
					{
						currentActivity.finish();
					}
					catch (Exception e)
					{
					}
				}
			}
			activateActivityRef_ = null;
		}
	}
	
	protected static boolean isCentralProviderAvailable()
	{
		return false;
	}
	
	protected static boolean shouldFinishImmediatelyIfSucceeded()
	{
		return false;
	}
  
  /**
   * Holds the current user in memory and as JSON in preferences; loginTask_ is non-null while a
   * USER_LOGIN task runs, so repeated loginUser calls start no second task.
   */
  private class UserManager implements PcoTask.Callback
  {
    private SeltavexUser currentUser_;
    private PcoTask loginTask_;
    
    private UserManager()
    {
    }
    
    /**
     * Goes through the static setCurrentUser, so the stored user also sets the access token and is
     * written back.
     */
    private void readStoredUser()
    {
      try
      {
        SharedPreferences pref = application_.getSharedPreferences(SHAREDPREF_FILENAME, Context.MODE_PRIVATE);
        String user = pref.getString(SHAREDPREF_KEY_USER, null);
        if (user != null)
          SeltavexSdk.setCurrentUser(SeltavexUser.fromJSONString(user));
      }
      catch (Exception e)
      {
        MEKLog.e(LOG_TAG, "readStoredUser", e);
      }
    }
    
    private void loginUser()
    {
      try
      {
        if (isCentralProviderAvailable())
        {
          Intent intent = new Intent(SeltavexSdkCentral.INTENT_ACTION_CENTRAL_LOGIN);
          intent.putExtra(SeltavexSdkCentral.INTENT_EXTRA_KEY_APPPACKAGE, appPackageName_);
          intent.putExtra(SeltavexSdkCentral.INTENT_EXTRA_KEY_APPTITLE, getAppLabel());          
          intent.putExtra(SeltavexSdkCentral.INTENT_EXTRA_KEY_CALLBACKACTION, "powercoreintent." + appPackageName_);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          application_.startActivity(intent);
          MEKLog.d(LOG_TAG, "start login user through central provider: " + intent.getAction());
        }
        else
        {
        	// A login already running makes this call do nothing, including not setting the flag
        	// again.
        	if (loginTask_ != null)
        		return;
        	
        	// The flag is stored before the task starts so takeLoginRequest can accept the result
        	// link even if the process restarted meanwhile.
        	setLoginRequested(true);
          loginTask_ = PcoTaskFactory.exectueTask("USER_LOGIN", "", this);
        }
      }
      catch (Exception e)
      {
        MEKLog.e(LOG_TAG, "loginUser", e);
        if (isCentralProviderAvailable() && !isCentralIntentError_)
        {
        	isCentralIntentError_ = true;
        	loginUser();
        }
      }
    }
    
    private void logoutUser()
    {
      try
      {
        // Computed before the user is cleared, since afterwards currentUser_ is null.
        boolean notifyCentralLogout = currentUser_ != null && isCentralProviderAvailable();
        // Clears the access token and removes the stored user; SharedPreferences treats putString
        // with null as a removal.
        SeltavexSdk.setCurrentUser(null);
        if (notifyCentralLogout)
        {
          Intent intent = new Intent(SeltavexSdkCentral.INTENT_ACTION_CENTRAL_LOGOUT);
          intent.putExtra(SeltavexSdkCentral.INTENT_EXTRA_KEY_APPPACKAGE, appPackageName_);
          intent.putExtra(SeltavexSdkCentral.INTENT_EXTRA_KEY_APPTITLE, getAppLabel());          
          intent.putExtra(SeltavexSdkCentral.INTENT_EXTRA_KEY_CALLBACKACTION, "powercoreintent." + appPackageName_);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          application_.startActivity(intent);
          
          MEKLog.d(LOG_TAG, "start logout user through central provider");
        }
      }
      catch (Exception e)
      {
        MEKLog.e(LOG_TAG, "logoutUser", e);
      }
    }
    
    private void setCurrentUser(SeltavexUser user)
    {
      setCurrentUser(user, true);
    }    
    
    /**
     * notify true also persists the user; the one-argument form always passes true.
     */
    private void setCurrentUser(SeltavexUser user, boolean notify)
    {
      currentUser_ = user;
      if (notify)
      {
        try
        {
          SharedPreferences pref = application_.getSharedPreferences(SHAREDPREF_FILENAME, Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = pref.edit();
          editor.putString(SHAREDPREF_KEY_USER, currentUser_ == null ? null : currentUser_.toJSONString());
          editor.commit();
        }
        catch (Exception e)
        {
          MEKLog.e(LOG_TAG, "setCurrentUser, save error", e);
        }
      }
    }
    
    private SeltavexUser getCurrentUser()
    {
      return currentUser_;
    }
    
    @Override
    public void onPcoTaskFinished(PcoTaskResult taskResult)
    {
    	try
    	{
	      PcoTaskName.TaskId taskId = PcoTaskName.getTaskId(taskResult.getTask().getTaskName());
	      switch (taskId)
	      {
	      case USER_LOGIN:
	      	// Cleared first, so a failed login does not block the next loginUser call.
	      	loginTask_ = null;
	      	if (taskResult.isSucceeded())
	      	{
	      		ActivateCallback activateCallback = codeManager_.getActivateCallback();
	
	      		// The raw result is opened as a URI with ACTION_VIEW, but only when the activate
	      		// callback is an Activity that is the top non-finishing one; otherwise the result
	      		// is dropped and the stored login flag stays set.
	      		if (activateCallback instanceof Activity) {
	      			Activity activity = (Activity) activateCallback;
	
	      			if (activity != null && activity == activityManager_.getTopActivity(false))
	      				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(taskResult.getRawString())));
	      		}
	      	}
	        break;
	      default:
	        break;
	      }      	
    	}
    	catch (Exception e)
    	{
    		MEKLog.e(LOG_TAG, "UserManager.onPcoTaskFinished", e);
    	}
    }
  }  
}
