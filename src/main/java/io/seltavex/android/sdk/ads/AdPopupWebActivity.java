/*
 * Web promotion activity that shows a popup-web campaign's destination URL and reports ad
 * analytics. startNewActivity builds a JSON config holding the url and a params object carrying
 * the campaign id, then launches the activity. The web-container callbacks read that id back from
 * configParamsObj to tag impression and click events and to annotate outgoing intent URLs. When
 * the activity stops, it tells AdCampaignManager, which forwards the event to campaign listeners.
 */
package io.seltavex.android.sdk.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelvirel.android.util.MEKLog;

import io.seltavex.android.sdk.promotion.PCOPromotionActivity;
import io.seltavex.android.sdk.promotion.PCOPromotionResult;
import io.seltavex.android.sdk.track.PCOTrackEvent;
import io.seltavex.android.sdk.track.PCOTrackManager;
import io.seltavex.android.sdk.web.PCOWebViewConfig;
import io.seltavex.android.sdk.web.PCOWebViewContainer;
import io.seltavex.android.sdk.web.PCOWebViewError;

import org.json.JSONObject;

public class AdPopupWebActivity extends PCOPromotionActivity
{
	private static final String LOG_TAG = AdPopupWebActivity.class.getSimpleName();
	
	public static final int STATUS_CANCELLED = 0;
	public static final int STATUS_COMPLETED = 1;
	public static final int STATUS_ERROR = 2;
	
	private AdCampaign adCampaign_;
	
	public int getResultStatus()
	{
		return getPromotionResult().getStatus();
	}
	
	/**
	 * Returns false without launching when the campaign fails the checks or the config cannot be
	 * built. The caller's config is changed in place: "params" gains the campaign id and "url" is
	 * overwritten with destUrl.
	 */
	public static boolean startNewActivity(Activity act, AdCampaign ac, JSONObject config)
	{
		if (ac == null || !ac.isValid() || !ac.getType().equals(AdCampaign.TYPE_POPUPWEB)) {
			MEKLog.e(LOG_TAG, "startNewActivity error: campaign must have type 'popup-web' and a valid 'destUrl': "+(ac != null ? ac.getJSON().toString() : "null"));
			return false;
		}
		
		
		
		try {
			if (config == null)
				config = new JSONObject();
			
			// Existing params are kept; a "params" value that is not a JSON object is replaced
			// with a new one.
			JSONObject params = config.optJSONObject("params");
			if (params == null)
				params = new JSONObject();
			
			params.put("pcoad_campaignid", ac.getId());
			
			config.put("params", params);
			
			config.put("url", ac.getDestUrl());
			
		}catch (Exception e) {
			MEKLog.e(LOG_TAG, "Create config JSONObject error:", e);
			return false;
		}
		
		Intent it = new Intent(act, AdPopupWebActivity.class);
		it.putExtra(PCOWebViewConfig.INTENT_EXTRA_KEY_JSONCONFIG, config.toString());
		act.startActivity(it);
		
		return true;
	}

	@Override
	public void onPCOWebViewContainerLoadFinished(PCOWebViewContainer c, int status, int statusCode)
	{
		// An impression is tracked only when the load finished with NO_ERROR. Tracking errors are
		// swallowed so they never disturb the page.
		stopLoading(status);
		
		super.onPCOWebViewContainerLoadFinished(c, status, statusCode);
		
		if (status == PCOWebViewError.NO_ERROR) {
			try
			{
				JSONObject eventParams = new JSONObject();
				eventParams.put("campaign_id", configParamsObj.optString("pcoad_campaignid"));
				
				PCOTrackManager.trackEvent(PCOTrackEvent.AD_IMPRESSION, eventParams);
			}
			catch (Exception e) {
			}
		}
	}
	
	@Override
	public boolean onPCOWebViewContainerNavigateTo(PCOWebViewContainer c, String url)
	{
		try
		{
			JSONObject eventParams = new JSONObject();
			eventParams.put("campaign_id", configParamsObj.optString("pcoad_campaignid"));
			eventParams.put("url", url);
			
			PCOTrackManager.trackEvent(PCOTrackEvent.AD_CLICK, eventParams);
		}
		catch (Exception e) {
		}
		
		return true;
	}

	@Override
	public String onPCOWebViewContainerOpenIntentUrl(PCOWebViewContainer c, String intentUrl)
	{
		try
		{
			String campaignId = configParamsObj.optString("pcoad_campaignid");
			
			Uri uri = Uri.parse(intentUrl);
			Uri.Builder uriBuilder = uri.buildUpon();
			uriBuilder.appendQueryParameter("pco_sender_adcampid", campaignId);
			if (uri.getQueryParameter("pco_sender_waitinstall") == null)
				uriBuilder.appendQueryParameter("pco_sender_waitinstall", "true");
			
			intentUrl = uriBuilder.build().toString();
			
		}catch (Exception ex) {
		}
		
		return intentUrl;
	}

	@Override
	protected void notifyListenerOnActivityStop(PCOPromotionResult pResult)
	{
		AdCampaignManager.getInstance().notifyCampaignPopupStopped(this);
	}

	
}
