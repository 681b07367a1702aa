/*
 * Part of the host that runs the app (see AppHost): Robolectric's WebView, which also hands each
 * load to the host's web engine, as Robolectric has no engine of its own.
 */
package host;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    /** A page that a WebView was asked to load: a URL, or data when url is null. */
    static final class Load {
        final WebView view;
        final String url;
        final String data;

        Load(WebView view, String url, String data) {
            this.view = view;
            this.url = url;
            this.data = data;
        }
    }

    static final Queue<Load> loads = new ConcurrentLinkedQueue<>();

    @RealObject
    private WebView webView;

    /** loadUrl(String) comes here too. */
    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        loads.add(new Load(webView, url, null));
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        loads.add(new Load(webView, null, data));
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        // as the engine reads it: base64, or else the text itself
        loads.add(new Load(webView, null, "base64".equals(encoding)
                ? new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8) : data));
    }
}
