package io.seltavex.android.sdk.unity.ads;

/**
 * Receives ad events from an AdView for Unity
 */
public interface AdListenerUnity{
    /**
     * Called when an ad is loaded and ready to be displayed.
     */
    void onAdViewLoaded();

    /**
     * Called when an ad request failed.
     */
    void onAdViewFailedToLoad();

    /**
     * Called when ad navigation started.
     */
    void onAdViewLeftApplication();

    /**
     * Called when ad navigation ended.
     */
    void onAdViewReturnedToApplication();
}
