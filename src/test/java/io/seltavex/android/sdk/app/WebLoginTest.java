package io.seltavex.android.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;
import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.content.SeltavexSdkInter;

@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {

    @Test
    public void webLoginTestPageLinkLogsTheUserIn() throws Exception {
        AppHost host = AppHost.launch();
        Application app = RuntimeEnvironment.getApplication();
        app.startActivity(new Intent(app, WebLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run("screen");
        WebView webView = (WebView) SeltavexSdk.getTopActivity(false).findViewById(app.getResources().getIdentifier("webview", "id", app.getPackageName()));
        String page = shadowOf(webView).getLastLoadData().data;
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, link.find());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
        host.run("screen");
        assertEquals("YourName", SeltavexSdkInter.getCurrentUser().getUserName());
        assertEquals("1234", SeltavexSdkInter.getCurrentUser().getAccessToken());
    }
}
