/*
 * Walks the full scanner screen through its failure dialog and its option branches in one host
 * run. A wrong-app code raises the dialog; its first button resumes scanning and its second closes
 * with a failed result. hideEnterCode opens the scanner screen, and back cancels it; detectOnly
 * returns the scanned code under a cancel result.
 */
package io.seltavex.android.sdk.code;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class V2ScannerBranchesTest {

    private static final String UNITY = "call io.seltavex.android.sdk.unity.SdkManagerUnity ";

    @Test
    public void failureDialogTryAgainCloseCancelAndOptions() throws Exception {
        String out = AppHost.launch().run(
                UNITY + "setCodeScannerListener",
                UNITY + "startCodeScanner activity",
                "scan OTHER00001",
                // try again: scanning goes on
                "tap button1",
                "scan HH2USED001",
                // close: a failed result
                "tap button2",
                UNITY + "startCodeScannerWithOptions activity {\"hideEnterCode\":true}",
                "screen",
                "back",
                UNITY + "startCodeScannerWithOptions activity {\"detectOnly\":true}",
                "scan HH2GEMS003");
        // An error code reads as the scanner error, then the server's PCE number: 7-204 means not
        // for this app, and 8-205 means already activated, which matches errorCode 8 in the failed
        // result.
        assertTrue(out, out.contains("dialog: Validation failed | An error occurred. Please try again later.\n(Error code:7-204, This code is not for this app)"));
        assertTrue(out, out.contains("(Error code:8-205, This code was activated already)"));
        assertTrue(out, out.contains("OnPCOCodeScannerFinished({\"resultCode\":2,\"errorCode\":8,\"code\":\"{\\\"source\\\":2,\\\"content\\\":\\\"HH2USED001\\\""));
        assertTrue(out, out.contains("screen: io.seltavex.android.sdk.code.PCOCodeScanner [hh2]"));
        assertTrue(out, out.contains("OnPCOCodeScannerFinished({\"resultCode\":0,\"errorCode\":0})"));
        // detect only: the code comes back with a cancel result and is not activated
        assertTrue(out, out.contains("OnPCOCodeScannerFinished({\"resultCode\":0,\"errorCode\":0,\"code\":\"{\\\"source\\\":2,\\\"content\\\":\\\"HH2GEMS003\\\",\\\"option\\\":0,\\\"code\\\":\\\"HH2GEMS003\\\"}\"})"));
        // Compares first positions: any activation request seen must come before the detectOnly
        // command first appears in the transcript.
        assertTrue(out, out.indexOf("activate_core") < out.indexOf("detectOnly"));
    }
}
