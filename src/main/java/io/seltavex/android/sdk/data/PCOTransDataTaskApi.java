/*
 * Performs one HTTP POST to the server. executeTask builds an HttpConnectionTask from the request
 * method, a JSON content type, the server domain plus a path chosen by type_, and a body made from
 * data_ with pcoad_uid taken from the queue parameters. It then lets parseResult set the flags.
 * isError means no JSON response, or for a receive no has_more key; isSuccess follows the
 * response's "success" flag for send and clear.
 */
package io.seltavex.android.sdk.data;

import android.os.Bundle;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.net.HttpConnectionTask;
import com.pelvirel.android.util.MEKProperties;
import com.pelvirel.android.util.MEKTask;

import io.seltavex.android.sdk.content.PCOSdkConfig;

import org.json.JSONObject;

public class PCOTransDataTaskApi extends MEKTask {
	
	public static final int TYPE_SEND = 1;
	public static final int TYPE_RECEIVE = 2;
	public static final int TYPE_CLEAR = 3;
	
	protected int type_;
	protected JSONObject data_;
	protected JSONObject responseJSON_;
	
	protected boolean isError_;
	protected boolean isSuccess_;
	
	public PCOTransDataTaskApi(int id, JSONObject data, int type) {
		super(id);
		
		data_ = data;
		type_ = type;
	}
	
	public boolean isError() {
		return isError_;
	}
	
	public boolean isSuccess() {
		return isSuccess_;
	}
	
	public JSONObject getResponseJSON() {
		return responseJSON_;
	}
	
	@Override
	protected void executeTask() {
		HttpConnectionTask httpConnTask = new HttpConnectionTask(getId());
		
		httpConnTask.setRequestMethod(getRequestMethod());
		httpConnTask.setRequestProperties(getRequestProperties());
		httpConnTask.setURLString(getRequestURLString());
		
		String postContent = getPostContent();
		if (postContent != null) httpConnTask.setPostContent(postContent);
		
		httpConnTask.connectUrl(httpConnTask.getURLString());
		
		parseResult(httpConnTask);
	}
	
	protected String getRequestURLString() {
		return PCOSdkConfig.getServerRequestCurrentDomain() + getApiPath();
	}
	
	protected MEKProperties getRequestProperties() {
		if (getRequestMethod().equals("POST")) {
			MEKProperties properties = new MEKProperties();
			properties.setProperty("Content-Type", "application/json");
			return properties;
		}
		
		return null;
	}
	
	protected String getApiPath() {
		switch (type_) {
			case TYPE_SEND:
				return "/v2/send_data";
			case TYPE_RECEIVE:
				return "/v2/recv_data";
			case TYPE_CLEAR:
				return "/v2/clear_data";
		}
		
		// An unknown type gives an empty path, so the request goes to the bare domain.
		return "";
	}
	
	protected String getPostContent() {
		Bundle parameters = getParameters();
		
		try {
			// putOpt skips a null value, so a missing pcoad_uid leaves the key out. data_ itself
			// is changed, so the caller's JSONObject gains the key.
			data_.putOpt("pcoad_uid", parameters.getString("pcoad_uid"));
		} catch (Exception e) {
		}
		
		return data_.toString();
	}
	
	protected void parseResult(HttpConnectionTask httpConnTask) {
		isError_ = true;
		isSuccess_ = false;
		responseJSON_ = null;
		
		// The single-pass loop lets each break jump to the end while keeping the failure defaults
		// set above.
		do {
			if (httpConnTask == null) break;
			
			int resultStatus = httpConnTask.getResultStatus();
			String result;
			// Status 0 reads the normal body, any other status the error output, so a JSON error
			// response is still parsed; for a send, a non-zero status with body {"success":false}
			// gives isError false and isSuccess false.
			if (resultStatus == 0) {
				result = httpConnTask.getResult();
			} else {
				result = httpConnTask.getResultErrorOutput();
			}
			
			JSONObject resultJSON = JSONHelper.newJSONObjectNoException(result);
			responseJSON_ = resultJSON;
			if (resultJSON == null) break;
			
			if (type_ == TYPE_RECEIVE) {
				// A receive counts as success when has_more is present, whatever its value.
				if (resultJSON.has("has_more")) {
					isError_ = false;
					isSuccess_ = true;
				}
			} else {
				isError_ = false;
				isSuccess_ = resultJSON.optBoolean("success", false);
			}
		} while (false);
	}
	
	protected String getRequestMethod() {
		return "POST";
	}
	
}
