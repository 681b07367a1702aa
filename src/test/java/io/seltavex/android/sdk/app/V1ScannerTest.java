/*
 * Registers a callback target, scans a code URL, activates the code, and checks the verified
 * screen, the JSON message delivered to the callback, and the app returning to fcXsollaActivity.
 */
package io.seltavex.android.sdk.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class V1ScannerTest {

    @Test
    public void scannedCodeIsVerifiedAndItsResultReachesUnity() throws Exception {
        String out = AppHost.launch().run(
                "call io.seltavex.android.sdk.unity.SeltavexSdkPlayerActivity setUnityCallback Game OnCodeResult",
                "call io.seltavex.android.sdk.unity.SeltavexSdkPlayerActivity startScannerFromPlayerActivity",
                "scan https://pco.io/c/HH2G-EMS0-01",
                "screen",
                "tap activate_activatebtn",
                "screen");
        // The hyphens in the scanned HH2G-EMS0-01 are dropped, giving HH2GEMS001 in the result.
        // The screen shows it regrouped as HH2GE-MS001.
        assertTrue(out, out.contains("activate_codetext=HH2GE-MS001, activate_resulttext=Code verified, activate_activatebtn=Activate"));
        assertTrue(out, out.contains("UnitySendMessage Game.OnCodeResult {\"result\":\"succeeded\",\"action\":\"verify_code\","
                + "\"content\":{\"results_array\":[{\"code\":\"HH2GEMS001\",\"reward_id\":\"R100\",\"reward\":\"100 gems\",\"sku\":\"gems_100\"}]}}"));
        // After activation the scanner screens are gone, and the last screen is fcXsollaActivity.
        assertTrue(out, out.endsWith("screen: com.evtenix.fcXsollaActivity [hh2]\n"));
    }
}
