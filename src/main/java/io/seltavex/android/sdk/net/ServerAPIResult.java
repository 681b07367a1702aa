package io.seltavex.android.sdk.net;

import com.pelvirel.android.json.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outcome of one ServerAPI call. A reply reads {"events":[{"success":..,"results":..}]}, where
 * results is an object for device verification and an array of {"err_code":"PCE<n>",..} for
 * activation and for errors.
 */
public class ServerAPIResult {
	public ServerAPI api;
	public int taskID;
	public boolean isSucceeded;
	public Exception errorException;
	public String errorString;
	public String resultString;
	public JSONObject re_result;
	public JSONArray re_results;

	private boolean eventSucceeded_;
	private int serverErrorCode_;

	public void setResultString(String result) {
		resultString = result;
		re_result = null;
		re_results = null;
		eventSucceeded_ = false;
		serverErrorCode_ = 0;

		JSONObject json = JSONHelper.newJSONObjectNoException(result);
		JSONArray events = (json != null) ? json.optJSONArray("events") : null;
		JSONObject event = (events != null) ? events.optJSONObject(0) : null;
		if (event != null) {
			eventSucceeded_ = event.optBoolean("success", false);
			re_result = event.optJSONObject("results");
			re_results = event.optJSONArray("results");

			// The error is the first result, e.g. "PCE401" gives 401.
			JSONObject error = (re_results != null) ? re_results.optJSONObject(0) : re_result;
			String errCode = (error != null) ? error.optString("err_code") : "";
			if (errCode.startsWith("PCE")) {
				try {
					serverErrorCode_ = Integer.parseInt(errCode.substring(3));
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	/**
	 * True when the connection failed, or the reply is no event or an event without success.
	 */
	public boolean isError() {
		return !isSucceeded || !eventSucceeded_;
	}

	/**
	 * The n of the reply's "PCE<n>", or 0 without one.
	 */
	public int getServerErrorCode() {
		return serverErrorCode_;
	}
}
