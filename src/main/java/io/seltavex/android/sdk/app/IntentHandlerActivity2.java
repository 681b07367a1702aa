/*
 * Reads a deep link after the parent has initialized the SDK. A URI with the expected host, a
 * result of "succeeded" and a last path segment of "login" sets a current user from its name and
 * authtoken parameters, marked as a web source. Parse errors are logged and then the activity
 * finishes.
 */
package io.seltavex.android.sdk.app;

import android.content.Intent;
import android.net.Uri;

import com.pelvirel.android.util.MEKLog;

import io.seltavex.android.sdk.content.SeltavexSdkInter;
import io.seltavex.android.sdk.content.SeltavexUser;

public class IntentHandlerActivity2 extends IntentHandlerActivity {
	private static final String LOG_TAG = IntentHandlerActivity2.class.getSimpleName();

	@Override
	protected void onResume() {
		super.onResume();
		try {
			Intent intent = getIntent();
			Uri uri = intent.getData();
			// An intent with no data has nothing to parse and just finishes.
			if (uri != null) {
				MEKLog.i(LOG_TAG, "Get intent data: " + uri.toString());

				if ("pco.io".equals(uri.getHost())) {
					String path = uri.getLastPathSegment();
					String res = uri.getQueryParameter("result");
					if ("succeeded".equals(res)) {
						// Only the result of a login that this app started signs a user in.
						if ("login".equals(path) && SeltavexSdkInter.takeLoginRequest()) {
							String name = uri.getQueryParameter("name");
							String token = uri.getQueryParameter("authtoken");
							SeltavexUser user = new SeltavexUser(name, token, SeltavexUser.SOURCE_WEB);
							SeltavexSdkInter.setCurrentUser(user);
						}
					}
				}
			}
		} catch (Exception e) {
			MEKLog.e(LOG_TAG, "parse intent data error: ", e);
		}
		finish();
	}

}
