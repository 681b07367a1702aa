/*
 * Checks adapter mode, where the Unity code listener decides whether a scanned code is activated.
 * The same host serves three runs, so the adapter mode and listener set in one run carry into the
 * next. A listener set with false refuses the code, one set with true lets it go on to activation,
 * and a code scanned before any listener is set waits until one is.
 */
package io.seltavex.android.sdk.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class CodeAdapterTest {

    private static final String UNITY = "call io.seltavex.android.sdk.unity.SdkManagerUnity ";

    @Test
    public void adapterDecidesWhetherACodeIsActivated() throws Exception {
        AppHost host = AppHost.launch();
        String refused = host.run(
                "call io.seltavex.android.sdk.content.SeltavexSdkExtend setCodeAdapterMode true",
                UNITY + "setCodeListener false",
                UNITY + "startScannerFromActivity activity",
                "scan HH2GEMS001");
        assertTrue(refused, refused.contains("callback PCOCodeListenerUnity.onCodeDetected({\"source\":2,\"code\":\"HH2GEMS001\"}, 0)"));
        // No activate_core request in the output means the refused code never reached the server.
        assertEquals(refused, -1, refused.indexOf("activate_core"));

        String accepted = host.run(
                UNITY + "setCodeListener true",
                UNITY + "startScannerFromActivity activity",
                "scan HH2GEMS001",
                "screen");
        assertTrue(accepted, accepted.contains("callback PCOCodeListenerUnity.onCodeActivationStarting({\"source\":2,\"code\":\"HH2GEMS001\"}, 0)"));
        assertTrue(accepted, accepted.contains("callback PCOCodeListenerUnity.onCodeActivationEnded({\"source\":2,\"code\":\"HH2GEMS001\","
                + "\"activation_result\":\"{\\\"result\\\":\\\"succeeded\\\""));
        // no activation screen in adapter mode
        assertTrue(accepted, accepted.endsWith("screen: com.evtenix.fcXsollaActivity [hh2]\n"));

        // a code scanned before the listener is set is decided once, when it is set, and activated
        String late = host.run(
                "call io.seltavex.android.sdk.content.SeltavexSdkExtend setCodeAdapterMode false",
                "call io.seltavex.android.sdk.content.SeltavexSdkExtend setCodeAdapterMode true",
                UNITY + "startScannerFromActivity activity",
                "scan HH2GEMS002",
                UNITY + "setCodeListener true");
        // Splitting on the callback name gives one more piece than there are matches, so a count
        // of 1 proves the late code was decided once and was not decided again when the listener
        // arrived.
        assertEquals(late, 1, late.split("onCodeDetected").length - 1);
        assertTrue(late, late.contains("callback PCOCodeListenerUnity.onCodeActivationEnded({\"source\":2,\"code\":\"HH2GEMS002\","));
    }
}
