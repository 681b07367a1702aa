/*
 * Follows a browser login. loginUser opens a login page through a VIEW intent, the browser returns
 * a deep link that carries a token, and later code activations use that token. The test then
 * checks logout, a login link the app did not ask for, and a token the server rejects.
 */
package io.seltavex.android.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import io.seltavex.android.sdk.content.SeltavexSdkInter;

@RunWith(RobolectricTestRunner.class)
public class UserLoginTest {

    private static final String START = "call io.seltavex.android.sdk.unity.SeltavexSdkPlayerActivity startScannerFromPlayerActivity";
    private static final String INTER = "call io.seltavex.android.sdk.content.SeltavexSdkInter ";

    @Test
    public void loginPageIssuesATokenThatActivationUsesUntilLogout() throws Exception {
        AppHost host = AppHost.launch();
        String out = host.run(START, "scan HH2GEMS001", INTER + "loginUser");
        assertTrue(out, out.contains("intent leaves the app: android.intent.action.VIEW http://127.0.0.1:18765/sdk_login?"));
        // The link is captured from the browser's output so that later steps can open it again.
        Matcher link = Pattern.compile("browser: link (pcohh2game://pco\\.io/login\\?result=succeeded&name=player&authtoken=\\w+)").matcher(out);
        assertTrue(out, link.find());

        out = host.run("open " + link.group(1), "tap activate_activatebtn", START, "scan HH2GEMS002", "screen");
        // Opening the captured link signs in the user "player".
        assertEquals("player", SeltavexSdkInter.getCurrentUser().getUserName());
        // the token stands in for device verification
        assertFalse(out, out.contains("verify_device"));
        assertTrue(out, out.contains("activate_core -> 200 OK"));
        assertTrue(out, out.contains("activate_resulttext=Code verified"));

        // "back" closes the activation screen before the user logs out.
        host.run("back", INTER + "logoutUser");
        assertFalse(SeltavexSdkInter.isLogin());

        // a login link that the app did not ask for signs no one in
        host.run("open " + link.group(1));
        assertFalse(SeltavexSdkInter.isLogin());

        // a token that the server does not know logs the user out
        out = host.run(INTER + "loginUser", "open pcohh2game://pco.io/login?result=succeeded&name=player&authtoken=unknown", START, "scan HH2GEMS003", "screen");
        // The rejected token fails the activation with "Authentication failed" and also ends the
        // session.
        assertTrue(out, out.contains("activate_resulttext=Authentication failed"));
        assertFalse(SeltavexSdkInter.isLogin());
    }
}
