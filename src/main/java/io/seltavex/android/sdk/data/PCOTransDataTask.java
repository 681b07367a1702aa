/*
 * Runs one server request as a task queue. sendData, fetchData or clearData records its inputs,
 * sets status_ and executes, and each returns false unless the task is idle. Before the queue
 * runs, onMEKTaskQueuePreExecute builds the shared post body, adds a device-id lookup when no
 * track id is available, and then adds one PCOTransDataTaskApi matching status_.
 * onMEKTaskQueueFinishedTask fills in the id or collects results and failure, and
 * onMEKTaskQueueFinished reports success as !failed_ and goes back to idle. The manager reads the
 * getters in its callback to buffer results or retry.
 */
package io.seltavex.android.sdk.data;

import android.os.Bundle;

import com.pelvirel.android.util.MEKTask;
import com.pelvirel.android.util.MEKTaskQueue;

import io.seltavex.android.sdk.content.DeviceID;
import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.task.PcoTask;
import io.seltavex.android.sdk.task.PcoTaskResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PCOTransDataTask extends PcoTask {
	
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_SENDING = 1;
	public static final int STATUS_RECEIVING = 2;
	public static final int STATUS_CLEARING = 3;
	
	private static final int TASKID_GETDEVICEID = -1000;
	private static final int TASKID_SENDDATA = -1001;
	private static final int TASKID_RECEIVEDATA = -1002;
	private static final int TASKID_CLEARDATA = -1003;
	
	private int status_;
	private JSONObject dataToSend_;
	private String targetAppIdToSend_;
	private ArrayList<String> dataToMarkClear_;
	private ArrayList<String> dataToMarkSent_;
	
	private ArrayList<JSONObject> dataReceived_;
	private boolean hasMoreToFetch_;
	
	/**
	 * Once set it stays set for this object; the manager builds a fresh task for each request.
	 */
	private boolean failed_;
	
	public PCOTransDataTask(String taskName, Callback callback) {
		super(taskName, null, callback);
		
		status_ = STATUS_IDLE;
	}
	
	public boolean sendData(String targetAppId, JSONObject data) {
		boolean success = false;
		
		if (status_ == STATUS_IDLE) {
			status_ = STATUS_SENDING;
			targetAppIdToSend_ = targetAppId;
			dataToSend_ = data;
			
			setParameters(null);
			execute();
			
			success = true;
		}
		
		return success;
	}

	public boolean fetchData() {
		boolean success = false;

		if (status_ == STATUS_IDLE) {
			status_ = STATUS_RECEIVING;
			// Previous results are dropped so a failed fetch never exposes stale data.
			hasMoreToFetch_ = false;
			dataReceived_ = null;

			setParameters(null);
			execute();

			success = true;
		}

		return success;
	}

	public boolean clearData(ArrayList<String> dataToMarkClear, ArrayList<String> dataToMarkSent) {
		boolean success = false;
		
		if (status_ == STATUS_IDLE) {
			status_ = STATUS_CLEARING;
			dataToMarkClear_ = dataToMarkClear;
			dataToMarkSent_ = dataToMarkSent;
			
			setParameters(null);
			execute();
			
			success = true;
		}
		
		return success;
	}
	
	public int getStatus() {
		return status_;
	}
	
	public JSONObject getDataToSend() {
		return dataToSend_;
	}
	
	public String getTargetAppIdToSend() {
		return targetAppIdToSend_;
	}
	
	public ArrayList<String> getDataToMarkClear() {
		return dataToMarkClear_;
	}
	
	public ArrayList<String> getDataToMarkSent() {
		return dataToMarkSent_;
	}
	
	public ArrayList<JSONObject> getDataReceived() {
		return dataReceived_;
	}
	
	public boolean hasMoreToFetch() {
		return hasMoreToFetch_;
	}
	
	/**
	 * Returns null when no track id is stored yet; otherwise the id is passed through
	 * createGuestAuthString with "V2".
	 */
	private String getTrackId() {
		String trackId = DeviceID.getTrackId();

		if (trackId != null) {
			trackId = createGuestAuthString(trackId, "V2");
		}

		return trackId;
	}
	
	@Override
	public void onMEKTaskQueuePreExecute(MEKTaskQueue taskQueue) {
		JSONObject postData = new JSONObject();
		
		try {
			postData.put("os", "android");
			postData.put("pco_appid", SeltavexSdk.getPcoAppId());
			postData.put("app_name", SeltavexSdk.getAppPackageName());
			postData.put("pco_sdk", SeltavexSdk.getPcoSdkVersion());
			
			// A receive request sends only the common fields. Exceptions from put are swallowed,
			// so a partly built body can still be sent.
			if (status_ == STATUS_SENDING) {
				postData.put("pco_targetid", targetAppIdToSend_);
				postData.put("pco_data", dataToSend_);
			} else if (status_ == STATUS_RECEIVING) {
			} else if (status_ == STATUS_CLEARING) {
				JSONArray array = new JSONArray();
				for (String id: dataToMarkClear_) array.put(id);
				JSONArray arraySent = new JSONArray();
				for (String id: dataToMarkSent_) arraySent.put(id);
				postData.put("pco_dataids", array);
				postData.put("pco_sentids", arraySent);
			}
		} catch (Exception e) {
		}
		
		Bundle parameters = getParameters();
		
		String trackId = getTrackId();
		// Without an id, the DeviceIDTask is added before the API task, and its completion case
		// below writes pcoad_uid into the queue parameters that the API task reads when building
		// its body.
		if (trackId != null) {
			parameters.putString("pcoad_uid", trackId);
		} else {
			addTask(new DeviceID.DeviceIDTask(TASKID_GETDEVICEID, SeltavexSdk.getApplication()));
		}
		
		if (status_ == STATUS_SENDING) {
			addTask(new PCOTransDataTaskApi(TASKID_SENDDATA, postData, PCOTransDataTaskApi.TYPE_SEND));
		} else if (status_ == STATUS_RECEIVING) {
			addTask(new PCOTransDataTaskApi(TASKID_RECEIVEDATA, postData, PCOTransDataTaskApi.TYPE_RECEIVE));
		} else if (status_ == STATUS_CLEARING) {
			addTask(new PCOTransDataTaskApi(TASKID_CLEARDATA, postData, PCOTransDataTaskApi.TYPE_CLEAR));
		}
	}
	
	@Override
	public void onMEKTaskQueueFinishedTask(MEKTaskQueue taskQueue, MEKTask task) {
		// Any API error cancels the rest of the queue and marks failure, and later results are
		// then ignored.
		if (task instanceof PCOTransDataTaskApi) {
			if (((PCOTransDataTaskApi)task).isError()) {
				taskQueue.cancel(true);
				failed_ = true;
			}
		}
		
		if (!failed_) {
			Bundle parameters = taskQueue.getParameters();
			
			switch (task.getId()) {
				case TASKID_GETDEVICEID: {
					parameters.putString("pcoad_uid", getTrackId());
					break;
				}
				case TASKID_SENDDATA: {
					// For send and clear, the server's "success" flag decides the outcome.
					failed_ = !((PCOTransDataTaskApi)task).isSuccess();
					break;
				}
				case TASKID_RECEIVEDATA: {
					// Reached only when isError was false, which for a receive means the response
					// parsed as JSON with a has_more key, so response is not null. Array items
					// that are not objects are skipped.
					JSONObject response = ((PCOTransDataTaskApi)task).getResponseJSON();
					try {
						hasMoreToFetch_ = response.optBoolean("has_more", false);
						
						dataReceived_ = new ArrayList<JSONObject>();
						JSONArray dataArray = response.optJSONArray("data_array");
						if (dataArray != null && dataArray.length() > 0) {
							for (int i = 0, size = dataArray.length(); i < size; i++) {
								JSONObject data = dataArray.optJSONObject(i);
								if (data != null) dataReceived_.add(data);
							}
						}
					} catch (Exception e) {
					}
					break;
				}
				case TASKID_CLEARDATA: {
					failed_ = !((PCOTransDataTaskApi)task).isSuccess();
					break;
				}
			}
		}
	}
	
	@Override
	public void onMEKTaskQueueFinished(MEKTaskQueue taskQueue) {
		result_ = new PcoTaskResult(this, !failed_);
		
		super.onMEKTaskQueueFinished(taskQueue);
		
		// Reset only after the superclass call, so code run by that call still sees which request
		// finished.
		status_ = STATUS_IDLE;
	}
	
}
