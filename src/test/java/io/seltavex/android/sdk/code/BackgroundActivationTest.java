/*
 * Drives the Unity manager through one host run to check codes that are held or activated with no
 * scanner screen. A detect-only scan leaves its code pending, where it can be read, activated or
 * cleared, while manual and Bluetooth codes are activated directly. The assertions then look in
 * the shared transcript for each call's printed return value and each listener callback.
 */
package io.seltavex.android.sdk.code;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class BackgroundActivationTest {

    private static final String UNITY = "call io.seltavex.android.sdk.unity.SdkManagerUnity ";

    @Test
    public void pendingManualAndBluetoothCodesAreActivatedWithoutAScreen() throws Exception {
        String out = AppHost.launch().run(
                UNITY + "setCodeScannerListener",
                UNITY + "startCodeScannerWithOptions activity {\"detectOnly\":true}",
                "scan HH2SKIN001",
                UNITY + "hasPendingCode",
                UNITY + "getPendingCode",
                UNITY + "activatePendingCode",
                UNITY + "hasPendingCode",
                UNITY + "activateCodeFromManual HH2GEMS003",
                UNITY + "activateCodeFromBluetooth HH2SKIN002",
                UNITY + "startCodeScannerWithOptions activity {\"detectOnly\":true}",
                "scan HH2GEMS001",
                UNITY + "clearPendingCode",
                UNITY + "hasPendingCode");
        // The first hasPendingCode, right after the detect-only scan, must answer true; the last
        // one, after clearPendingCode, is checked by endsWith below.
        assertTrue(out, out.contains("hasPendingCode\n= true\n"));
        assertTrue(out, out.contains("getPendingCode\n= {\"source\":2,\"content\":\"HH2SKIN001\",\"option\":0,\"code\":\"HH2SKIN001\"}"));
        assertTrue(out, out.contains("OnPCOCodeScannerFinished({\"resultCode\":1,\"errorCode\":0,\"code\":\"{\\\"source\\\":2,\\\"content\\\":\\\"HH2SKIN001\\\""));
        assertTrue(out, out.contains("activatePendingCode\n= true\n"));
        // Source numbers tell the inputs apart: 2 for the scan, 6 for the manual entry and 7 for
        // Bluetooth.
        assertTrue(out, out.contains("OnPCOCodeScannerFinished({\"resultCode\":1,\"errorCode\":0,\"code\":\"{\\\"source\\\":6,\\\"content\\\":\\\"HH2GEMS003\\\""));
        assertTrue(out, out.contains("OnPCOCodeScannerFinished({\"resultCode\":1,\"errorCode\":0,\"code\":\"{\\\"source\\\":7,\\\"content\\\":\\\"HH2SKIN002\\\""));
        // clearPendingCode returns the code it dropped, which here is the second detect-only scan.
        assertTrue(out, out.contains("clearPendingCode\n= {\"source\":2,\"content\":\"HH2GEMS001\""));
        assertTrue(out, out.endsWith("hasPendingCode\n= false\n"));
    }
}
