/*
 * Finishes on its first resume, so it does not stay on screen.
 */
package io.seltavex.android.sdk.app;

import android.app.Activity;

public class NoDisplayActivity extends Activity {
	private static final String LOG_TAG = NoDisplayActivity.class.getSimpleName();

	@Override
	protected void onResume() {
		super.onResume();
		finish();
	}
}
