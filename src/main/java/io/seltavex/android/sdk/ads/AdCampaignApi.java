/*
 * Base for ad server requests run as MEKTask steps. executeTask builds a URL from the current
 * server domain, the subclass's API path, and a query made from named entries of this task's
 * parameters. It sends the request with HttpConnectionTask and hands the connection to
 * parseResult. The body is parsed as JSON, or the error output is parsed when the request did not
 * finish normally. isError stays true unless that JSON exists and has no error key. Subclasses
 * supply the path and query names, and may call super.parseResult and then check the parsed JSON
 * further.
 */
package io.seltavex.android.sdk.ads;

import android.content.Context;
import android.os.Bundle;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.net.HttpConnectionTask;
import com.pelvirel.android.util.MEKTask;

import io.seltavex.android.sdk.content.PCOSdkConfig;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

abstract class AdCampaignApi extends MEKTask {
    public static final String REQPARAM_LOCALE = "locale";
    public static final String REQPARAM_AD_APP_ID = "pco_appid";
    public static final String REQPARAM_AD_USER_ID = "pcoad_uid";
    public static final String REQPARAM_AD_OS = "os";
    public static final String REQPARAM_AD_CAMPAIGN_ID = "ad_campid";
    public static final String REQPARAM_AD_EVENT_TYPE = "ad_evttype";
    public static final String REQPARAM_SDK = "pco_sdk";
    public static final String REQPARAM_APPNAME = "app_name";
    public static final String REQPARAM_LOCATION_LATITUDE = "loc_lati";
    public static final String REQPARAM_LOCATION_LONGITUDE = "loc_long";

    protected String responseString_;
    protected JSONObject responseJSON_;
    protected Exception connErrorException_;

    /**
     * parseResult sets this to true and clears it only for a parsed JSON object without an error
     * key. Subclasses read it after the super call and may set it again.
     */
    protected boolean isError_;
    /**
     * Holds the err_code from the server's error object, otherwise RESPERROR_NOERROR. It is reset
     * on every parse.
     */
    protected int respErrorCode_;

    public AdCampaignApi(int id) {
        super(id);
    }

    protected abstract String getApiPath();
    protected String getRequestMethod() { return "GET"; }

    /**
     * Null or empty means no query string is appended.
     */
    protected String[] getRequestURLQueryNames() { return null; }

    public boolean isError() { return this.isError_; }
    public String getResponseString() { return this.responseString_; }
    public JSONObject getResponseJSON() { return this.responseJSON_; }

    @Override
    protected void executeTask() {
        final HttpConnectionTask conn = new HttpConnectionTask(getId());
        conn.setRequestMethod(getRequestMethod());
        conn.setURLString(getRequestURLString());
        conn.connectUrl(conn.getURLString());
        parseResult(conn);
    }

    /**
     * For domain D, path /v2/ad_fetch and query pco_appid=X, the result is
     * D/v2/ad_fetch?pco_appid=X. With no query, no '?' is added.
     */
    protected String getRequestURLString() {
        String url = PCOSdkConfig.getServerRequestCurrentDomain() + getApiPath();
        String queryStr = getRequestURLQuery();
        if (queryStr != null) {
            url = url + "?" + queryStr;
        }

        return url;
    }

    /**
     * Joins name=value pairs in the order given by getRequestURLQueryNames. Values are URL-encoded
     * as UTF-8 and names are used as they are. Names that have no string value, or whose encoding
     * throws, are skipped. For example, names [a, b, c] with a="x y" and c="1" give "a=x+y&c=1",
     * and the result is null when no name has a value.
     */
    protected String getRequestURLQuery() {
        String query = null;
        String[] queryNames = getRequestURLQueryNames();
        if (queryNames != null && queryNames.length > 0) {
            final Bundle parameters = getParameters();

            for (String name : queryNames) {
                String qs = null;
                String value = null;
                try {
                    value = parameters.getString(name);
                    if (value != null) {
                        qs = name + "=" + URLEncoder.encode(value, "utf-8");
                    }
                }
                catch (Exception e) {
                }

                if (qs != null) {
                    if (query != null) {
                        query = query + "&" + qs;
                    }
                    else {
                        query = qs;
                    }
                }
            }
        }

        return query;
    }

    /**
     * Builds language_country, for example en_US. A locale with no country gives "en_" with a
     * trailing underscore, and null comes back only when the configuration has no locale.
     */
    public static String getLocaleString(Context context) {
        String locale = null;

        Locale pl = context.getResources().getConfiguration().locale;
        if (pl != null) {
            locale = pl.getLanguage() + "_" + pl.getCountry();
        }

        return locale;
    }

    protected void parseResult(HttpConnectionTask conn) {
        this.isError_ = true;
        this.respErrorCode_ = AdCampaign.RESPERROR_NOERROR;

        if (conn != null) {
            if (conn.getResultStatus() == HttpConnectionTask.STATUS_DONE) {
                // On failure the error output is parsed instead, so an error object in a failed
                // response still fills respErrorCode_.
                this.responseString_ = conn.getResult();
            }
            else {
                this.responseString_ = conn.getResultErrorOutput();
            }

            this.responseJSON_ = JSONHelper.newJSONObjectNoException(this.responseString_);
            this.connErrorException_ = conn.getResultException();

            // A body that did not parse leaves responseJSON_ null and isError_ true.
            if (this.responseJSON_ != null) {
                JSONObject errJSON = this.responseJSON_.optJSONObject("error");
                if (errJSON != null) {
                    // err_code falls back to RESPERROR_NOERROR when it is absent or not a number,
                    // yet isError_ stays true because an error key was present.
                    this.respErrorCode_ = errJSON.optInt("err_code", AdCampaign.RESPERROR_NOERROR);
                }
                else {
                    this.isError_ = false;
                }
            }
        }
    }
}
