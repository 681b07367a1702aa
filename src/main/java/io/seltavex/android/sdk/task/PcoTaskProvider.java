/*
 * Reads the current user from a central content provider inside a task queue. The constructor
 * takes the mode from the parameters, pre-execute queues a CurrentUserTask for MODE_CURRENTUSER,
 * and the finished-task callback turns that subtask's user into this task's result. The
 * queue-finished callback replaces the result with a failure when the queue was cancelled, then
 * hands off to the superclass.
 */
package io.seltavex.android.sdk.task;

import android.database.Cursor;
import android.os.Bundle;

import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKTask;
import com.pelvirel.android.util.MEKTaskQueue;

import io.seltavex.android.sdk.content.SeltavexProviderContract;
import io.seltavex.android.sdk.content.SeltavexSdkInter;
import io.seltavex.android.sdk.content.SeltavexUser;

public class PcoTaskProvider extends PcoTask {
	public static final String PARAM_MODE = "PcoTaskProvider.PARAM_MODE";
	public static final int MODE_CURRENTUSER = 1;

	private int mode_;

	public PcoTaskProvider(Bundle parameters, PcoTask.Callback callback) {
		super(PcoTaskName.CENTRAL_PROVIDER, parameters, callback);
		// A bundle without PARAM_MODE falls back to MODE_CURRENTUSER, so the current-user query is
		// the default.
		mode_ = parameters.getInt(PARAM_MODE, MODE_CURRENTUSER);
	}

	@Override
	public void onMEKTaskQueuePreExecute(MEKTaskQueue taskQueue) {
		if (mode_ == MODE_CURRENTUSER)
			addTask(new CurrentUserTask(MODE_CURRENTUSER));
	}

	@Override
	public void onMEKTaskQueueFinishedTask(MEKTaskQueue taskQueue, MEKTask task) {
		// The subtask was created with MODE_CURRENTUSER as its id, so the id check identifies it
		// before the cast.
		if (task.getId() == MODE_CURRENTUSER) {
			SeltavexUser currentUser = ((CurrentUserTask)task).currentUser_;
			if(currentUser != null) {
				// The user is passed on as its JSON string in the raw string of a succeeded
				// result.
				result_ = new PcoTaskResult(this, true, currentUser.toJSONString());
			} else {
				// Finding no user still counts as success, with a null raw string, so callers tell
				// "no user" apart by the null raw string and not by the flag.
				result_ = new PcoTaskResult(this, true, null);
			}
		}
	}

	@Override
	public void onMEKTaskQueueFinished(MEKTaskQueue taskQueue) {
		if (taskQueue.isCancelled()) {
			// Cancellation overrides any result set by the finished-task callback, so the result
			// settled before the superclass call is a failure.
			result_ = new PcoTaskResult(this, false);
		}
		super.onMEKTaskQueueFinished(taskQueue);
	}

	private class CurrentUserTask extends MEKTask {
		private SeltavexUser currentUser_;
		private boolean hasError_;

		public CurrentUserTask(int id) {
			super(id);
		}

		@Override
		protected void executeTask() {
			Cursor cursor = null;
			try {
				if(SeltavexSdkInter.isCentralProviderAvailable()) {
					String[] projection = new String[] { "username", "usertoken" };
					String[] selectionArgs = new String[] { "" };
					cursor = SeltavexSdkInter.getApplication().getContentResolver().query(
							SeltavexProviderContract.URI_CURRENTSUER,
							projection,
							null,
							selectionArgs,
							null
					);
					if(cursor != null && cursor.getCount() >= 1) {
						// Each row overwrites currentUser_, so with several rows the last one
						// wins; with zero rows it stays null.
						while (cursor.moveToNext()) {
							String username = cursor.getString(cursor.getColumnIndex("username"));
							String usertoken = cursor.getString(cursor.getColumnIndex("usertoken"));
							currentUser_ = new SeltavexUser(username, usertoken, SeltavexUser.SOURCE_CENTRALPROVIDER);
							MEKLog.d("QueryProviderCurrentUserTask", "get currentUser from CentralProvider: " + username);
						}
					}
				}
			} catch (Exception e) {
				// Any exception is only logged; currentUser_ stays at whatever was set so far,
				// which is null when nothing was read.
				MEKLog.e("QueryProviderCurrentUserTask", "checkCentralCurrentUser", e);
			} finally {
				// The cursor is closed in finally whether the query and reads succeeded or threw.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
}
