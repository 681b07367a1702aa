package io.seltavex.android.sdk.web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvirel.android.util.MEKLog;

public class PCOWebViewClient extends WebViewClient {

    /**
     * False until the first page finishes. After that, each navigation must pass userNavigateTo.
     */
    private boolean pageHasFinished; // flag to prevent webview to reopen url automatically

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView loading the url itself. Any exception is logged and the
        // load is blocked.
        try {
            MEKLog.i(getLogTag(), "override url loading: " + url);
            PCOWebViewContainer ctn = getWebViewContainer(view); 

            //We don't want redirect url to re-direct again unless user click on it
            if (pageHasFinished && !ctn.userNavigateTo(url)) {
                return true;
            }
            //intent:// urls are opened through the container
            if (url.startsWith("intent://")) {
                ctn.openIntentUrl(url);
                return true;
            }
            // Reset so redirects during the new load are not gated until it finishes.
            pageHasFinished = false;
            // When the container is not loading, it reloads the url itself and the WebView's own
            // attempt is cancelled.
            if (!ctn.isLoading()) {
                // Means it's first time loading at WebViewActiviy, we load it by our self.
                MEKLog.i(getLogTag(), "reload url: " + url);
                ctn.reloadUrl(url);
                return true;
            }
            return false;
        } catch (Exception ex) {
            MEKLog.e(getLogTag(), "shouldOverrideUrlLoading Exception:", ex);
        }
        return true;
    }

    public void reload() {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        PCOWebViewContainer ctn = getWebViewContainer(view);
        MEKLog.d(getLogTag(), "PageStarted "+ctn.isLoading()+":"+url);
        if (ctn.isLoading()) {
            // keep waiting
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        pageHasFinished = true; // after page finished, check user navigation by user click
        PCOWebViewContainer ctn = getWebViewContainer(view);
        MEKLog.d(getLogTag(), "PageFinished "+ctn.isLoading()+":"+url);
        // Completion is reported only while the container is loading, so repeated finishes don't
        // report twice.
        if (ctn.isLoading()) {
            ctn.loadCompleted();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        PCOWebViewContainer ctn = getWebViewContainer(view);
        // Status 3 marks a load error; PCOWebViewActivity hides the page when the code is -2.
        ctn.loadFailed(PCOWebViewError.ERROR_CODE_CLIENT_ERROR, errorCode);
        String errorMsg = "Error: code:" + errorCode + ", description:" + description + ", url:" + failingUrl;
        MEKLog.e(getLogTag(), errorMsg);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling rejects the certificate and stops this load.
        handler.cancel(); // Cancel loading on SSL error
        String errorMsg = "Error: SSL error occurred and loading is cancelled!";
        MEKLog.e(getLogTag(), errorMsg);
    }


    /**
     * Get the webview container.
     */
    protected PCOWebViewContainer getWebViewContainer(WebView webView) {
        // The view must be a PCOWebViewContainer.PCOWebView, or the cast throws. Only
        // shouldOverrideUrlLoading catches that.
        return ((PCOWebViewContainer.PCOWebView)webView).getContainer();
    }

    /**
     * Get the tag name for log.
     */
    protected String getLogTag() {
        return this.getClass().getSimpleName();
    }
}
