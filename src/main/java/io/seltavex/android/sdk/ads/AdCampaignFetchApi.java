/*
 * Calls the ad_fetch endpoint with app, user, OS, locale, SDK, app name and location parameters.
 * For a response without error it turns the campaigns array into AdCampaign objects, keeping only
 * valid ones.
 */
package io.seltavex.android.sdk.ads;

import com.pelvirel.android.net.HttpConnectionTask;
import com.pelvirel.android.util.MEKLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdCampaignFetchApi extends AdCampaignApi {
    /**
     * Filled only when parsing succeeds. It stays null if the base parse failed or the campaigns
     * array was missing.
     */
    public ArrayList<AdCampaign> campaignList;

    private static final String[] REQ_QUERY_NAMES = new String[] {
            AdCampaignApi.REQPARAM_AD_APP_ID,
            AdCampaignApi.REQPARAM_AD_USER_ID,
            AdCampaignApi.REQPARAM_AD_OS,
            AdCampaignApi.REQPARAM_LOCALE,
            AdCampaignApi.REQPARAM_SDK,
            AdCampaignApi.REQPARAM_APPNAME,
            AdCampaignApi.REQPARAM_LOCATION_LATITUDE,
            AdCampaignApi.REQPARAM_LOCATION_LONGITUDE
    };

    public AdCampaignFetchApi(int id) {
        super(id);
    }

    @Override
    protected String getApiPath() {
        return "/v2/ad_fetch";
    }

    @Override
    protected String[] getRequestURLQueryNames() { return REQ_QUERY_NAMES; }

    @Override
    protected void parseResult(HttpConnectionTask conn) {
        super.parseResult(conn);

        if (this.isError_) {
            return;
        }

        // convert campaign list
        try {
            // getJSONArray throws when the key is missing or not an array, and the catch then
            // marks the call as failed.
            final JSONArray campaignsArray = responseJSON_.getJSONArray("campaigns");
            final int length = campaignsArray.length();

            this.campaignList = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                // A non-object entry gives null, which createFromJSON turns into an all-null
                // campaign that fails isValid. So [obj, 5, obj] yields at most two campaigns, and
                // the loop itself does not throw.
                JSONObject jsonObj = campaignsArray.optJSONObject(i);
                AdCampaign adCampaign = AdCampaign.createFromJSON(jsonObj);
                if (adCampaign != null && adCampaign.isValid()) {
                    this.campaignList.add(adCampaign);
                }
            }
        }
        catch (Exception e) {
            MEKLog.e("AdCampaignFetchApi", "parse ad_fetch response error: " + this.responseString_);
            this.isError_ = true;
        }
    }

}
