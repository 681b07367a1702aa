/*
 * Launches the app through AppHost and calls fcXsollaActivity.OpenShop with a token. It checks
 * that an unpaid form answers Unity only with Request_Error and never with Request_OK.
 */
package com.evtenix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.AppHost;
import host.HostInstrumentation;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostInstrumentation.class)
public class PaymentFormJobTest {

    @Test
    public void theUnpaidFormReportsRequestErrorToUnity() throws Exception {
        String out = AppHost.launch().run("call com.evtenix.fcXsollaActivity OpenShop activity token123 true", "screen");
        assertTrue(out, out.contains("UnitySendMessage XsollaObject.Request_Error XError: not paid"));
        assertFalse(out, out.contains("Request_OK"));
        // Because screen is the last command, endsWith shows that fcXsollaActivity [hh2] is on
        // screen after the error.
        assertTrue(out, out.endsWith("screen: com.evtenix.fcXsollaActivity [hh2]\n"));
    }
}
