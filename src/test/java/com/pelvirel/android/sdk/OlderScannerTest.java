/*
 * Runs three scans through the older ScannerActivity with a Unity callback. A valid code goes
 * through device verification and activation and returns its reward, an unknown code ends in a
 * server error, and back cancels the scan. Afterwards an alarm is set to check that it still
 * fires.
 */
package com.pelvirel.android.sdk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class OlderScannerTest {

    private static final String SCANNER = "call com.pelvirel.android.sdk.ScannerActivity ";

    @Test
    public void scannedCodeIsValidatedAndItsRewardReturned() throws Exception {
        String out = AppHost.launch().run(
                SCANNER + "setUnityCallback Game OnScanResult",
                SCANNER + "startActivityFromActivity activity 7",
                "scan https://pco.io/c/HH2G-EMS0-01",
                SCANNER + "startActivityFromActivity activity 7",
                "scan NOSUCHCODE",
                SCANNER + "startActivityFromActivity activity 7",
                "back",
                "wait 3000",
                "call com.evtenix.unitygcmplugin.UnityAlarmRegister SetAlarm 1 Gems Ready Collect",
                "wait 2000");
        // Unity is told willShowScanner before the scanner appears.
        assertTrue(out, out.contains("UnitySendMessage Game.OnScanResult {\"event\":\"willShowScanner\"}"));
        // Verification is logged directly before activation, and both calls return 200.
        assertTrue(out, out.contains("POST /verify_device -> 200 OK\nseltavex-api: POST /v1/activate_core -> 200 OK\n"));
        // The message keeps the scanned URL, while raw_code drops the prefix and the dashes:
        // HH2G-EMS0-01 becomes HH2GEMS001.
        String succeeded = "{\"result\":\"succeeded\",\"message\":\"https:\\/\\/pco.io\\/c\\/HH2G-EMS0-01\",\"type\":\"qrcode\","
                + "\"user_id\":\"android|unknown|null\",\"raw_code\":\"HH2GEMS001\",\"validation_rewardid\":\"R100\","
                + "\"validation_reward\":\"100 gems\",\"validation_sku\":\"gems_100\"";
        assertTrue(out, out.contains("UnitySendMessage Game.OnScanResult " + succeeded));
        // The same JSON goes to Unity and is also the RESULT_OK result for request code 7.
        assertTrue(out, out.contains("result 7 to fcXsollaActivity: -1 [INTENT_EXTRA_KEY_RESULT=" + succeeded));
        // The unknown code gives error_code 4 with server error, and cancelling with back gives
        // error_code 1.
        assertTrue(out, out.contains("UnitySendMessage Game.OnScanResult {\"result\":\"failed\",\"error_code\":4,\"error_message\":\"server error.\""));
        assertTrue(out, out.contains("UnitySendMessage Game.OnScanResult {\"result\":\"failed\",\"error_code\":1,\"error_message\":\"user cancelled.\"}"));
        // The transcript ends with the alarm's notification, so the alarm set for 1 second fired
        // within the 2000 ms wait.
        assertTrue(out, out.endsWith("notification: Gems | Collect\n"));
    }
}
