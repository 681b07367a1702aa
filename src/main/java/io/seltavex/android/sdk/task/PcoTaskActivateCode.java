/*
 * Activates a code through a queue of tasks that share one parameter Bundle. The queue runs a
 * location lookup, then, unless a stored access token can be used, a device-id lookup and device
 * verification, and finally the activation call. Each finished task copies its output into the
 * Bundle for the tasks after it, and a server error cancels the rest. An invalid-token reply to
 * verification triggers one retry together with an online-time lookup. The last server result
 * becomes the PcoTaskResult given to the callback.
 */
package io.seltavex.android.sdk.task;

import android.location.Location;
import android.os.Bundle;

import com.pelvirel.android.location.LocationTask;
import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKTask;
import com.pelvirel.android.util.MEKTaskQueue;

import io.seltavex.android.sdk.content.DeviceID;
import io.seltavex.android.sdk.content.SeltavexResult;
import io.seltavex.android.sdk.content.SeltavexSdkInter;
import io.seltavex.android.sdk.net.ServerAPI;
import io.seltavex.android.sdk.net.ServerAPIResult;
import io.seltavex.android.sdk.net.ServerAPITask;
import io.seltavex.android.sdk.net.TimeOnlineTask;

import java.util.Date;

import org.json.JSONObject;

public class PcoTaskActivateCode extends PcoTask {
	public PcoTaskActivateCode(Bundle params, Callback callback) {
		super(PcoTaskName.ACTIVATE_CORE, params, callback);
	}

	@Override
	public void onMEKTaskQueuePreExecute(MEKTaskQueue queue) {
		Bundle params = getParameters();
		params.putString("PCO_APP_ID", SeltavexSdkInter.getPcoAppId());
		params.putString("PACKAGE_NAME", SeltavexSdkInter.getAppPackageName());
		params.putString("PCO_SDK", SeltavexSdkInter.getPcoSdkVersion());
		// Without an explicit tag id, the code source value is used as the tag id.
		if (!params.containsKey(PcoTaskParam.SELTAVEX_CODE_NFCTAGID)) {
			params.putString(PcoTaskParam.SELTAVEX_CODE_NFCTAGID, params.getString(PcoTaskParam.SELTAVEX_CODE_SOURCE));
		}
		if (!params.containsKey(PcoTaskParam.SELTAVEX_CODE_NFCCHIPTYPE)) {
			params.putString(PcoTaskParam.SELTAVEX_CODE_NFCCHIPTYPE, "NXP");
		}

		addTask(new LocationTask(TASKID_GETLOCATION, SeltavexSdkInter.getApplication()));

		String tokenKey = ServerAPI.getAccessToken();
        // A token is reused only on non-V1 APIs; otherwise the device is verified to obtain user
        // data or a token.
        if (tokenKey != null && ServerAPI.getDefaultAPIVersion() != ServerAPI.APIVersion.V1) {
        	params.putString("PCO_USER_TOKEN", tokenKey);
		} else {
			addTask(new DeviceID.DeviceIDTask(TASKID_GETDEVICEID, SeltavexSdkInter.getApplication()));
			addTask(new ServerAPITask(TASKID_VERIFYDEVICE, ServerAPI.getAPI(ServerAPI.APIType.VERIFY_DEVICE)));
		}

		// Added last so it sees every value the earlier tasks put in the Bundle.
		addTask(new ServerAPITask(TASKID_ACTIVATECORE, ServerAPI.getAPI(ServerAPI.APIType.ACTIVATE_CORE)));
	}

