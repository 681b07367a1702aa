/*
 * Process-wide registry that opens AdActivity for a tapped ad link and routes the later return to
 * the right AdView. Each view is stored under a random string key, which travels in the intent
 * extras; a view already in the map keeps its existing key. Looking up a key on return also
 * removes it, so each key works once.
 */
package io.seltavex.android.sdk.ads;

import android.content.Context;
import android.content.Intent;

import com.pelvirel.android.util.MEKLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AdViewManager {

    private static AdViewManager instance_ = null;

    private ConcurrentHashMap<String, AdView> adViewMap_;

    public static AdViewManager getInstance() {
        if (instance_ == null) {
            instance_ = new AdViewManager();
        }
        return instance_;
    }

    private AdViewManager() {
        adViewMap_ = new ConcurrentHashMap<>();
    }

    protected final static String EXTRA_ADVIEW_KEY = "io.seltavex.android.sdk.ads.extra.AdViewKey";
    protected final static String EXTRA_URL = "io.seltavex.android.sdk.ads.extra.Url";

    /**
     * Returns true only if startActivity returned without throwing. Any exception is logged and
     * yields false, which AdView treats as not having left.
     */
    public boolean adViewLeftApplication(AdView adView, String url) {
        try {
            Context context = adView.getContext();
            Intent intent = new Intent(context, AdActivity.class);
            intent.putExtra(EXTRA_URL, url);
            String key = registerAdView(adView);
            intent.putExtra(EXTRA_ADVIEW_KEY, key);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            MEKLog.e("AdViewManager", "error on adview left application:", ex);
        }
        return false;
    }

    /**
     * An unknown or already used key is ignored.
     */
    public void adViewReturnToApplication(String key) {
        AdView adView = adViewMap_.get(key);
        if (adView != null) {
            adViewMap_.remove(key);
            adView.returnToApplication();
        }
    }

    private String getKeyForAdView(AdView adView) {
        String key = null;
        for (Map.Entry<String, AdView> e : adViewMap_.entrySet()) {
            if (e.getValue() == adView) {
                key = e.getKey();
                break;
            }
        }
        return key;
    }

    /**
     * Reuses the key of an entry holding this same view, compared by identity. Otherwise it draws
     * keys such as 0.12345678 from Math.random until it finds one not in the map.
     */
    private String registerAdView(AdView adView) {

        String key = getKeyForAdView(adView);

        if (key == null) {
            do {
                key = String.format("%1$.8f", Math.random());
            } while (adViewMap_.containsKey(key));

            adViewMap_.put(key, adView);
        }

        return key;
    }
}
