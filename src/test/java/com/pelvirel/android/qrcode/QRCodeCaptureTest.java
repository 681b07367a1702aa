package com.pelvirel.android.qrcode;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import io.seltavex.android.sdk.content.SeltavexSdk;

@RunWith(RobolectricTestRunner.class)
public class QRCodeCaptureTest {

    @Test
    public void scannedTextIsTheResult() throws Exception {
        AppHost host = AppHost.launch();
        SeltavexSdk.getTopActivity(false).startActivityForResult(new Intent(SeltavexSdk.getApplication(), QRCodeCaptureActivity.class), 5);
        String out = host.run("screen", "scan hello world", "screen");
        assertTrue(out, out.contains("result 5 to fcXsollaActivity: -1 [SCAN_RESULT=hello world]"));
        assertTrue(out, out.endsWith("screen: com.evtenix.fcXsollaActivity [hh2]\n"));
    }
}
