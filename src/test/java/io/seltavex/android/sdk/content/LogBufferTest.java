/*
 * Starts the log buffer, changes the language so that a line is logged, and shows the buffer in a
 * dialog titled Log. The dialog text must begin with entry #0 and must hold the line about the
 * language change, with its info level and tag.
 */
package io.seltavex.android.sdk.content;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LogBufferTest {

    @Test
    public void dialogShowsTheLinesLoggedSinceTheBufferStarted() throws Exception {
        String out = AppHost.launch().run(
                "call io.seltavex.android.sdk.content.SeltavexSdkExtend startLogBuffer",
                "call io.seltavex.android.sdk.unity.SdkManagerUnity setResourceLocale activity ja",
                "call io.seltavex.android.sdk.content.SeltavexSdkExtend showLogBufferInActivity activity Log");
        assertTrue(out, out.contains("dialog: Log | #0 "));
        assertTrue(out, out.contains(" I/SeltavexSdk: SDK language is changed to: ja\n"));
    }
}
