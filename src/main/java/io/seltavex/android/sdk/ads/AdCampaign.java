/*
 * Holds one ad campaign's fields, built from a server JSON object, and serializes lists of
 * campaigns back into a JSON string under a campaigns key. createFromJSON keeps the source object,
 * so serialization echoes it unchanged. When no source object was kept, serialization falls back
 * to getJSON, which rebuilds an object from the fields. AdCampaignFetchApi calls isValid to decide
 * whether a parsed campaign is kept.
 */
package io.seltavex.android.sdk.ads;

import com.pelvirel.android.util.MEKLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdCampaign {
    /**
     * Result and event codes. AdCampaignEventTask sends its int event type as decimal text in the
     * ad_evttype parameter, for example 1 for EVENT_CLICK.
     */
    public static final int ERROR_NOERROR = 0;
    public static final int ERROR_FETCHCAMPAIGNS = 1;
    public static final int ERROR_OPENDESTURL = 2;
    public static final int EVENT_SHOW = 0;
    public static final int EVENT_CLICK = 1;

    /**
     * AdCampaignApi stores this in respErrorCode_ when a response has no error object or no usable
     * err_code.
     */
    public static final int RESPERROR_NOERROR = 0;
    public static String TYPE_NORMAL = "normal";
    public static String TYPE_POPUPWEB = "popup-web";

    /**
     * The object as received from the server, so re-serializing returns its fields unchanged,
     * including any keys this class does not read.
     */
    private JSONObject originalJSON_;

    private String id_;
    private String type_;
    private String targetAppId_;
    private String title_;
    private String body_;
    private String imageUrl_;
    private String destUrl_;

    private AdCampaign() {}

    private void setData(String id, String type, String title, String body, String imageUrl, String destUrl, String targetAppId) {
        this.id_ = id;
        // A null type falls back to TYPE_NORMAL. Note that optString yields an empty string, not
        // null, for a missing type key, so that case keeps the empty string.
        this.type_ = (type != null) ? type : TYPE_NORMAL;
        this.targetAppId_ = targetAppId;
        this.title_ = title;
        this.body_ = body;
        this.imageUrl_ = imageUrl;
        this.destUrl_ = destUrl;
    }

    /**
     * Missing keys become empty strings through optString, except target_appid, which is null when
     * absent. A null json throws inside the try after the object exists. That error is logged and
     * a campaign with all-null fields is returned, which then fails isValid.
     */
    public static AdCampaign createFromJSON(JSONObject json) {
        AdCampaign adCampaign = null;
        try {
            adCampaign = new AdCampaign();
            adCampaign.setData(
                    json.optString("id"),
                    json.optString("type"),
                    json.optString("title"),
                    json.optString("body"),
                    json.optString("img_url"),
                    json.optString("dest_url"),
                    json.optString("target_appid", null)
            );

            // if success, save the original json for backup.
            adCampaign.originalJSON_ = json;
        }
        catch (Exception e) {
            MEKLog.e("AdCampaign", "parse json error", e);
        }
        return adCampaign;
    }

    /**
     * Each non-null campaign contributes its source object, or a rebuilt one when none was kept. A
     * null array yields an object with an empty campaigns array. The method returns null only if
     * building the JSON throws.
     */
    public static String convertCampaignsToJSONString(AdCampaign[] adCampaigns) {
        try {
            JSONObject json = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            json.put("campaigns", jsonArray);
            if (adCampaigns != null) {
                for (AdCampaign ac : adCampaigns) {
                    if (ac != null) {
                        JSONObject src = ac.getOriginalJSON();
                        if (src == null) {
                            src = ac.getJSON();
                        }
                        if (src != null) {
                            jsonArray.put(src);
                        }
                    }
                }
            }
            return json.toString();
        }
        catch (Exception e) {
            MEKLog.e("AdCampaign", "convertCampaignsToJSONString error", e);
        }

        return null;
    }

    /**
     * Uses org.json put, which removes a key whose value is null, so null fields such as an absent
     * target_appid are left out of the result.
     */
    public JSONObject getJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", this.id_);
            json.put("type", this.type_);
            json.put("target_appid", this.targetAppId_);
            json.put("title", this.title_);
            json.put("body", this.body_);
            json.put("img_url", this.imageUrl_);
            json.put("dest_url", this.destUrl_);
            return json;
        }
        catch (Exception e) {
            MEKLog.e("AdCampaign", "get json object error", e);
        }

        return null;
    }

    /**
     * Only null fields fail this check. An empty id or destination URL from a missing key still
     * passes.
     */
    public boolean isValid() {
        return id_ != null &&
            type_ != null &&
            (destUrl_ != null);
    }

    public JSONObject getOriginalJSON() {return originalJSON_;}

    public String getId() {return id_;}
    public String getType() { return type_; }
    public String getTargetAppId() { return targetAppId_; }
    public String getTitle() { return title_; }
    public String getBody() { return body_; }
    public String getImageUrl() { return imageUrl_; }
    public String getDestUrl() { return destUrl_; }
}
