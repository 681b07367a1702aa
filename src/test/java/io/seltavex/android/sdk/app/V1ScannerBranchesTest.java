/*
 * Goes through the scanner's failure paths in one script, then a scan with no active network. The
 * result listener is registered first, so the missing onCodeResultReturned shows that none of
 * these paths sent a result.
 */
package io.seltavex.android.sdk.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class V1ScannerBranchesTest {

    private static final String START = "call io.seltavex.android.sdk.unity.SeltavexSdkPlayerActivity startScannerFromPlayerActivity";

    @Test
    public void typedCodesFailuresRetryDuplicatesAndNoNetwork() throws Exception {
        AppHost host = AppHost.launch();
        // The commands run in order in one host session, so each step starts from the screen the
        // previous step left.
        String out = host.run(
                "call io.seltavex.android.sdk.unity.SeltavexSdkPlayerActivity setCodeResultListener",
                START,
                // a typed code that was activated already
                "tap scanner_entercodebtn",
                "type scanner_inputcodeedit HH2USED001",
                "tap scanner_inputdonebtn",
                "screen",
                // the same code again while its screen is up; the scanner closes
                START,
                "scan HH2USED001",
                // retry goes back to scanning; an unknown code
                "tap activate_retrybtn",
                "scan NOSUCHCODE",
                "screen",
                "back");
        // The code is displayed split into groups of five with a hyphen: HH2USED001 appears as
        // HH2US-ED001.
        assertTrue(out, out.contains("activate_codetext=HH2US-ED001, activate_resulttext=Failed, activate_retrybtn=Retry"));
        assertTrue(out, out.contains("toast: This code is being handled already"));
        assertTrue(out, out.contains("activate_codetext=NOSUC-HCODE, activate_resulttext=Invalid code, activate_retrybtn=Retry"));
        // a failed or cancelled activation sends no result
        assertFalse(out, out.contains("onCodeResultReturned"));

        // With the active network removed, the next scan shows an error dialog and no activation
        // screen.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        out = host.run(START, "scan HH2GEMS001", "screen");
        assertTrue(out, out.contains("screen: io.seltavex.android.sdk.app.AlertDialogActivity [alertdialog_title=Seltavex error, "
                + "alertdialog_text=No network connection. Please connect and try again., alertdialog_positivebtn=OK]"));
    }
}
