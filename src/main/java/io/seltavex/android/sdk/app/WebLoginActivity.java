/*
 * Shows a page with one link on the app's custom scheme. A tap on that link marks a login as
 * requested and hands the link to the system, which lets the deep-link handler sign the user in.
 */
package io.seltavex.android.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvirel.android.util.MEKActivityHelper;

import io.seltavex.android.sdk.content.SeltavexSdkInter;

@Deprecated
public class WebLoginActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MEKActivityHelper.getIdentifier(WebLoginActivity.this, "layout", "pco_activity_login"));

		// The link uses the host, path and query names that IntentHandlerActivity2 parses.
		String loginUrl = getScheme() + "://pco.io/login?result=succeeded&authtoken=1234&name=YourName";
		String html = "<p><a href=\"" + loginUrl + "\">" + loginUrl + "</a></p>";

		WebView webview = findViewById(MEKActivityHelper.getIdentifier(WebLoginActivity.this, "id", "webview"));
		webview.setWebViewClient(new MyWebViewClient());
		webview.loadData(html, "text/html", "utf-8");

	}

	private String getScheme() {
		// The scheme is "pco" followed by the app id.
		return "pco" + SeltavexSdkInter.getPcoAppId();
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (Uri.parse(url).getScheme().equals(getScheme())) {
				// This page is a login of the app, so its link is awaited.
				SeltavexSdkInter.setLoginRequested(true);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				WebLoginActivity.this.finish();
				return true;
			}
			// Links on any other scheme return false, so the WebView loads them itself.
			return false;
		}
	}
}
