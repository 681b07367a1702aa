/*
 * Opens promotion popups through the Unity manager and checks the page request, the popup's look,
 * its web view rules and the status that the promotion listener gets on each way out. The first
 * run checks the query and the background color. The second run closes popups with the cancel
 * button, with a close link, and with back after a page that cannot load.
 */
package io.seltavex.android.sdk.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.web.PCOWebViewContainer;

@RunWith(RobolectricTestRunner.class)
public class PromotionPopupTest {

    private static final String UNITY = "call io.seltavex.android.sdk.unity.SdkManagerUnity ";

    @Test
    public void pageLoadsWithItsParametersAndTheListenerGetsTheStatus() throws Exception {
        AppHost host = AppHost.launch();
        String out = host.run(UNITY + "setPromotionListener",
                UNITY + "showPromotionPopup activity {\"url\":\"http://127.0.0.1:18765/pages/news\",\"params\":{\"x\":\"a b\"},\"ui\":{\"screen_bgcolor\":\"#102030\"}}");
        assertTrue(out, out.contains("web: http://127.0.0.1:18765/pages/news?"));
        // Extra params are form-encoded, so the space in a b becomes a plus, and the SDK adds the
        // app id, the SDK version and the device id.
        assertTrue(out, out.contains("&x=a+b&") && out.contains("pco_appid=hh2game") && out.contains("pco_sdk=2.0.0") && out.contains("pco_devid="));
        // The view id is looked up by name in the app package's resources, so it matches the host
        // app's layout.
        View root = SeltavexSdk.getTopActivity(false).findViewById(SeltavexSdk.getApplication().getResources()
                .getIdentifier("web_rootview", "id", "com.evtenix.hh2"));
        // The #102030 color comes back opaque, with alpha FF.
        assertEquals(0xFF102030, ((ColorDrawable) root.getBackground()).getColor());
        // a window that the page opens with no link tapped opens nothing
        WebView web = (WebView) ((ViewGroup) root.findViewById(SeltavexSdk.getApplication().getResources()
                .getIdentifier("webviewcontainer", "id", "com.evtenix.hh2"))).getChildAt(0);
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, null));
        // a container reloaded before its first load loads the page
        assertTrue(new PCOWebViewContainer(root.getContext()).reloadUrl("http://127.0.0.1:18765/pages/news"));

        out = host.run("tap control_cancelbtn",
                UNITY + "showPromotionPopup activity {\"url\":\"http://127.0.0.1:18765/pages/news\"}", "link close",
                UNITY + "showPromotionPopup activity {\"url\":\"http://127.0.0.1:1/none\"}", "screen", "back");
        // The cancel button and the close link both give status 1, while back gives status 2.
        assertTrue(out, out.contains("> tap control_cancelbtn\ncallback PCOPromotionListenerUnity.OnPCOPromotionActivityStop({\"status\":1})"));
        assertTrue(out, out.contains("> link close\ncallback PCOPromotionListenerUnity.OnPCOPromotionActivityStop({\"status\":1})"));
        // The unreachable address shows the load-failure text in the popup's control text view.
        assertTrue(out, out.contains("control_text=The page could not be loaded."));
        assertTrue(out, out.contains("> back\ncallback PCOPromotionListenerUnity.OnPCOPromotionActivityStop({\"status\":2})"));
    }
}
