package io.seltavex.android.sdk.unity.ads;

/**
 * Callback for AdCampaignListener on Unity
 */
public interface AdCampaignListenerUnity
{
    /**
     * Called when campaign data fetch for native libraries.
     * @param campaignsJson campaigns json string
     * @param requestTag tag used when making request
     */
    void onCampaignFetched(String campaignsJson, int requestTag);

    /**
     * AdCampaignListenerImplUnity never calls this, because it ignores popup stops.
     */
    void onCampaignPopupReturned(String returnParamsJson);
}
