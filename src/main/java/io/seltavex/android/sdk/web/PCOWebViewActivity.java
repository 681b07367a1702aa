package io.seltavex.android.sdk.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.util.MEKActivityHelper;
import com.pelvirel.android.util.MEKProperties;

import org.json.JSONObject;

/**
 * Activity can be used to display a web page.
 */
public class PCOWebViewActivity extends Activity implements View.OnClickListener, PCOWebViewContainer.Listener {
    protected PCOWebViewContainer webViewContainer;
    protected Button cancelBtn;
    protected ProgressBar loadingIndicator;
    protected TextView infoText;

    protected JSONObject configObj;
    protected JSONObject configParamsObj;
    protected JSONObject configUIObj;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The intent must be parsed before the background step, which reads configUIObj.
        super.onCreate(savedInstanceState);

        //parse intent
        onCreateParseIntent(getIntent());

        //Set layout
        int pcoWebLayoutId = MEKActivityHelper.getIdentifier(this, "layout", "pco_activity_webpromotion");
        setContentView(pcoWebLayoutId);

        //set background color
        Integer bgColor = JSONHelper.optColorInteger(configUIObj, "screen_bgcolor", null);
        // If screen_bgcolor is missing, the layout's own background is kept.
        if (bgColor != null) {
            View rootView = findViewById(MEKActivityHelper.getIdentifier(this, "id", "web_rootview"));
            rootView.setBackgroundColor(bgColor);
        }

        //create controls
        webViewContainer = findViewById(MEKActivityHelper.getIdentifier(this, "id", "webviewcontainer"));
        webViewContainer.setListener(this);
        // Stays hidden until stopLoading gets status 0.
        webViewContainer.setWebViewVisibility(View.GONE);

        loadingIndicator = findViewById(MEKActivityHelper.getIdentifier(this, "id", "control_progressbar"));
        infoText = findViewById(MEKActivityHelper.getIdentifier(this, "id", "control_text"));
        cancelBtn = findViewById(MEKActivityHelper.getIdentifier(this, "id", "control_cancelbtn"));
        cancelBtn.setOnClickListener(this);

        //Do not start load url here due to view size was not finalized yet.
    }

    @Override
    public void onResume() {
        super.onResume();
        //size is not reliable here, loading starts once the size available event is triggered.
    }

    @Override
    protected void onDestroy() {
        // The container is torn down before the activity's own destroy.
        webViewContainer.destroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == cancelBtn) {
            finish();
        }
    }

    @Override
    public void onPCOWebViewContainerSizeAvailable(PCOWebViewContainer container) {
        //Start loading once size is available.
        startLoading();
    }

    @Override
    public void onPCOWebViewContainerLoadFinished(PCOWebViewContainer container, int status, int errorCode) {
        //stop loading
        stopLoading(status);

        // Status 3 comes from PCOWebViewClient.onReceivedError, and -2 is
        // WebViewClient.ERROR_HOST_LOOKUP. The page is hidden so only infoText shows.
        if (status == PCOWebViewError.ERROR_CODE_CLIENT_ERROR && errorCode == WebViewClient.ERROR_HOST_LOOKUP)
        {
            webViewContainer.setWebViewVisibility(View.GONE); //no network?
        }
    }

    @Override
    public void onPCOWebViewContainerCloseWindow(PCOWebViewContainer container) {
        finish(); //Close current activity.
    }

    @Override
    public void onPCOWebViewContainerLoadStart(PCOWebViewContainer container) {
        infoText.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        // Touch is re-enabled only when stopLoading gets status 0. After a failure it stays
        // disabled.
        webViewContainer.setDisableTouchEvent(true);
    }

    @Override
    public boolean onPCOWebViewContainerNavigateTo(PCOWebViewContainer container, String url) {
        //allow user navigation by default.
        return true;
    }

    @Override
    public String onPCOWebViewContainerOpenIntentUrl(PCOWebViewContainer container, String url) {
        return url; //by default, open the handler app in target window.
    }

    /**
     * Parse the data from the intent.
     */
    protected void onCreateParseIntent(Intent intent) {
        // getUrl calls configParamsObj.toString(), so the params object must be non-null whenever
        // the url path is taken.
        String configJSONStr = intent.getStringExtra(PCOWebViewConfig.INTENT_EXTRA_KEY_JSONCONFIG);
        configObj = JSONHelper.newJSONObjectNoException(configJSONStr);
        configParamsObj = JSONHelper.optJSONObject(configObj, PCOWebViewConfig.CONFIG_PARAMS, true);
        configUIObj = JSONHelper.optJSONObject(configObj, PCOWebViewConfig.CONFIG_UI, true);
    }

    /**
     * Start loading the url or data
     */
    protected void startLoading() {
        // This class starts loading only from the size event, so if the container is not ready at
        // that moment, nothing loads.
        if (!webViewContainer.isInitialized()) {
            return;
        }

        // Any "data" key, even an empty string, wins over "url". Only its presence is tested;
        // getData supplies the loaded text.
        String dataStr = JSONHelper.optString(configObj, PCOWebViewConfig.CONFIG_DATA, null);
        //Initialize and start the loading of the url.
        if (dataStr != null) {
            webViewContainer.loadDataWithBaseURL(null, getData(), null);

        } else {
            webViewContainer.loadUrl(getUrl());
        }
    }

    /**
     * Stop the progress bar indicator and show related ui.
     */
    protected void stopLoading(int status) {
        loadingIndicator.setVisibility(View.GONE);
        // Only status 0 counts as success.
        if (status == PCOWebViewError.NO_ERROR) {
            webViewContainer.setWebViewVisibility(View.VISIBLE);
            webViewContainer.setDisableTouchEvent(false);
            infoText.setVisibility(View.GONE);
        } else {
            infoText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Get the url of the webpage.
     */
    protected String getUrl() {
        MEKProperties properties = new MEKProperties();
        properties.readFromJSONString(configParamsObj.toString());
        // A missing url gives an empty base. With query "a=1", base "page" becomes "page?a=1", and
        // "page?b=2" becomes "page?b=2&a=1". A null query leaves the base unchanged.
        String baseUrl = JSONHelper.optString(configObj, PCOWebViewConfig.CONFIG_URL, "");
        String query = properties.getUrlQuery(true); //encoded query
        String finalUrl = baseUrl;
        if (query != null) {
            finalUrl += (baseUrl.indexOf('?') < 0 ? "?" : "&") + query;
        }
        return finalUrl;
    }

    /**
     * Get the data string.
     */
    protected String getData() {
        return JSONHelper.optString(configObj, PCOWebViewConfig.CONFIG_DATA, "");
    }

    /**
     * Get a tag for the log
     */
    protected String getLogTag() {
        return this.getClass().getSimpleName();
    }
}
