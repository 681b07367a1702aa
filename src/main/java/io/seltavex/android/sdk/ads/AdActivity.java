/*
 * Opens the ad URL from its launch intent in an external viewer. When the user comes back, it
 * tells AdViewManager that the ad view named by the key extra has returned, then closes.
 */
package io.seltavex.android.sdk.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class AdActivity extends Activity {
    private String url_;
    private String viewKey_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        this.url_ = intent.getStringExtra(AdViewManager.EXTRA_URL);
        this.viewKey_ = intent.getStringExtra(AdViewManager.EXTRA_ADVIEW_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (this.url_ != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url_));
                startActivity(intent);
                // Clearing the URL makes the next onResume, which runs after the user leaves the
                // viewer, take the return branch instead of opening the link again.
                this.url_ = null;
            } else {
                AdViewManager.getInstance().adViewReturnToApplication(this.viewKey_);
                finish();
            }
        } catch (Exception e) {
            finish();
        }
    }
}
