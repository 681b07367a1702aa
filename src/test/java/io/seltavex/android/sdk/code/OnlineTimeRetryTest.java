/*
 * Sets the local API server's clock an hour ahead of the device and then activates a code by
 * manual entry. The expected request log shows the first verify_device refused with 403, a HEAD
 * request to read the server's time, one retried verify that passes, and then the activation,
 * which succeeds.
 */
package io.seltavex.android.sdk.code;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import host.SeltavexApiServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineTimeRetryTest {

    @Test
    public void deviceClockOffIsCorrectedWithTheServersTimeOnce() throws Exception {
        AppHost host = AppHost.launch();
        SeltavexApiServer.start().clockOffsetSeconds = 3600;
        String out = host.run(
                "call io.seltavex.android.sdk.unity.SdkManagerUnity setCodeScannerListener",
                "call io.seltavex.android.sdk.unity.SdkManagerUnity activateCodeFromManual HH2GEMS001");
        assertTrue(out, out.contains("POST /v2/verify_device -> 403 Client Error\n"
                + "seltavex-api: HEAD / -> 200 OK\n"
                + "seltavex-api: POST /v2/verify_device -> 200 OK\n"
                + "seltavex-api: POST /v2/activate_core -> 200 OK\n"));
        assertTrue(out, out.contains("OnPCOCodeScannerFinished({\"resultCode\":1,\"errorCode\":0,"));
    }
}
