/*
 * One tracked event: a numeric id, an optional JSON payload and a timestamp in seconds taken when
 * the object is built. It serialises to the request form that is used both for sending and for
 * on-device storage.
 */
package io.seltavex.android.sdk.track;

import org.json.JSONObject;

public class PCOTrackEvent {
	public final static int APP_FIRST_INSTALL = 101;
	public final static int APP_OPEN = 102;
	public final static int AD_IMPRESSION = 201;
	public final static int AD_CLICK = 202;
	public final static int DEEPLINK_TO_APP = 301;
	public final static int DEEPLINK_TO_FALLBACK = 302;
	public final static int DEEPLINK_REDEEM = 303;

	public final static int CUSTOM_START = 10000;

	protected int eventId_;
	protected JSONObject data_;
	protected long time_;

	public PCOTrackEvent(int eventId, JSONObject data) {

		this.eventId_ = eventId;
		this.data_ = data;

		// Milliseconds are cut to whole seconds, e.g. 12345678 ms becomes 12345.
		this.time_ = System.currentTimeMillis() / 1000;
	}
	
	public int getEventId() {
		return eventId_;
	}
	
	public JSONObject getData() {
		return data_;
	}
	
	public long getTime() {
		return time_;
	}
	
	public JSONObject toJSONObjectForRequest() {
		JSONObject json = new JSONObject();
		try {
			json.put("event_id", eventId_);
			// The time is written as a string, and the storage loader reads it back with
			// Long.parseLong.
			json.put("time", String.valueOf(time_));
			// putOpt leaves out the "data" key when data_ is null.
			json.putOpt("data", data_);
		} catch (Exception e) {
		}
		
		return json;
	}
}
