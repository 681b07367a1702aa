/*
 * Initializes the SDK with this activity before resuming, then finishes at once without showing a
 * screen.
 */
package io.seltavex.android.sdk.app;

import android.app.Activity;

import io.seltavex.android.sdk.content.SeltavexSdk;

public class IntentHandlerActivity extends Activity {
	private static final String LOG_TAG = IntentHandlerActivity.class.getSimpleName();

	@Override
	protected void onResume() {
		SeltavexSdk.initialize(this);
		super.onResume();
		finish();
	}

}
