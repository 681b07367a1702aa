/*
 * Builds the login URL for the server as the result of a task queue. Pre-execute queues a
 * device-ID subtask. When it finishes, its V2 ID and ID type are written into the queue's
 * parameter bundle. When the queue finishes uncancelled, buildLoginUrl reads those values back
 * with app details into a "/sdk_login" URL, which becomes the raw string of a succeeded result. On
 * cancellation, or when building fails, this class sets no result before the superclass call.
 */
package io.seltavex.android.sdk.task;

import android.os.Bundle;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKProperties;
import com.pelvirel.android.util.MEKTask;
import com.pelvirel.android.util.MEKTaskQueue;

import io.seltavex.android.sdk.content.DeviceID;
import io.seltavex.android.sdk.content.PCOSdkConfig;
import io.seltavex.android.sdk.content.SeltavexSdkInter;

import org.json.JSONObject;

public class PcoTaskUserLogin extends PcoTask {
	/**
	 * Subtask id that marks the device-ID task when the finished-task callback sees it.
	 */
	private static final int TASKID_GETDEVICEID = -1000;

	public PcoTaskUserLogin(Bundle parameters, PcoTask.Callback callback) {
		super(PcoTaskName.USER_LOGIN, parameters, callback);
	}

	@Override
	public void onMEKTaskQueuePreExecute(MEKTaskQueue taskQueue) {
		addTask(new DeviceID.DeviceIDTask(TASKID_GETDEVICEID, SeltavexSdkInter.getApplication()));
	}

	@Override
	public void onMEKTaskQueueFinishedTask(MEKTaskQueue taskQueue, MEKTask task) {
		int taskId = task.getId();
		Bundle taskParams = taskQueue.getParameters();
		if (taskId == TASKID_GETDEVICEID) {
			DeviceID deviceID = ((DeviceID.DeviceIDTask) task).getDeviceID();
			// The queue's parameter bundle is the handoff: buildLoginUrl later reads DEVICE_ID and
			// DEVICE_IDTYPE back from it.
			taskParams.putString("DEVICE_ID", deviceID.getDeviceID(DeviceID.IDVersion.V2));
			taskParams.putString("DEVICE_IDTYPE", deviceID.getDeviceIDType(DeviceID.IDVersion.V2));
		}
	}

	@Override
	public void onMEKTaskQueueFinished(MEKTaskQueue taskQueue) {
		if (!taskQueue.isCancelled()) {
			String loginUrl = buildLoginUrl(taskQueue);
			// A null URL means building failed, and result_ is left as it was.
			if (loginUrl != null) {
				MEKLog.d("PcoTaskUserLogin", "Login url: " + loginUrl);
				result_ = new PcoTaskResult(this, true, loginUrl);
			}
		}

		super.onMEKTaskQueueFinished(taskQueue);
	}

	private String buildLoginUrl(MEKTaskQueue taskQueue) {
		try {
			// The parameter bundle, including the device values stored above, is turned into JSON
			// so the optString lookups can fall back to null.
			JSONObject taskParameters = JSONHelper.fromBundle(taskQueue.getParameters());
			MEKProperties params = new MEKProperties();
			params.put("os", "android");
			params.putNonNull("app_name", SeltavexSdkInter.getAppPackageName());
			params.putNonNull("pco_appid", SeltavexSdkInter.getPcoAppId());
			params.putNonNull("dev_id", JSONHelper.optString(taskParameters, "DEVICE_ID", null));
			params.putNonNull("dev_idtype", JSONHelper.optString(taskParameters, "DEVICE_IDTYPE", null));
			params.putNonNull("app_title", SeltavexSdkInter.getAppLabel());
			params.putNonNull("pco_applink", SeltavexSdkInter.getPcoAppLink());
			String urlQuery = params.getUrlQuery(false);
			// The "?" is added only for a non-empty query; for example, "os=android&app_name=x"
			// becomes "?os=android&app_name=x", while an empty query leaves a bare
			// ".../sdk_login".
			urlQuery = (urlQuery.length() > 0) ? ("?" + urlQuery) : urlQuery;
			return PCOSdkConfig.getServerRequestCurrentDomain() + "/sdk_login" + urlQuery;
		} catch (Exception e) {
			// Any exception while building is logged and turned into a null return, so no login
			// result is produced.
			MEKLog.e("PcoTaskUserLogin", "buildLoginUrl error: ", e);
			return null;
		}
	}
}
