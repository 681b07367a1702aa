/*
 * Callbacks for fetched campaigns with a result code, and for a popup web activity that stopped.
 */
package io.seltavex.android.sdk.ads;

public interface AdCampaignListener {
    void onCampaignFetched(AdCampaign[] campaigns, int resultCode);
    void onCampaignPopupStopped(AdPopupWebActivity adPopupWebActivity);
}
