/*
 * Starts QRCodeCaptureActivity with request code 5 over fcXsollaActivity and scans some text. It
 * checks that the result is RESULT_OK (-1) with SCAN_RESULT holding the text, and that
 * fcXsollaActivity is showing afterwards.
 */
package com.pelvirel.android.qrcode;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class QRCodeCaptureTest {

    @Test
    public void scannedTextIsTheResult() throws Exception {
        String out = AppHost.launch().run("start com.pelvirel.android.qrcode.QRCodeCaptureActivity 5", "screen", "scan hello world", "screen");
        assertTrue(out, out.contains("result 5 to fcXsollaActivity: -1 [SCAN_RESULT=hello world]"));
        assertTrue(out, out.endsWith("screen: com.evtenix.fcXsollaActivity [hh2]\n"));
    }
}
