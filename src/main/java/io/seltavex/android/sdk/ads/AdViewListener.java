/*
 * Adapter for ad view events: each callback has an empty default, so a subclass overrides only the
 * events it needs.
 */
package io.seltavex.android.sdk.ads;

public abstract class AdViewListener {
    public void onAdViewLoaded(AdView adView) {
        return;
    }

    public void onAdViewFailedToLoad(AdView adView) {
        return;
    }

    public void onAdViewLeftApplication(AdView adView) {
        return;
    }

    public void onAdViewReturnedToApplication(AdView adView) {
        return;
    }
}
