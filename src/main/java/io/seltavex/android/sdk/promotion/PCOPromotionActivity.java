/*
 * Shows a promotion web page and reports how it ended. When the activity is finishing, onStop
 * turns the container's load state into a PCOPromotionResult and hands it to the manager's
 * listener. getUrl adds device, app and screen parameters to the inherited config before the base
 * class builds the URL. getData uses that URL to build an inline HTML page of links that exercise
 * window targets, window.open, window.close and deep-link intent URLs.
 */
package io.seltavex.android.sdk.promotion;

import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.pelvirel.android.util.MEKActivityHelper;
import com.pelvirel.android.util.MEKLog;

import io.seltavex.android.sdk.content.DeviceID;
import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.content.SeltavexSdkInter;
import io.seltavex.android.sdk.web.PCOWebViewActivity;

import java.net.URLEncoder;

public class PCOPromotionActivity extends PCOWebViewActivity {
	public static final String CONFIG_TARGET = "pco_target";

	protected static final String URL_DEFAULT = "http://www.vendor.example/contact/";
	protected static final String TARGET_DEFAULT = "default";
	
	public PCOPromotionActivity() {
	}

	public void onStop() {
		// Only a finishing activity reports; a stop from moving to the background sends nothing.
		if (isFinishing()) {
			int status = PCOPromotionResult.STATUS_CANCELLED;
			if (webViewContainer != null) {
				// A completed load wins over a failed one, and with no container or neither flag
				// set the status stays cancelled.
				if (webViewContainer.isLoadCompleted()) {
					status = PCOPromotionResult.STATUS_COMPLETED;
				} else if (webViewContainer.isLoadFailed()) {
					status = PCOPromotionResult.STATUS_ERROR;
				}
			}
			// The field must be set before notifying, because the manager reads it back through
			// getPromotionResult rather than using the argument.
			result = new PCOPromotionResult(status);
			notifyListenerOnActivityStop(result);
		}
		super.onStop();
	}
	
	protected void notifyListenerOnActivityStop(PCOPromotionResult result) {
		PCOPromotionManager.notifyActivityOnStop(this);
	}
	
	/**
	 * Changes the inherited configObj and configParamsObj on every call, then defers to the base
	 * class to build the URL; if any step throws, the remaining parameters are skipped but a URL
	 * is still returned.
	 */
	protected String getUrl() {
		try {
			if (!configObj.has("url")) {
				configObj.put("url", URL_DEFAULT);
			}

			// Add default parameters
			configParamsObj.put("pco_os", "android_" + Build.VERSION.RELEASE);
			configParamsObj.put("pco_sdk", SeltavexSdkInter.getPcoSdkVersion());
			configParamsObj.put("pco_appname", SeltavexSdk.getAppPackageName());
			configParamsObj.put("pco_appid", SeltavexSdkInter.getPcoAppId());
			configParamsObj.put("pco_devid", DeviceID.getTrackIdAuthString());
			
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Average of horizontal and vertical dpi
			int dpi = (int) (0.5 * (dm.xdpi + dm.ydpi));
			configParamsObj.put("pco_viewsize", "w" + webViewContainer.getWidth() + "_h" + webViewContainer.getHeight() + "_p" + dpi);
			
			Point screenSize = MEKActivityHelper.getRealScreenSize(this, false);
			int statusBarHeight = MEKActivityHelper.getStatusBarHeight(this);

			// The screen string also appends the status bar height, e.g. w1080_h2340_p410_s63.
			configParamsObj.put("pco_screensize", "w" + screenSize.x + "_h" + screenSize.y + "_p" + dpi + "_s" + statusBarHeight);
		} catch (Exception e) {
			MEKLog.e(getLogTag(), "add default parameters error: ", e);
		}
		
		return super.getUrl();
	}
	
	protected String getData() {
		String targetUrl = getUrl();

		MEKLog.i(getLogTag(), "start loading TEST data with target url: " + targetUrl);

		// A null default keeps a missing key as null, so the default contact URL can take its
		// place.
		String fallbackUrl = configObj.optString("fallback_url", null);
		if (fallbackUrl == null) {
			// Default fallback url
			fallbackUrl = URL_DEFAULT;
		}

		try {
			// Test if url in utf-8
			URLEncoder.encode(fallbackUrl, "utf-8");
		} catch (Exception e) {
			// When encoding throws, the intent URLs below are built with a null fallback.
			fallbackUrl = null;
		}

		String activateCoreIntentUrl = SeltavexSdk.generateIntentUrl(
			"http://links.example/?pco_sdk_act=webcode&pco_code=CODE000000&pco_sender_waitinstall=true",
			"app0000000000",
			fallbackUrl
		);
		String sendUrlIntentUrl = SeltavexSdk.generateIntentUrl(
			"http://links.example/?pco_sender_waitinstall=true",
			"app0000000000",
			fallbackUrl
		);
		String activateCoreBackgroundIntentUrl = SeltavexSdk.generateIntentUrl(
			"http://links.example/?pco_sdk_act=webcode&pco_code=CODE000000&pco_sender_waitinstall=true&pco_code_option=actbg_skipdetect",
			"app0000000000",
			fallbackUrl
		);

		// Each URL is HTML-escaped before going into an href, so ampersands in the query strings
		// become &amp;.
		String targetHtml = htmlEncode(targetUrl);
		String activateCoreIntentHtml = htmlEncode(activateCoreIntentUrl);
		String activateCoreBackgroundIntentHtml = htmlEncode(activateCoreBackgroundIntentUrl);
		String sendUrlIntentHtml = htmlEncode(sendUrlIntentUrl);

		String data = "<html>" +
				"<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/></head>" +
					"<body style=\"background-color:#FFFFFF\">" + 
					"<p><a href=\"" + targetHtml + "\" target=\"_blank\">Link with target='_blank'</a></p>" +
					"<p><a href=\"" + targetHtml + "\">Link with no target</a></p>" +
					"<p><a href=\"" + targetHtml + "\" onclick=\"window.open(this.href,'_self');return false;\">Call window.open(url,_self)</a></p>" +
					"<p><a href=\"" + targetHtml + "\" onclick=\"window.open(this.href,'_blank');return false;\">Call window.open(url,_blank)</a></p>" +
					"<p><a href=\"\" onclick=\"window.close();return false;\">Call window.close()</a></p>" +
					"<p><a href=\"" + activateCoreIntentHtml + "\">Deep Link To Activate Code: CODE000000</a></p>" +
					"<p><a href=\"" + activateCoreBackgroundIntentHtml + "\">Deep Link To Activate Code In BG: CODE000000</a></p>" +
					"<p><a href=\"" + sendUrlIntentHtml + "\">Deep Link To Send URL</a></p>" +
					"<p>--URL content--<br>" + targetHtml + "</p>" +
					"</body>" + 
				"</html>";
		return data;
	}
	
	
	public PCOPromotionResult getPromotionResult() {
		return result;
	}

	private static String htmlEncode(String s) {
		return (s == null) ? null : TextUtils.htmlEncode(s);
	}
	
	private boolean isClosing;
	private PCOPromotionResult result;
	
}
