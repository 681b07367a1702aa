/*
 * Checks handing a link to another app through intent URLs and the server's data store, in three
 * stages on one host. First the Unity manager builds an intent URL, then opens one for this app
 * and one for an app that is not installed, which falls back to a page and sends the data. Next,
 * three sends to this app are stored and read back once the code scanner listener is set. Last, a
 * send made while the server is down is tried again after a delay.
 */
package io.seltavex.android.sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import host.SeltavexApiServer;

@RunWith(RobolectricTestRunner.class)
public class HandOffTest {

    private static final String UNITY = "call io.seltavex.android.sdk.unity.SdkManagerUnity ";
    /**
     * The fallback page URL, percent-encoded as it appears in the browser_fallback_url extra of
     * the intent URL.
     */
    private static final String FALLBACK = "http%3A%2F%2F127.0.0.1%3A18765%2Fpages%2Finstall-other-game";

    @Test
    public void intentUrlOpensAnInstalledAppOrSendsTheDataToWaitForIt() throws Exception {
        AppHost host = AppHost.launch();
        String out = host.run(UNITY + "generateIntentUrl http://pco.io/welcome?x=1#top othergame http://127.0.0.1:18765/pages/install-other-game",
                UNITY + "openIntentUrl activity intent://pco.io/welcome?x=1#Intent;scheme=pcohh2game;end false",
                UNITY + "openIntentUrl activity intent://pco.io/welcome?x=1#Intent;scheme=pcoothergame;S.browser_fallback_url=" + FALLBACK + ";end true",
                "back", "wait 2000");
        assertTrue(out, out.contains("= intent://pco.io/welcome?x=1#Intent;scheme=pcoothergame;S.browser_fallback_url=" + FALLBACK + ";end\n"));
        // Opening a URL adds this app's id as pco_sender_appid ahead of the fragment and records
        // event 301 with the outcome.
        assertTrue(out, out.contains("event 301 {\"url\":\"intent:\\/\\/pco.io\\/welcome?x=1&pco_sender_appid=hh2game#Intent;scheme=pcohh2game;end\",\"success\":true}"));
        assertTrue(out, out.contains("intent leaves the app: android.intent.action.VIEW http://127.0.0.1:18765/pages/install-other-game"));
        assertTrue(out, out.contains("POST /v2/send_data -> 200 OK"));
        assertTrue(out, out.contains("event 302 {\"url\":\"http:\\/\\/127.0.0.1:18765\\/pages\\/install-other-game\""));

        // three sends to this app: only the newest is opened, and all are cleared
        SeltavexApiServer server = SeltavexApiServer.start();
        String send = "call io.seltavex.android.sdk.data.PCOTransDataManager sendUrl pcohh2game intent://pco.io/gift?n=%d&pco_sender_appid=othergame#Intent;scheme=pcohh2game;end";
        host.run(String.format(send, 1));
        // Changing the server clock between sends stamps each one at a different time: the second
        // send is 20 s ahead and the third 10 s ahead, so the newest is n=2.
        server.clockOffsetSeconds = 20;
        host.run(String.format(send, 2));
        server.clockOffsetSeconds = 10;
        host.run(String.format(send, 3));
        out = host.run(UNITY + "setCodeScannerListener", "wait 100");
        assertTrue(out, out.contains("OnPCOLinkDetected({\"source\":5,\"content\":\"pcohh2game:\\/\\/pco.io\\/gift?n=2&pco_sender_appid=othergame\",\"senderappid\":\"othergame\""));
        assertTrue(out, !out.contains("gift?n=1") && !out.contains("gift?n=3"));
        assertTrue(out, out.contains("POST /v2/clear_data -> 200 OK"));
        // Splitting gives one piece more than there are matches, so exactly one gift link reached
        // the listener.
        assertEquals(out, 1, out.split("OnPCOLinkDetected\\(\\{\"source\":5,\"content\":\"pcohh2game:\\\\/\\\\/pco.io\\\\/gift").length - 1);

        // a failed send is tried again two seconds later, not at once
        server.down = true;
        out = host.run("call io.seltavex.android.sdk.data.PCOTransDataManager sendUrl othergame intent://pco.io/x#Intent;scheme=pcoothergame;end");
        assertEquals(out, 1, out.split("send_data -> 503").length - 1);
        server.down = false;
        out = host.run("wait 4000");
        assertTrue(out, out.contains("POST /v2/send_data -> 200 OK"));
    }
}