	@Override
	public void onMEKTaskQueueFinishedTask(MEKTaskQueue queue, MEKTask task) {
		int taskId = task.getId();
		Bundle params = queue.getParameters();

		boolean needCancel = false;
		ServerAPIResult result = null;
		if (task instanceof ServerAPITask) {
			result = ((ServerAPITask)task).getResult();
  		    // Kept from every server task, so the final result reflects the last call that ran,
  		    // including a failed one.
  		    lastResult_ = result;
			if (taskId == TASKID_VERIFYDEVICE
        		&& result.getServerErrorCode() == SeltavexResult.RESPONSE_ERROR_INVALIDTOKEN
        		&& !checkedOnlineTime_) {
        		// Retry device verification once, after fetching the online time
        		checkedOnlineTime_ = true;
        		// checkedOnlineTime_ limits this to one retry; a second invalid-token reply falls
        		// through to the error check. Returning early keeps this error from cancelling the
        		// queue.
        		addTaskAfterCurrent(new ServerAPITask(TASKID_VERIFYDEVICE, ServerAPI.getAPI(ServerAPI.APIType.VERIFY_DEVICE)));
        		addTaskAfterCurrent(new TimeOnlineTask(TASKID_ONLINETIME));
        		return;
        	} else if (result.isError()) {
				// Cancelling also skips copying this task's output into the parameters.
				queue.cancel(true);
				needCancel = true;
			}

		}

		if (!needCancel) {
			switch (taskId) {
			case TASKID_GETDEVICEID:
				DeviceID deviceId = ((DeviceID.DeviceIDTask) task).getDeviceID();
				if (ServerAPI.getDefaultAPIVersion() == ServerAPI.APIVersion.V1) {
					params.putString("DEVICE_ID", deviceId.getDeviceID(DeviceID.IDVersion.V1));
				} else {
					params.putString("DEVICE_ID", deviceId.getDeviceID(DeviceID.IDVersion.V2));
					params.putString("DEVICE_IDTYPE", deviceId.getDeviceIDType(DeviceID.IDVersion.V2));
				}
				break;
			case TASKID_VERIFYDEVICE:
				if (result.re_result != null) {
					JSONObject jUser = result.re_result.optJSONObject("user");
					if (jUser != null) {
						params.putString("SERV_APP_CODE", jUser.optString("app_code"));
						params.putString("SERV_USER_ID", jUser.optString("user_id"));
					} else {
						// With no user object, an access token in the reply is stored for the
						// activation call.
						String tokenKey = result.re_result.optString("access_token", null);
						if (tokenKey != null) {
							params.putString("PCO_USER_TOKEN", tokenKey);
						}
					}
				}
				break;
			case TASKID_GETLOCATION:
				Location loc = ((LocationTask) task).getLocation();
				if (loc != null) {
					params.putString("POS_LATITUDE", String.valueOf(loc.getLatitude()));
					params.putString("POS_LONGITUDE", String.valueOf(loc.getLongitude()));
				}
				break;
			case TASKID_ONLINETIME:
				Date onlineDate = ((TimeOnlineTask)task).onlineDate;
				if (onlineDate != null) {
					MEKLog.d("ActivationTask", "Use online time for activation: " + onlineDate.toString());
					// Milliseconds become whole seconds; for example, 5000 ms gives "5".
					params.putString("CORRECT_TIME_SECONDS", String.valueOf((int)(onlineDate.getTime() / 1000)));
				}
				break;
			}
		}
	}

	@Override
	public void onMEKTaskQueueFinished(MEKTaskQueue queue) {
		// Setting result_ here makes the base class report this result instead of a plain failure;
		// lastResult_ is null when no server task finished.
		result_ = new PcoTaskResult(this, false);
		result_.parseServerAPIResult(lastResult_);
		super.onMEKTaskQueueFinished(queue);
	}

    private static final int TASKID_GETDEVICEID = -1000;
    private static final int TASKID_VERIFYDEVICE = -1001;
    private static final int TASKID_ACTIVATECORE = -1002;
    private static final int TASKID_GETLOCATION = -1003;
    private static final int TASKID_ONLINETIME = -1004;

    private ServerAPIResult lastResult_;
    private boolean checkedOnlineTime_;
}
