/*
 * Wraps transferred content and keeps the Uri parsed from it. The base class calls parseContentUri
 * while setting content, and the override here stores that Uri. As a result, a link is valid only
 * with a valid source and non-null content, and fromJsonObject returns null for anything else.
 */
package io.seltavex.android.sdk.data;

import android.net.Uri;

import org.json.JSONObject;

public class PCOLink extends PCOTransData {
	
	/**
	 * Has no initializer, so the value stored while the superclass constructor runs is not reset
	 * afterwards.
	 */
	protected Uri uri_;
	
	//
	// getter methods
	//
	public Uri getUri() {
		return uri_;
	}
	
	//
	// methods
	//
	public PCOLink(int source, String content) {
		super(source, content);
	}
	
	public PCOLink(int source, String content, String tagId) {
		super(source, content, tagId);
	}
	
	public PCOLink(JSONObject jsonObj) {
		super(jsonObj);
	}
	
	@Override
	protected Uri parseContentUri() {
		uri_ = super.parseContentUri();
		
		return uri_;
	}
	
	@Override
	public boolean isValid() {
		return super.isValid() && uri_ != null;
	}
	
	@Override
	public JSONObject toJsonObject() {
		JSONObject result = super.toJsonObject();
		
		try {
			if (uri_ != null) result.put("url", uri_.toString());
		} catch (Exception ignored) {
		}
		
		return result;
	}
	
	public static PCOLink fromJsonObject(JSONObject jsonObj) {
		PCOLink pcoLink = new PCOLink(jsonObj);
		if (!pcoLink.isValid()) pcoLink = null;
		
		return pcoLink;
	}
	
}
