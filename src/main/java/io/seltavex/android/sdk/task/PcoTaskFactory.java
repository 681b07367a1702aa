/*
 * Builds the PcoTask subclass that matches a task name, converting JSON strings or objects to a
 * Bundle first, and optionally starts it.
 */
package io.seltavex.android.sdk.task;

import android.os.Bundle;

import com.pelvirel.android.json.JSONHelper;

import org.json.JSONObject;

public class PcoTaskFactory {
	public static PcoTask createTask(String name, Bundle params, PcoTask.Callback callback) {
		PcoTask task = null;
		PcoTaskName.TaskId taskId = PcoTaskName.getTaskId(name);
		// Matching uses the enum from PcoTaskName, so names must equal the enum constants exactly,
		// case included.
		switch (taskId) {
		case ACTIVATE_CORE:
			task = new PcoTaskActivateCode(params, callback);
			break;
		case USER_LOGIN:
			task = new PcoTaskUserLogin(params, callback);
			break;
		case CENTRAL_PROVIDER:
			task = new PcoTaskProvider(params, callback);
			break;
		// Unknown or null names get a plain PcoTask, which adds no tasks of its own.
		default:
			task = new PcoTask(name, params, callback);
			break;
		}
		return task;
	}

	public static PcoTask createTask(String name, String jParams, PcoTask.Callback callback) {
		return createTask(name, JSONHelper.toBundle(JSONHelper.newJSONObjectNoException(jParams)), callback);
	}

	public static PcoTask createTask(String name, JSONObject jParams, PcoTask.Callback callback) {
		return createTask(name, JSONHelper.toBundle(jParams), callback);
	}

	public static PcoTask exectueTask(String name, String jParams, PcoTask.Callback callback) {
		PcoTask task = createTask(name, JSONHelper.toBundle(JSONHelper.newJSONObjectNoException(jParams)), callback);
		// The task is returned after execute is called, so callers can keep a strong reference
		// while its Callback is held only weakly.
		task.execute();
		return task;
	}

	public static PcoTask exectueTask(String name, JSONObject jParams, PcoTask.Callback callback) {
		PcoTask task = createTask(name, JSONHelper.toBundle(jParams), callback);
		task.execute();
		return task;
	}

	public static PcoTask exectueTask(String name, Bundle params, PcoTask.Callback callback) {
		PcoTask task = createTask(name, params, callback);
		task.execute();
		return task;
	}
}
