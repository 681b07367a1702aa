/*
 * Checks the tracking queue against the local server in three stages on one host. Several SDK
 * actions must send their events in order, an event made while the server is down is sent again
 * after a growing delay, and events saved to storage are sent once they are loaded again.
 */
package io.seltavex.android.sdk.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import host.SeltavexApiServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void eventsReachTheServerInOrderAndWaitWhileItIsDown() throws Exception {
        AppHost host = AppHost.launch();
        SeltavexApiServer server = SeltavexApiServer.start();
        host.run("call io.seltavex.android.sdk.unity.SdkManagerUnity openIntentUrl activity intent://pco.io/a#Intent;scheme=pcoothergame;end false",
                "call io.seltavex.android.sdk.unity.SdkManagerUnity setAdCampaignListener activity",
                "call io.seltavex.android.sdk.unity.SdkManagerUnity fetchCampaigns",
                "call io.seltavex.android.sdk.unity.SdkManagerUnity showAdCampaignPopup activity C100 null",
                "link http://127.0.0.1:18765/pages/spring-sale-gems", "link close", "wait 2000");
        List<Integer> ids = new ArrayList<>();
        for (JSONObject event : server.events) {
            ids.add(event.getInt("event_id"));
        }
        // 101 comes from the SDK start and 301 from opening the intent URL, as in the other tests;
        // the campaign steps follow.
        assertEquals(List.of(101, 301, 201, 202, 201), ids);

        // kept while the server is down, and sent again after 4 s, then 8 s
        server.down = true;
        // The wait stops one millisecond short of four seconds, so only the first attempt has been
        // made.
        String out = host.run("call io.seltavex.android.sdk.track.PCOTrackManager trackEvent 10001 null", "wait 3999");
        assertEquals(out, 1, out.split("POST /v2/ad_event -> 503").length - 1);
        out = host.run("wait 1");
        assertTrue(out, out.contains("POST /v2/ad_event -> 503"));
        server.down = false;
        // After the second failure the delay is eight seconds, so nothing is sent in the next 7999
        // ms and the resend comes in the final millisecond.
        out = host.run("wait 7999");
        assertEquals(out, -1, out.indexOf("ad_event"));
        out = host.run("wait 1");
        assertTrue(out, out.contains("event 10001 null\nseltavex-api: POST /v2/ad_event -> 200 OK"));

        // events saved to storage while the server is down are sent once loaded
        server.down = true;
        host.run("call io.seltavex.android.sdk.track.PCOTrackManager trackEvent 10002 null");
        PCOTrackManager.getInstance().saveEventsToStorage();
        server.down = false;
        out = host.run("wait 4000");
        // No ad_event within four seconds shows that the saved event is not tried again until it
        // is loaded.
        assertEquals(out, -1, out.indexOf("ad_event"));
        PCOTrackManager.getInstance().loadEventsFromStorage();
        host.run("call io.seltavex.android.sdk.track.PCOTrackManager trackEvent 10003 null");
        // The loaded 10002 is sent ahead of the new 10003, so it is second to last in the server's
        // list.
        assertEquals(10002, server.events.get(server.events.size() - 2).getInt("event_id"));
    }
}
