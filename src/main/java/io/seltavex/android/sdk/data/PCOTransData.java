/*
 * Holds one piece of transferred content with its source, an optional NFC tag id, and the sender
 * app and ad-campaign ids read from the content's query string. Every constructor ends in init,
 * which stores source and tag and then calls setContent. setContent trims the content and calls
 * the overridable parseContentUri, so that method runs during construction, before subclass field
 * initializers. toJsonObject writes the same keys that the JSON constructor reads back.
 */
package io.seltavex.android.sdk.data;

import android.net.Uri;

import org.json.JSONObject;

public abstract class PCOTransData {
	
	public static final int SOURCE_NFC = 1;
	public static final int SOURCE_QRCODE = 2;
	public static final int SOURCE_DIRECT = 3;
	
	public static final int SOURCE_WEBLINK = 5;
	public static final int SOURCE_MANUAL = 6;
	public static final int SOURCE_BLUETOOTH = 7;
	
	protected static final int SOURCE_INVALID = -1;
	
	protected int source_;
	protected String content_;
	protected String nfcTagId_;
	protected String senderAppId_;
	protected String senderAdCampaignId_;
	
	public static final String QUERYNAME_SENDER_WAITINSTALL = "pco_sender_waitinstall";
	public static final String QUERYNAME_SENDER_APPID = "pco_sender_appid";
	public static final String QUERYNAME_SENDER_ADCAMPID = "pco_sender_adcampid";
	
	//
	// getter methods
	//
	public int getSource() {
		return source_;
	}
	
	public String getContent() {
		return content_;
	}
	
	public String getNfcTagId() {
		return nfcTagId_;
	}
	
	public String getSenderAppId() {
		return senderAppId_;
	}
	
	public String getSenderAdCampaignId() {
		return senderAdCampaignId_;
	}
	
	//
	// methods
	//
	public JSONObject toJsonObject() {
		JSONObject result = new JSONObject();
		
		try {
			// "source" is always written, even when it is SOURCE_INVALID, while the other keys are
			// written only when non-null.
			result.put("source", source_);
			if (content_ != null) result.put("content", content_);
			if (senderAppId_ != null) result.put("senderappid", senderAppId_);
			if (senderAdCampaignId_ != null) result.put("senderadcampid", senderAdCampaignId_);
			if (nfcTagId_ != null) result.put("nfctagid", nfcTagId_);
		} catch (Exception ignored) {
		}
		
		return result;
	}
	
	public String toJsonString() {
		return toJsonObject().toString();
	}
	
	public PCOTransData(int source, String content) {
		init(source, content, null);
	}
	
	public PCOTransData(int source, String content, String tagId) {
		init(source, content, tagId);
	}
	
	public PCOTransData(JSONObject jsonObj) {
		if (jsonObj != null) {
			// A missing or non-integer "source" becomes SOURCE_INVALID, which makes isValid return
			// false.
			int source = jsonObj.optInt("source", SOURCE_INVALID);
			String content = jsonObj.optString("content", null);
			String nfcTagId = jsonObj.optString("nfctagid", null);
			
			init(source, content, nfcTagId);
			
			// Assigned after init, so stored sender ids replace whatever was parsed from the
			// content's query, and an absent key gives null.
			senderAppId_ = jsonObj.optString("senderappid", null);
			senderAdCampaignId_ = jsonObj.optString("senderadcampid", null);
		} else {
			init(SOURCE_INVALID, null, null);
		}
	}
	
	private void init(int source, String content, String tagId) {
		source_ = source;
		nfcTagId_ = tagId;
		
		setContent(content);
	}
	
	protected void setContent(String content) {
		content_ = content;
		
		if (content_ != null) {
			Uri uri = Uri.parse(content_.trim());
			if (uri != null) {
				content_ = content_.trim();
			}
		}
		
		// Called even when content is null, so a subclass override also sees the null Uri that
		// results.
		parseContentUri();
	}
	
	/**
	 * Both sender fields are overwritten from the query, and become null when a parameter is
	 * absent. An opaque URI such as "tel:123" has no query and leaves them as they are.
	 * Subclasses override this to keep the parsed Uri.
	 */
	protected Uri parseContentUri() {
		Uri uri = null;
		
		if (content_ != null) {
			uri = Uri.parse(content_);
			if (uri.isHierarchical()) {
				senderAppId_ = uri.getQueryParameter(QUERYNAME_SENDER_APPID);
				senderAdCampaignId_ = uri.getQueryParameter(QUERYNAME_SENDER_ADCAMPID);
			}
		}
		
		return uri;
	}
	
	public boolean isValid() {
		// Validity depends on the source alone here, and content may be null.
		return source_ != SOURCE_INVALID;
	}
	
}
