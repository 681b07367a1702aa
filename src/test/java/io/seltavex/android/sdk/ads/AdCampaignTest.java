/*
 * Runs the campaign flow as an AppHost script and checks its text transcript. The script registers
 * the listener, fetches campaigns, tries popups for two campaign ids, follows a link inside the
 * open popup, closes it, and then reports two events directly through AdCampaignManager.
 */
package io.seltavex.android.sdk.ads;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AdCampaignTest {

    /**
     * Prefix for "call" commands, which invoke SdkManagerUnity methods with arguments separated by
     * spaces.
     */
    private static final String UNITY = "call io.seltavex.android.sdk.unity.SdkManagerUnity ";

    @Test
    public void fetchedPopupCampaignIsShownTrackedAndReported() throws Exception {
        String out = AppHost.launch().run(UNITY + "setAdCampaignListener activity", UNITY + "fetchCampaigns",
                UNITY + "showAdCampaignPopup activity C200 null", UNITY + "showAdCampaignPopup activity C100 null",
                "link http://127.0.0.1:18765/pages/spring-sale-gems", "link close",
                "call io.seltavex.android.sdk.ads.AdCampaignManager notifyCampaignEvent C200 0 activity",
                "call io.seltavex.android.sdk.ads.AdCampaignManager notifyCampaignEvent C200 1 activity");
        assertTrue(out, out.contains("callback AdCampaignListenerUnity.onCampaignFetched({\"campaigns\":[{\"id\":\"C200\",\"type\":\"normal\""));
        assertTrue(out, out.contains("{\"id\":\"C100\",\"type\":\"popup-web\",\"title\":\"Spring sale\""));
        // C200 is a "normal" campaign, and asking to show it as a popup returns false. C100 is
        // "popup-web", so it opens a web page with its campaign id added to the query.
        assertTrue(out, out.contains("showAdCampaignPopup activity C200 null\n= false"));
        assertTrue(out, out.contains("web: http://127.0.0.1:18765/pages/spring-sale?pcoad_campaignid=C100&"));
        // Showing C100 is reported as event 201, following the link is reported as 202 with the
        // URL, and closing the popup returns status 1 to the listener.
        assertTrue(out, out.contains("event 201 {\"campaign_id\":\"C100\"}"));
        assertTrue(out, out.contains("event 202 {\"campaign_id\":\"C100\",\"url\":\"http:\\/\\/127.0.0.1:18765\\/pages\\/spring-sale-gems\"}"));
        assertTrue(out, out.contains("callback AdCampaignListenerUnity.onCampaignPopupReturned({\"status\":1})"));
        // Each notifyCampaignEvent call is followed in the transcript by a GET to ad_event that
        // the host answers with 200.
        assertTrue(out, out.contains("campaign C200 event 0\nseltavex-api: GET /admincore/v1/ad_event -> 200 OK"));
        assertTrue(out, out.contains("campaign C200 event 1\nseltavex-api: GET /admincore/v1/ad_event -> 200 OK"));
    }
}
