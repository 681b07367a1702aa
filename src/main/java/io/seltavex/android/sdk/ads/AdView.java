/*
 * Hosts one WebView child that shows a banner ad, and tracks its lifecycle with a small state
 * machine. init sets the state to initialized, loadAd sets it to loading, the WebViewClient's page
 * callbacks set it to completed or failed, and destroy ends it for good. loadAd does nothing until
 * an ad unit id and an ad size are set, either from XML attributes or from the one-time setters.
 * During a load, each started page URL is recorded, and the load completes only after every
 * started page has finished. Tapped links never load in place; AdViewManager opens a separate
 * activity for them and later reports the return.
 */
package io.seltavex.android.sdk.ads;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKStringHelper;

import io.seltavex.android.sdk.R;

import java.util.ArrayList;
import java.util.Random;

public class AdView extends ViewGroup {
    public static final String AD_UNIT_ID_TEST = "io.seltavex.ads.ad_unit_id.test.banner";
    private static final String TAG = AdView.class.getSimpleName();

    /**
     * Values of the state field. Only the loading state accepts load results, and only the
     * completed state accepts leave or return events.
     */
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_LOADING = 2;
    private static final int STATE_LOADCOMPLETED = 3;
    private static final int STATE_LOADFAILED = 4;
    private static final int STATE_DESTROYED = 5;

    private String mAdUnitId;
    private AdSize mAdSize;
    private AdViewListener mAdViewListener;

    /**
     * Code of the last failed load: 1 when a page finishes that was never seen starting, 3 on a
     * WebView error. A successful load resets it to 0.
     */
    private int mErrorCode;
    private int state;

    private AdWebView mWebView;
    private AdWebViewClient mWebViewClient;

    /**
     * Set when a load succeeds and cleared by the WebView's first draw while still completed;
     * onDraw is the only place that reads it.
     */
    private boolean mWaitingForFirstShow;

    public AdView(Context context) {
        super(context);
        init(context);
    }

    public AdView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public AdView(Context context, AttributeSet attr, int defStyle) {

        super(context, attr, defStyle);

        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attr, R.styleable.AdView, defStyle, 0);

