/*
 * Sends deep links and NFC tags into the app through AppHost and checks which scanner callbacks
 * reach the listener, and how NFC foreground rules switch the kind of dispatch. All three phases
 * run in one host session, so the listener set in the first phase is still in place for the later
 * ones.
 */
package io.seltavex.android.sdk.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class IntentHandlerTest {

    private static final String UNITY = "call io.seltavex.android.sdk.unity.SdkManagerUnity ";
    private static final String RULE = "call io.seltavex.android.sdk.content.SeltavexSdk addNFCForegroundRule ";

    @Test
    public void tagsAndLinksFromOutsideReachTheScannerListener() throws Exception {
        AppHost host = AppHost.launch();
        // with no listener and no activity left, a link starts the launcher and waits for one
        String out = host.run("back", "open pcohh2game://pco.io/?pco_sdk_act=webcode&pco_code=HH2SKIN001", "screen",
                UNITY + "setCodeScannerListener");
        // The link started fcXsollaActivity. The listener was set only after the link came in and
        // still received the code, with source 5 and the code taken from the pco_code parameter.
        assertTrue(out, out.contains("screen: com.evtenix.fcXsollaActivity"));
        assertTrue(out, out.contains("callback PCOCodeScannerListenerUnity.OnPCOCodeDetected({\"source\":5,"
                + "\"content\":\"pcohh2game:\\/\\/pco.io\\/?pco_sdk_act=webcode&pco_code=HH2SKIN001\",\"option\":0,\"code\":\"HH2SKIN001\"})"));

        // Pending codes are cleared between inputs so that each input is detected on its own.
        out = host.run(UNITY + "clearPendingCode",
                "nfc https://pco.io/c/HH2GEMS001", UNITY + "clearPendingCode",
                "open pcohh2game://promo/spring?x=1",
                "open pcohh2game://pco.io/?pco_sdk_act=webcode&pco_code=HH2GEMS002&pco_code_option=actbg_skipdetect");
        assertTrue(out, out.contains("nfc: foreground dispatch to fcXsollaActivity"));
        // A tag arrives with source 1 and carries its tag id.
        assertTrue(out, out.contains("OnPCOCodeDetected({\"source\":1,\"content\":\"https:\\/\\/pco.io\\/c\\/HH2GEMS001\",\"nfctagid\":"));
        // A link without a webcode action is reported as a link, not as a code.
        assertTrue(out, out.contains("OnPCOLinkDetected({\"source\":5,\"content\":\"pcohh2game:\\/\\/promo\\/spring?x=1\""));
        // background activation: no detect callback, the result comes instead
        assertTrue(out, out.contains("OnPCOCodeScannerFinished({\"resultCode\":1,\"errorCode\":0,"));
        assertTrue(out, !out.contains("\"code\":\"HH2GEMS002\"})"));

        // a rule for the whole class name turns foreground dispatch off; part of a name matches nothing
        out = host.run(RULE + "fcXsolla 0", "nfc https://pco.io/c/HH2GEMS003",
                RULE + "com\\.evtenix\\..* 0", "nfc https://pco.io/c/HH2GEMS003",
                RULE + "com\\.evtenix\\..* 2", "nfc https://pco.io/c/HH2GEMS003");
        // The expected order is foreground, then tag, then foreground dispatch. "fcXsolla" with 0
        // has no effect, the full-name pattern with 0 turns foreground dispatch off, and the same
        // pattern with 2 brings it back.
        int off = out.indexOf("nfc: tag dispatch");
        assertTrue(out, out.indexOf("nfc: foreground dispatch") < off && out.lastIndexOf("nfc: foreground dispatch") > off);
    }
}
