/*
 * Holds a task's outcome: a success flag, a raw string and an optional JSON array, set either by
 * the constructors or from a server API result.
 */
package io.seltavex.android.sdk.task;

import io.seltavex.android.sdk.net.ServerAPIResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class PcoTaskResult {
	protected PcoTask task_;
	protected boolean isSucceeded_;
	protected String rawString_;
	protected JSONArray jsonArray_;

	public PcoTaskResult(PcoTask task, boolean isSucceeded) {
		this(task, isSucceeded, null);
	}

	public PcoTaskResult(PcoTask task, boolean isSucceeded, String rawString) {
		task_ = task;
		isSucceeded_ = isSucceeded;
		rawString_ = rawString;
	}

	public void parseServerAPIResult(ServerAPIResult apiResult) {
		// A null apiResult leaves the values given to the constructor untouched.
		if(apiResult != null) {
			// Success needs both the API's success flag and no error; for example, isSucceeded
			// true with isError() true gives false.
			isSucceeded_ = (apiResult.isSucceeded && !apiResult.isError());
			rawString_ = apiResult.resultString;
			jsonArray_ = apiResult.re_results;
		}
	}

	public PcoTask getTask() {
		return task_;
	}

	public boolean isSucceeded() {
		return isSucceeded_;
	}

	public String getRawString() {
		return rawString_;
	}
	
	public JSONObject getJSONObject() {
		JSONObject object = null;
		try {
			// Returns the first element. The result is null when the array is null or empty, or
			// when that element is not an object, because the exception is swallowed.
			object = jsonArray_.getJSONObject(0);
		} catch (Exception e) {
		}
		return object;
	}
	
	public JSONArray getJSONArray() {
		return jsonArray_;
	}
}
