/*
 * Tests AdView created from XML attributes and from code, a reload after a page error, the
 * AdViewUnity bridge commands including a link that leaves the app and comes back, and how AdSize
 * parses size strings. Listener events and bridge callbacks are read after host.run, which lets
 * the host process the pending work first. The first test shares one host and activity across all
 * its steps.
 */
package io.seltavex.android.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import io.seltavex.android.sdk.R;
import io.seltavex.android.sdk.content.SeltavexSdk;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    private static final String AD = "call io.seltavex.android.sdk.unity.ads.AdViewUnity ";

    @Test
    public void bannerLoadsAndItsLinkLeavesAndReturnsToTheApp() throws Exception {
        AppHost host = AppHost.launch();
        // The views are attached to the activity the SDK reports as topmost in the launched host.
        Activity activity = SeltavexSdk.getTopActivity(false);
        final List<String> events = new ArrayList<>();
        AdViewListener listener = new AdViewListener() {
            @Override
            public void onAdViewLoaded(AdView adView) {
                events.add("loaded " + adView.getAdUnitId());
            }
        };
        // from XML attributes
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.pcoAdUnitId, "unit-xml").addAttribute(R.attr.pcoAdSize, "BANNER").build();
        AdView fromXml = new AdView(activity, attrs);
        // The "BANNER" attribute value produces a size of TYPE_BANNER.
        assertEquals(AdSize.TYPE_BANNER, fromXml.getAdSize().getType());
        fromXml.setAdListener(listener);
        activity.addContentView(fromXml, new android.view.ViewGroup.LayoutParams(-2, -2));
        fromXml.loadAd();
        // from code, but with no unit id: nothing loads
        AdView noUnit = new AdView(activity);
        noUnit.setAdSize(new AdSize(320, 50));
        noUnit.setAdListener(listener);
        noUnit.loadAd();
        host.run("screen");
        assertEquals(List.of("loaded unit-xml"), events);
        // The view with no unit id produced no loaded event and is not left loading.
        assertFalse(noUnit.isLoading());

        // a load that failed with a page still started does not hold up the next one
        fromXml.loadAd();
        // The WebView is the ad view's first child. Its client is called directly to simulate a
        // page that started and then failed to connect.
        WebView web = (WebView) fromXml.getChildAt(0);
        shadowOf(web).getWebViewClient().onPageStarted(web, "about:blank", null);
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "failed", "about:blank");
        // The load after the failure goes through and gives a second loaded event.
        fromXml.loadAd();
        host.run("screen");
        assertEquals(List.of("loaded unit-xml", "loaded unit-xml"), events);

        String out = host.run("new io.seltavex.android.sdk.unity.ads.AdViewUnity activity", AD + "createBottomBanner pub-1",
                AD + "loadAd", AD + "hide", AD + "show", AD + "setPosXY 10 20", AD + "getPosY");
        assertTrue(out, out.contains("callback AdListenerUnity.onAdViewLoaded()"));
        // getPosY returns 20, the y value set by setPosXY just before it.
        assertTrue(out, out.contains("getPosY\n= 20"));
        fromXml.destroy();
        // The link leaves the app through a VIEW intent and "back" returns to it. The transcript
        // shows each callback just before or after the step that triggers it.
        out = host.run("link https://shop.example/collections/geek", "back", AD + "destroy", "screen");
        assertTrue(out, out.contains("callback AdListenerUnity.onAdViewLeftApplication()\nintent leaves the app: android.intent.action.VIEW https://shop.example/collections/geek"));
        assertTrue(out, out.contains("host: back to the app\ncallback AdListenerUnity.onAdViewReturnedToApplication()"));
    }

    @Test
    public void sizeIsABannerOrWidthByHeight() {
        // Lowercase "banner" and an uppercase "X" separator are both accepted.
        assertEquals(AdSize.TYPE_BANNER, AdSize.create("banner").getType());
        AdSize size = AdSize.create("320X50");
        assertEquals(AdSize.TYPE_NORMAL, size.getType());
        assertEquals(320, size.getWidth());
        assertEquals(50, size.getHeight());
        // null comes back for a word other than banner, a missing height, a width too large for an
        // int, and a null string.
        assertEquals(null, AdSize.create("NORMAL"));
        assertEquals(null, AdSize.create("320x"));
        assertEquals(null, AdSize.create("99999999999x50"));
        assertEquals(null, AdSize.create(null));
    }
}
