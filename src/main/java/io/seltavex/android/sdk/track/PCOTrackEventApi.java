/*
 * Sends one JSON body to the server as a queued task and records whether it worked. executeTask
 * builds an HttpConnectionTask from the overridable method, headers, URL (current domain plus API
 * path) and body, runs it, and passes it to parseResult. parseResult sets isError_ and isSuccess_.
 * Subclasses can change the path, method, headers or body through the protected getters.
 */
package io.seltavex.android.sdk.track;

import android.os.Bundle;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.net.HttpConnectionTask;
import com.pelvirel.android.util.MEKProperties;
import com.pelvirel.android.util.MEKTask;

import io.seltavex.android.sdk.content.PCOSdkConfig;

import org.json.JSONObject;

public class PCOTrackEventApi extends MEKTask {

	protected boolean isSuccess_;
	protected boolean isError_;
	protected JSONObject data_;

	public PCOTrackEventApi(int id, JSONObject data) {
		super(id);

		data_ = data;
	}

	public boolean isError() {
		return isError_;
	}

	public boolean isSuccess() {
		return isSuccess_;
	}

	@Override
	protected void executeTask() {
		HttpConnectionTask connectionTask = new HttpConnectionTask(getId());
		connectionTask.setRequestMethod(getRequestMethod());
		// Headers are null for any method other than POST; only POST gets a JSON content type.
		connectionTask.setRequestProperties(getRequestProperties());
		connectionTask.setURLString(getRequestURLString());
		
		String postContent = getPostContent();
		// A null body means no post content is set on the connection.
		if(postContent != null)
			connectionTask.setPostContent(postContent);
		
		connectionTask.connectUrl(connectionTask.getURLString());
		
		parseResult(connectionTask);
	}

	protected String getRequestURLString() {
		return PCOSdkConfig.getServerRequestCurrentDomain() + getApiPath();
	}

	protected MEKProperties getRequestProperties() {
		MEKProperties props = null;
		String requestMethod = getRequestMethod();

		if(requestMethod.equals("POST")) {
			props = new MEKProperties();
			props.setProperty("Content-Type", "application/json");
		}

		return props;
	}
	
	protected String getPostContent() {
		Bundle params = getParameters();
		
		try {
			// The uid is added to the caller's data object itself. If the parameters are missing
			// or the put fails, the exception is ignored and the body is sent without "pcoad_uid".
			data_.putOpt("pcoad_uid", params.getString("pcoad_uid"));
		} catch (Exception e) {
		}
		
		return data_.toString();
	}

	protected void parseResult(HttpConnectionTask connectionTask) {
		// Defaults to error and not success; only a response body that parses as JSON clears the
		// error flag.
		isError_ = true;
		isSuccess_ = false;

		String jsonString = null;
		if(connectionTask != null) {
			// status 0 means the request completed normally
			if(connectionTask.getResultStatus() == HttpConnectionTask.STATUS_DONE) {
				jsonString = connectionTask.getResult();
			} else {
				// On a failed status the error output is parsed too, so a JSON error body still
				// counts as "not error".
				jsonString = connectionTask.getResultErrorOutput();
			}

			JSONObject json = JSONHelper.newJSONObjectNoException(jsonString);
			if(json != null) {
				isError_ = false;
				// Success needs "success": true; for example, {"success":false} gives isError_
				// false and isSuccess_ false.
				isSuccess_ = json.optBoolean("success", false);
			}
		}
	}
	
	protected String getApiPath() {
		return "/v2/ad_event";
	}
	
	protected String getRequestMethod() {
		return "POST";
	}
}
