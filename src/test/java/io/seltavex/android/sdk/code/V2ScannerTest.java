/*
 * Scans a code on the scanner screen and checks that it is activated in place. The Unity scanner
 * listener must get a success result holding the code's JSON, the output must name the gems_100
 * item, and the screen must end back on the app's starting activity.
 */
package io.seltavex.android.sdk.code;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class V2ScannerTest {

    @Test
    public void scannedCodeIsActivatedInPlaceAndTheListenerGetsTheResult() throws Exception {
        String out = AppHost.launch().run(
                "call io.seltavex.android.sdk.unity.SdkManagerUnity setCodeScannerListener",
                "call io.seltavex.android.sdk.unity.SdkManagerUnity startCodeScanner activity",
                "scan HH2GEMS002",
                "screen");
        assertTrue(out, out.contains("callback PCOCodeScannerListenerUnity.OnPCOCodeScannerFinished({\"resultCode\":1,\"errorCode\":0,"
                + "\"code\":\"{\\\"source\\\":2,\\\"content\\\":\\\"HH2GEMS002\\\",\\\"option\\\":0,\\\"code\\\":\\\"HH2GEMS002\\\","));
        assertTrue(out, out.contains("gems_100"));
        assertTrue(out, out.endsWith("screen: com.evtenix.fcXsollaActivity [hh2]\n"));
    }
}
