/*
 * Runs one server call as a queue task. executeTask turns the task's Bundle parameters into JSON
 * and lets the ServerAPI build the method, headers, body and URL from them. It then connects
 * through an HttpConnectionTask with the same id and stores a ServerAPIResult that getResult
 * returns afterwards.
 */
package io.seltavex.android.sdk.net;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.net.HttpConnectionTask;
import com.pelvirel.android.util.MEKProperties;
import com.pelvirel.android.util.MEKTask;

import org.json.JSONObject;

public class ServerAPITask extends MEKTask {
	public ServerAPITask(int iTaskID, ServerAPI api) {
		super(iTaskID);
		api_ = api;
	}

	@Override
	protected void executeTask() {
		JSONObject jParams = JSONHelper.fromBundle(getParameters());
		HttpConnectionTask task = new HttpConnectionTask(getId());
		task.setRequestMethod(api_.getRequestMethod());
		// Headers and body are optional; when the ServerAPI returns null for either, the
		// connection keeps its defaults.
		MEKProperties headerProps = api_.getRequestHttpHeaders(jParams);
		if (headerProps != null) {
			task.setRequestProperties(headerProps);
		}
		String postString = api_.getPostContent(jParams);
		if (postString != null) {
			task.setPostContent(postString);
		}
		task.setURLString(api_.getRequestURLString(jParams));
		task.connectUrl(task.getURLString());
		// The result is built right after connectUrl returns, so getResult stays null until
		// executeTask has run.
		result_ = createResult(task);
	}

	public ServerAPIResult getResult() {
		return result_;
	}
	
	private ServerAPIResult createResult(HttpConnectionTask task) {
		ServerAPIResult result = new ServerAPIResult();
		result.api = api_;
		result.taskID = getId();
		if (task != null) {
			// A result status of 0 means the connection finished successfully
			result.isSucceeded = (task.getResultStatus() == HttpConnectionTask.STATUS_DONE);
			result.errorException = task.getResultException();
			result.errorString = task.getResultErrorOutput();
			// On failure the result string carries the error output instead of the response body,
			// so readers of it get one or the other.
			result.setResultString(
				result.isSucceeded
				? task.getResult()
				: result.errorString
			);
		} else {
			result.isSucceeded = false;
			result.errorException = null;
			result.errorString = null;
			result.setResultString(null);
		}
		return result;
	}

	private ServerAPI api_;
	private ServerAPIResult result_;
}
