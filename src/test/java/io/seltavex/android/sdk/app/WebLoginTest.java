/*
 * Starts the web login activity in the app host, takes the link that the page printed out of the
 * host's output, follows that link, and expects the SDK's current user to carry the name and token
 * that the login gives.
 */
package io.seltavex.android.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import io.seltavex.android.sdk.content.SeltavexSdkInter;

@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {

    @Test
    public void webLoginTestPageLinkLogsTheUserIn() throws Exception {
        AppHost host = AppHost.launch();
        String out = host.run("start io.seltavex.android.sdk.app.WebLoginActivity");
        Matcher link = Pattern.compile("web: link (\\S+)").matcher(out);
        // Passing the output as the message shows the whole transcript when no link was printed.
        assertTrue(out, link.find());
        host.run("link " + link.group(1));
        assertEquals("YourName", SeltavexSdkInter.getCurrentUser().getUserName());
        assertEquals("1234", SeltavexSdkInter.getCurrentUser().getAccessToken());
    }
}
