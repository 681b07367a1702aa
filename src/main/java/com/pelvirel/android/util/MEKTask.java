/*
 * Runs one unit of work, `executeTask()`, in one of three modes and reports completion to a weakly
 * held callback. `execute()` moves the task from PENDING to RUNNING and calls
 * `onTaskPreExecute()`. POSTCALLBACK then runs the work on the caller's thread and posts the
 * finish, LISTENER leaves the finish to the subclass, and ASYNCTASK runs the work in an
 * `AsyncTask` whose `onPostExecute` finishes it. Finishing sets FINISHED and clears the callback
 * reference before notifying. Cancellation only sets a flag, except for a running AsyncTask, so
 * `executeTask()` must poll `shouldStopTask()` to stop early.
 */
package com.pelvirel.android.util;

import android.os.AsyncTask;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public abstract class MEKTask {
	
	/**
	 * Selects where `executeTask()` runs and who calls the finish: POSTCALLBACK finishes right
	 * after the work returns, LISTENER needs the subclass to call `postFinishTask()`, and
	 * ASYNCTASK finishes from `onPostExecute`.
	 */
	public enum MODE {
		POSTCALLBACK,
		ASYNCTASK,
		LISTENER
	}
	
	public enum STATUS {
		PENDING, RUNNING, FINISHED;
	}
	
	public interface MEKTaskCallback
	{
		public void onMEKTaskFinished(MEKTask task);
	}
	
	private int id_;
	private MODE mode_;
	private STATUS status_;
	protected Bundle parameters_;
	/**
	 * Held weakly, so if the callback object is collected the task still reaches FINISHED but
	 * notifies no one.
	 */
	private WeakReference<MEKTaskCallback> callbackWeakRef_;
	private MEKAsyncTask asyncTask_;
	private boolean isCancelled_;
	
	public MEKTask()
	{
		this(0);
	}
	
	public MEKTask(int id)
	{
		this(id, MODE.ASYNCTASK);
	}
	
	public MEKTask(int id, MODE mode)
	{
		id_ = id;
		mode_ = mode;
		status_ = STATUS.PENDING;
	}	
	
	/**
	 * Behaves by status: PENDING starts the work, FINISHED posts the finish again so the new
	 * callback is notified, and RUNNING only swaps in the new callback, which is then the one
	 * notified.
	 */
	public final void execute(MEKTaskCallback callback)
	{
		callbackWeakRef_ = new WeakReference<MEKTask.MEKTaskCallback>(callback);
		
		if(status_ == STATUS.PENDING)
		{
			// A task cancelled, or whose shared result was ready, before it started skips both
			// `onTaskPreExecute()` and `executeTask()`, but it still reaches FINISHED through the
			// posted finish.
			if(shouldStopTask()) //double-check checking
			{
				postFinishTask();
			}
			else
			{
				status_ = STATUS.RUNNING;
				onTaskPreExecute();
				switch(mode_) {
				case POSTCALLBACK:
					executeTask();
					postFinishTask();
					break;
				case LISTENER:
					// the task itself is responsible for finishing
					executeTask();
					break;
				case ASYNCTASK:
					asyncTask_ = new MEKAsyncTask();
					asyncTask_.execute(this);
					break;
				}
			}
		}
		else if(status_ == STATUS.FINISHED)
		{
			postFinishTask();
		}
	}
	
	/**
	 * Returns true only for the first successful cancel of a task that is not FINISHED and has no
	 * shared result ready; for a running AsyncTask it also needs `AsyncTask.cancel` to succeed. A
	 * cancelled PENDING task finishes without running when `execute()` is called.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning)
	{
		//cannot cancel if already being cancelled OR shared result is ready
		boolean cancelable = !isCancelled_ && !isSharedResultReady();
		if(cancelable)
		{
			switch(status_)
			{
			case PENDING:
				break; //go to the bottom
			case RUNNING:
				// Other modes are only flagged. executeTask() must poll shouldStopTask() to stop
				// early. A cancelled AsyncTask never calls onPostExecute, so it finishes here.
				if(mode_ == MODE.ASYNCTASK && asyncTask_ != null) {
					cancelable = asyncTask_.cancel(mayInterruptIfRunning);
					if(cancelable) {
						postFinishTask();
					}
				}
				break;
			case FINISHED:
				cancelable = false;
				break;
			}
		}
		if(cancelable)
		{
			isCancelled_ = true;
		}
		return cancelable;
	}
	
	public final int getId()
	{
		return id_;
	}
	
	public final boolean isCancelled()
	{
		return isCancelled_;
	}
	
	protected final boolean shouldStopTask() {
		return isCancelled() || isSharedResultReady();
	}
	
	/**
	 * Subclasses return true when the result is already available; `execute()` then skips the work
	 * and `cancel()` refuses.
	 */
	protected boolean isSharedResultReady() {
		return false;
	}
	
	protected void onTaskPreExecute() {
	}
	
	public Bundle getParameters()
	{
		if(parameters_ == null) {
			parameters_ = new Bundle();
		}
		return parameters_;
	}
	
	public void setParameters(Bundle p) {
		parameters_ = p;
	}
	
	protected final void postFinishTask() {
		MEKHandlerHelper.post(new Runnable() {
			@Override
			public void run() {
				MEKTask.this.finishTask();
			}
		});
	}
	
	/**
	 * Reached either through the posted runnable or directly from `onPostExecute`.
	 */
	private final void finishTask() {
		status_ = STATUS.FINISHED;
		invokeCallback();
	}
	
	/**
	 * The reference is cleared before the call, so a second `finishTask()` notifies no one.
	 */
	private final void invokeCallback() {
		if(callbackWeakRef_ != null) {
			MEKTaskCallback callback = callbackWeakRef_.get();
			callbackWeakRef_ = null;
			if(callback != null) {
				callback.onMEKTaskFinished(this);
			}
		}
	}
	
	protected abstract void executeTask();
	
	/**
	 * Static, so it reaches the task only through the argument. `doInBackground` runs
	 * `executeTask()` off the main thread, and `onPostExecute` then finishes the task directly
	 * instead of posting.
	 */
	private static class MEKAsyncTask extends AsyncTask<MEKTask, Void, MEKTask> {

		@Override
		protected final MEKTask doInBackground(MEKTask... tasks) {
			final MEKTask task = tasks[0];
			if(task != null) {
				task.executeTask();
			}
			return task;
		}

		@Override
		protected final void onPostExecute(MEKTask task) {
			if(task != null) {
				task.finishTask();
			}
		}
	}
}
