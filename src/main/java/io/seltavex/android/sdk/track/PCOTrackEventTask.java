/*
 * Sends a batch of events as one request through a task queue. Pre-execute builds a single JSON
 * body with app details and the events array. It stores "pcoad_uid" in the parameters, or first
 * queues a device-ID subtask when no track id exists yet, and then queues the API subtask. The
 * finished-task callback records failure and fills in the uid after the device ID arrives. The
 * queue-finished callback reports success as not failed_.
 */
package io.seltavex.android.sdk.track;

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

public class PCOTrackEventTask extends PcoTask {
	public static final String TASK_NAME_PCO_TRACK_EVENT = "TASK_NAME_PCO_TRACK_EVENT";

	private static final int TASKID_GETDEVICEID = -1000;
	private static final int TASKID_SENDEVENT = -1001;

	/**
	 * The manager reads this list back from a failed task to put the events into its buffer again.
	 */
	public ArrayList<PCOTrackEvent> events;
	private boolean failed_;

	public PCOTrackEventTask(Bundle parameters, PcoTask.Callback callback, ArrayList<PCOTrackEvent> events) {
		super(TASK_NAME_PCO_TRACK_EVENT, parameters, callback);
		this.events = events;
	}

	private String getTrackId() {
		String uid = DeviceID.getTrackId();

		// The track id is null until a device ID exists; pre-execute then fetches one first.
		if(uid != null)
			uid = createGuestAuthString(uid, "V2");

		return uid;
	}

	@Override
	public void onMEKTaskQueuePreExecute(MEKTaskQueue taskQueue) {
		// If any put fails, the exception is ignored and the body is sent with whatever fields
		// were added before it.
		JSONObject data = new JSONObject();
		try {
			data.put("os", "android");
			data.put("pco_appid", SeltavexSdk.getPcoAppId());
			data.put("app_name", SeltavexSdk.getAppPackageName());
			data.put("pco_sdk", SeltavexSdk.getPcoSdkVersion());
			
			// events
			{
				JSONArray eventArray = new JSONArray();
				for(PCOTrackEvent event : events)
					eventArray.put(event.toJSONObjectForRequest());
				data.put("pcoad_events", eventArray);
			}
			
		} catch (Exception e) {
		}
		
		Bundle params = getParameters();
		
		// pcoad_uid
		{
			String uid = getTrackId();
			if(uid != null)
				params.putString("pcoad_uid", uid);
			else
				addTask(new DeviceID.DeviceIDTask(TASKID_GETDEVICEID, SeltavexSdk.getApplication()));
		}
		
		addTask(new PCOTrackEventApi(TASKID_SENDEVENT, data));
	}

	@Override
	public void onMEKTaskQueueFinishedTask(MEKTaskQueue taskQueue, MEKTask task) {
		if(task instanceof PCOTrackEventApi) {
			// An unparsable response cancels the rest of the queue and marks the batch as failed.
			if(((PCOTrackEventApi) task).isError()) {
				taskQueue.cancel(true);
				failed_ = true;
			}
		}

		if(!failed_) {
			Bundle params = taskQueue.getParameters();
			int tid = task.getId();

			if(tid == TASKID_SENDEVENT) {
				// A parsed reply without "success": true also fails the batch but does not cancel
				// the queue.
				failed_ = !((PCOTrackEventApi) task).isSuccess();
			} else if(tid == TASKID_GETDEVICEID) {
				// The track id is read again now that the device ID exists; it may still be null.
				params.putString("pcoad_uid", getTrackId());
			}
		}
	}

	@Override
	public void onMEKTaskQueueFinished(MEKTaskQueue taskQueue) {
		// The result carries only the flag; on false the manager re-buffers this task's events.
		result_ = new PcoTaskResult(this, !failed_);

		super.onMEKTaskQueueFinished(taskQueue);
	}
}
