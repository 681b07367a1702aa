/*
 * Adapts the SDK's campaign callbacks for Unity. Fetched campaigns are serialized into one JSON
 * string and passed, with the result code, to the wrapped Unity listener. Popup-stopped events are
 * dropped.
 */
package io.seltavex.android.sdk.unity.ads;

import io.seltavex.android.sdk.ads.AdCampaign;
import io.seltavex.android.sdk.ads.AdCampaignListener;
import io.seltavex.android.sdk.ads.AdPopupWebActivity;

/**
 * AdCampaignListener interface adapter for unity.
 * @deprecated
 */
@Deprecated
public class AdCampaignListenerImplUnity implements AdCampaignListener
{
    private AdCampaignListenerUnity listenerUnity_;

    public AdCampaignListenerImplUnity(AdCampaignListenerUnity listenerUnity) {
        listenerUnity_ = listenerUnity;
    }

    @Override
    public void onCampaignFetched(AdCampaign[] campaigns, int resultCode)
    {
        // With a null Unity listener the fetch callback does nothing, and the campaigns are never
        // converted to JSON.
        if (listenerUnity_ != null) {
            String campaignsJson = AdCampaign.convertCampaignsToJSONString(campaigns);
            // The result code arrives on the Unity side as requestTag.
            listenerUnity_.onCampaignFetched(campaignsJson, resultCode);
        }
    }

    @Override
    public void onCampaignPopupStopped(AdPopupWebActivity activity){
        //NO-OP
    }
}