        // The TypedArray is recycled in finally, so it is released even if AdSize.create throws.
        try {
            mAdUnitId = a.getString(R.styleable.AdView_pcoAdUnitId);
            mAdSize = AdSize.create(a.getString(R.styleable.AdView_pcoAdSize));
        } finally {
            a.recycle();
        }
        init(context);
    }

    /**
     * Both constructor paths use this. JavaScript is turned on because the banner's label toggles
     * its width with an inline script.
     */
    private void init(Context context) {
        mWebView = new AdWebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        addView(mWebView);
        mWebViewClient = new AdWebViewClient();
        mWebView.setWebViewClient(mWebViewClient);
        state = STATE_INITIALIZED;
    }


    /**
     * Sizes this view to its largest visible child, at least the suggested minimum, then lets
     * resolveSizeAndState fit that to the parent's spec. The combined child state carries a
     * too-small flag upward, with the height bits shifted into the height position.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();

        int maxHeight = 0;
        int maxWidth = 0;
        int childState = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
                childState = combineMeasuredStates(childState, child.getMeasuredState());
            }
        }

        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
                resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();

        // Every visible child is placed at the top-left corner.
        int leftPos = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Each child keeps its measured size, which for the WebView follows the layout
                // params that loadAd sets.
                child.layout(leftPos, leftPos, leftPos+child.getMeasuredWidth(), leftPos+child.getMeasuredHeight());
            }
        }

    }

    /**
     * Write-once: once an id exists, from here or from the pcoAdUnitId attribute, later calls only
     * log an error. A null argument leaves the id unset, so it can still be set later.
     */
    public void setAdUnitId(String adUnitId) {
        if (mAdUnitId != null) {
            MEKLog.e(TAG, "Error: can not set ad unit id more than once!");
            return;
        }
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    /**
     * Write-once like the ad unit id. loadAd, however, replaces a banner size directly on the
     * field, outside this check.
     */
    public void setAdSize(AdSize adSize) {
        if (mAdSize != null) {
            MEKLog.e(TAG, "Error: can not set ad size more than once!");
            return;
        }
        mAdSize = adSize;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    /**
     * The first call detaches, stops and destroys the WebView and drops the reference; later calls
     * do nothing. After it, loadAd returns early, so no new load touches the null WebView.
     */
    public void destroy() {
        if (state != STATE_DESTROYED) {
            state = STATE_DESTROYED;
            // The WebView is taken out of the view hierarchy before destroy(), which the platform
            // requires.
            removeView(mWebView);
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
    }

    public void setAdListener(AdViewListener listener) {
        mAdViewListener = listener;
    }

    public AdViewListener getAdListener() {
        return mAdViewListener;
    }

    /**
     * The client also uses this to ignore page events that arrive outside a load.
     */
    public boolean isLoading() {
        return (state == STATE_LOADING);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void pause() {

    }

    public void resume() {

    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * Checks run in this order: no load while loading, none after destroy, and both the id and the
     * size must be set. Each refusal only logs and calls no listener. A load can start from the
     * initialized, completed or failed state.
     */
    public void loadAd() {
        if (state == STATE_LOADING) {
            MEKLog.e(TAG, "Error: can not load while loading!");
            return;
        }
        if (state == STATE_DESTROYED) {
            MEKLog.e(TAG, "Error: can not load after destroyed!");
            return;
        }
        if (mAdUnitId == null) {
            MEKLog.e(TAG, "Error: no ad unit id set for loading!");
            return;
        }
        if (mAdSize == null) {
            MEKLog.e(TAG, "Error: no ad size set for loading!");
            return;
        }

        // The state is set before any data loads, because onPageStarted records a page only while
        // loading.
        state = STATE_LOADING;
        // Pages left started by a failed load must not hold up this one.
        mWebViewClient.loadingUrls.clear();

        // change ad size to 220x100
        if (mAdSize.getType() == AdSize.TYPE_BANNER) {
            // The field itself is replaced, so getAdSize returns the forced size after the first
            // banner load.
            mAdSize = new AdSize(AdSize.TYPE_BANNER, 220, 100);
        }

        // The WebView gets the size in pixels, and onMeasure then sizes this view from it within
        // the parent's spec.
        mWebView.setLayoutParams(new LayoutParams(mAdSize.getWidthInPixels(getContext()), mAdSize.getHeightInPixels(getContext())));

        loadTestAd220100Banner();
    }

    /**
     * Called from onPageFinished once no started page is pending. It is ignored unless loading, so
     * a late finish after a failure cannot turn the state back to completed.
     */
    private void loadCompleted() {
        if (state != STATE_LOADING) {
            return;
        }

        // A listener exception is logged here and does not propagate into the WebView callback
        // that led here.
        try {
            state = STATE_LOADCOMPLETED;
            mErrorCode = 0;
            mWaitingForFirstShow = true;
            mWebView.setVisibility(VISIBLE);

            if (mAdViewListener != null) {
                mAdViewListener.onAdViewLoaded(this);
            }
        } catch (Exception e) {
            MEKLog.e(TAG, "Exception in loadCompleted: ", e);
        }
    }

    /**
     * Only the first failure of a load counts; the loading check drops later errors. It stops the
     * WebView and stores the code for getErrorCode.
     */
    private void loadFailed(int errorCode) {
        if (state != STATE_LOADING) {
            return;
        }

        try {
            MEKLog.i(TAG, "loading ad failed!");
            state = STATE_LOADFAILED;
            mErrorCode = errorCode;
            mWebView.stopLoading();

            if (mAdViewListener != null) {
                mAdViewListener.onAdViewFailedToLoad(this);
            }
        } catch (Exception e) {
            MEKLog.e(TAG, "Exception in loadFailed: ", e);
        }
    }

    /**
     * Reached only after AdViewManager has started its activity for a tapped link, and only while
     * the ad is completed.
     */
    private void leftApplication() {
        if (state != STATE_LOADCOMPLETED) {
            return;
        }
        try {
            if (mAdViewListener != null) {
                mAdViewListener.onAdViewLeftApplication(this);
            }
        } catch (Exception e) {
            MEKLog.e(TAG, "Exception in leftApplication: ", e);
        }
    }

    /**
     * Protected so that AdViewManager, in the same package, can call it when the activity reports
     * back. Like leaving, it is ignored unless the ad is completed.
     */
    protected void returnToApplication() {
        if (state != STATE_LOADCOMPLETED) {
            return;
        }
        try {
            if (mAdViewListener != null) {
                mAdViewListener.onAdViewReturnedToApplication(this);
            }
        } catch (Exception e) {
            MEKLog.e(TAG, "Exception in returnToApplication: ", e);
        }
    }

    /**
     * WebView whose only addition is clearing mWaitingForFirstShow on the first draw after a
     * completed load.
     */
    private class AdWebView extends WebView {
        public AdWebView(Context context) {
            super(context);
        }

        public AdWebView(Context context, AttributeSet attr) {
            this(context, attr, 0);
        }

        public AdWebView(Context context, AttributeSet attr, int defStyle) {
            super(context, attr, defStyle);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mWaitingForFirstShow && (state == STATE_LOADCOMPLETED)) {
                mWaitingForFirstShow = false;
            }
            super.onDraw(canvas);
        }
    }

    /**
     * Records which page URLs started during a load and turns WebView callbacks into load success
     * or failure.
     */
    private class AdWebViewClient extends WebViewClient {
        /**
         * URLs that have started but not yet finished in the current load. A URL that starts twice
         * is listed twice and needs two finishes. loadAd clears the list.
         */
        private ArrayList<String> loadingUrls = new ArrayList<>();

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                AdViewManager adViewManager = AdViewManager.getInstance();
                if (adViewManager.adViewLeftApplication(AdView.this, url)) {
                    leftApplication();
                }
            } catch (Exception e) {
                MEKLog.e(TAG, "shouldOverrideUrlLoading Exception:", e);
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!isLoading()) {
                return;
            }

            loadingUrls.add(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if (!isLoading()) {
                return;
            }

            int count = loadingUrls.size();

            boolean urlFound = false;
            // Only the first matching entry is removed, so each finish cancels exactly one start.
            for (int i=0; i<count; i++) {
                String loadingUrl = loadingUrls.get(i);

                if (loadingUrl.equals(url)) {
                    loadingUrls.remove(i);
                    urlFound = true;
                    break;
                }
            }

            // A finish with no recorded start fails the load with code 1.
            if (!urlFound) {
                MEKLog.e(TAG, "Error: page finished but never started: " + url);
                loadFailed(1);
                return;
            }

            // Example: start A, start B, finish A leaves [B], so nothing happens; finish B empties
            // the list and the load completes.
            if (loadingUrls.size() == 0) {
                loadCompleted();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            loadFailed(3);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SSL error occurred, loading is cancelled!
            handler.cancel();
            MEKLog.e(TAG, "Error: SSL error occurred and loading is cancelled!");
        }
    }

    /**
     * Builds a fixed HTML banner. One random index picks one of five groups and a second picks one
     * of its images; both indices select the image file and the linked collection path. Example:
     * indices 1 and 2 give geek-sub-banner3.jpg linking to geek/pokemon.
     */
    private void loadTestAd220100Banner() {
        final String[] subBannerImages = {"seltavex-sub-banner", "geek-sub-banner", "gamer-sub-banner", "japan-sub-banner", "designer-sub-banner"};
        final String[][] subBannerCollections = {{"geek", "gamer", "tokyo", "designer"}, {"geek/nendroid", "geek/marvel", "geek/pokemon", "geek/LOL"},
                {"gamer/overwatch", "gamer/LOL", "gamer/destiny", "gamer/darksouls"}, {"tokyo/collectibles", "tokyo/apparel", "tokyo/lifestyle", "tokyo/blindbox"},
                {"designer/collectibles", "designer/apparel", "designer/phone-cases", "designer/plushies"}};
        // Each count bounds the image index for its group and must not exceed the four entries in
        // that group's collection row.
        final int[] numImages = {4, 4, 4, 4, 4};
        Random rand = new Random();
        // The bound 5 matches the five groups in both arrays.
        int subBannerId = rand.nextInt(5);
        int subGalleryId = rand.nextInt(numImages[subBannerId]);
        String adImageUrl = "https://cdn.shopify.com/s/files/1/1011/3138/t/50/assets/";

        // Label pinned to the top-right corner; tapping it runs a script that toggles its width
        // between 15 and 75 pixels.
        String testLine = "<style>.abgc{height:15px;position:absolute;right:0px;top:0px;text-rendering:geometricPrecision;"
                + "width:15px;z-index:9020;background:#cdcccc;}</style><div id='abgc' class='abgc' dir='ltr' "
                + "style='width: 15px; height: 15px; font-size: 10px; white-space: nowrap' "
                + "onclick='changesize();'>SeltaVex Ads</div><script>function changesize() {var w = "
                + "document.getElementById('abgc').clientWidth;if (w == 15) "
                + "document.getElementById('abgc').style.width = '75px';else "
                + "document.getElementById('abgc').style.width = '15px';}</script>";

        String adUrl = "https://shop.example/collections/%3$s";

        // Positional arguments: %1$s is the image base URL, %2$s the file name, %3$s the
        // collection path inside the link, and %4$s the label markup.
        String html = String
                .format("<html><body style='margin: 0px;'><a href='"
                                + adUrl
                                + "'><img style='-webkit-user-select: none' src='%1$s%2$s'></a>%4$s</body></html>",
                        adImageUrl, subBannerImages[subBannerId] + (subGalleryId + 1) + ".jpg", subBannerCollections[subBannerId][subGalleryId], testLine);

        // Fixed colours for this view and the WebView, which show around and behind the image.
        setBackgroundColor(0xFF0000FF);
        mWebView.setBackgroundColor(0xFFB3B3B3);
        // Loaded without a base URL; clicks still pass through shouldOverrideUrlLoading. The page
        // goes as base64, as plain text would be cut at the '#' of its colour.
        mWebView.loadData(Base64.encodeToString(MEKStringHelper.getBytesFromString(html, "UTF-8"), Base64.NO_WRAP),
                "text/html; charset=utf-8", "base64");
    }
}
