/*
 * Runs a named queue of MEKTasks on the default task manager and acts as its own queue callback.
 * Before each task runs, it hands that task the queue's parameter Bundle. Subclasses add tasks and
 * read their outputs in the callbacks. When the queue finishes, a PcoTaskResult goes to the
 * caller's Callback, which is held only weakly.
 */
package io.seltavex.android.sdk.task;

import android.os.Bundle;
import android.util.Base64;

import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKSecurity;
import com.pelvirel.android.util.MEKStringHelper;
import com.pelvirel.android.util.MEKTask;
import com.pelvirel.android.util.MEKTaskManager;
import com.pelvirel.android.util.MEKTaskQueue;

import java.lang.ref.WeakReference;

public class PcoTask extends MEKTaskQueue implements MEKTaskQueue.MEKTaskQueueCallback {
	public static interface Callback {
		public void onPcoTaskFinished(PcoTaskResult result);
	}

	public PcoTask(String taskName, Bundle params, Callback callback) {
		super();
		taskName_ = taskName;
		callbackWeakRef_ = new WeakReference<PcoTask.Callback>(callback);
		setParameters(params);
		setTaskManager(MEKTaskManager.getDefault());
	}
	
	public void execute() {
		execute(this);
	}
	
	public String getTaskName() {
		return taskName_;
	}
	
	/**
	 * Empty here, so a plain PcoTask adds no tasks; subclasses add theirs in this hook.
	 */
	@Override
	public void onMEKTaskQueuePreExecute(MEKTaskQueue queue) {
	}

	@Override
	public void onMEKTaskQueuePreExecuteTask(MEKTaskQueue queue, MEKTask task) {
		task.setParameters(queue.getParameters());
	}

	@Override
	public void onMEKTaskQueueFinishedTask(MEKTaskQueue queue, MEKTask task) {
	}

	@Override
	public void onMEKTaskQueueFinished(MEKTaskQueue queue) {
		if (callbackWeakRef_ != null) {
			Callback callback = callbackWeakRef_.get();
			if (callback != null) {
				// A subclass that sets result_ before calling up keeps its result; otherwise a
				// failed result is reported.
				if (result_ == null) {
					result_ = new PcoTaskResult(this, false);
				}
				callback.onPcoTaskFinished(result_);
			} else {
				MEKLog.e("PcoTask", "Error: Task [" + taskName_ + "] callback is null!");
			}
		}
		if (result_ != null) {
			// Clearing result_ lets a later run start without the previous outcome, even when no
			// callback received it.
			result_ = null;
		}
	}

	protected WeakReference<Callback> callbackWeakRef_;
	protected String taskName_;
	protected PcoTaskResult result_;

	/**
	 * Returns null when there is no secret; the timestamp is whole seconds since the epoch, cast
	 * to int.
	 */
	protected String createGuestAuthString(String guestSecret, String guestId) {
		if (guestSecret == null) {
			return null;
		}

		// guestAuth = base64 encoded string: <guestID>:<Unix Timestamp>:<App Secret Hash>:<Key Name>
		//   App Secret Hash = md5(<nonce>+<ts>+<hash-alg>+<Key Value>), where <nonce> is "secret".

		String guestAuth = null;
		String ts = String.valueOf((int)(System.currentTimeMillis() / 1000));

		String hashAuth = "secret" + ts + "unhashed";
		if (guestSecret != null) {
			hashAuth += guestSecret;
		}		
		String hash = MEKSecurity.md5(hashAuth);
		if (hash.length() > 0) {
			guestAuth = guestId + ":" + ts + ":unhashed:" + hash;
			if (guestSecret != null) {
				guestAuth += ":" + guestSecret;
			}
		} else {
			return "";
		}

		return Base64.encodeToString(MEKStringHelper.getBytesFromString(guestAuth, "UTF-8"), Base64.NO_WRAP);
	}
}
