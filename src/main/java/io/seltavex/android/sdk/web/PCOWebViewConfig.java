package io.seltavex.android.sdk.web;

/**
 * Data structure for webview intent time.
 * Format: {"url": "", "params": "", "ui":""}
 */
public class PCOWebViewConfig {
    /** the key in intent for string type pcoWebViewConfig json format data */
    public static final String INTENT_EXTRA_KEY_JSONCONFIG = "io.seltavex.android.sdk.web.PCOWebViewConfig.INTENT_EXTRA_KEY_JSONCONFIG";

    /** config key: url (for normal web link)  */
    public static final String CONFIG_URL = "url";

    /** config key: data (raw data string)  */
    public static final String CONFIG_DATA = "data";

    /** config key: additional params to be added to the url query */
    public static final String CONFIG_PARAMS = "params";

    /** config key: UI settings for the webviewactivity(bg color,fonts, etc) */
    public static final String CONFIG_UI = "ui";
}
