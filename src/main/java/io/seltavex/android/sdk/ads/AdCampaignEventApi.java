/*
 * Reports one campaign event to the ad_event endpoint. App id, user id, OS, campaign id and event
 * type go in the query, and the response counts as success only if its result field is exactly
 * "success".
 */
package io.seltavex.android.sdk.ads;

import com.pelvirel.android.net.HttpConnectionTask;
import com.pelvirel.android.util.MEKLog;

public class AdCampaignEventApi extends AdCampaignApi {
    private static final String[] REQ_QUERY_NAMES = new String[] {
            AdCampaignApi.REQPARAM_AD_APP_ID,
            AdCampaignApi.REQPARAM_AD_USER_ID,
            AdCampaignApi.REQPARAM_AD_OS,
            AdCampaignApi.REQPARAM_AD_CAMPAIGN_ID,
            AdCampaignApi.REQPARAM_AD_EVENT_TYPE
    };

    public AdCampaignEventApi(int id) {
        super(id);
    }

    @Override
    protected String getApiPath() {
        return "/admincore/v1/ad_event";
    }

    @Override
    protected String[] getRequestURLQueryNames() { return REQ_QUERY_NAMES; }

    @Override
    protected void parseResult(HttpConnectionTask conn) {
        super.parseResult(conn);

        // Skips the result check when the base parse already failed, which also means
        // responseJSON_ is non-null below.
        if (this.isError_) {
            return;
        }

        // check result code
        try {
            // getString throws when result is missing. The catch below turns that into an error,
            // and any other text also counts as an error.
            String resultStr = this.responseJSON_.getString("result");
            if (resultStr != null && resultStr.equals("success")) {
                this.isError_ = false;
            }
            else {
                this.isError_ = true;
            }
        }
        catch (Exception e) {
            MEKLog.e("AdCampaignEventApi", "parse ad_event response error: " + this.responseString_);
            this.isError_ = true;
        }
    }

}
