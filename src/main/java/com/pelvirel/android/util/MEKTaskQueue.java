/*
 * Runs a list of MEKTasks one after another, acting as each task's callback, and forwards queue
 * and per-task events to a weakly held MEKTaskQueueCallback. `execute()` fires the queue
 * pre-execute event, during which tasks may be added, registers with the optional manager and
 * starts the first task. Each task finish fires the finished-task event, removes that task from
 * the head of the list, then either starts the next task or finishes the queue. Finishing clears
 * the list, unregisters from the manager and sends the final event once. Cancelling flags the
 * queue and cancels the running task, and the chain stops at the next finish.
 */
package com.pelvirel.android.util;

import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MEKTaskQueue implements MEKTask.MEKTaskCallback {
	
	private static final String LOG_TAG = MEKTaskQueue.class.getSimpleName();
	
	private int id_;
	protected Bundle parameters_;
	
	private ArrayList<MEKTask> taskList_;
	/**
	 * Starts at -1. Because finished tasks are removed from the head, the running task is always
	 * at index 0 and the index drops back to -1 between tasks.
	 */
	private int currentTaskIndex_;
	
	private MEKTask.STATUS status_;
	private WeakReference<MEKTaskQueueCallback> callbackWeakRef_;
	private boolean isCancelled_;
	/**
	 * True only while `onQueuePreExecute` and `onTaskFinished` callbacks run, letting them add
	 * tasks while the queue is RUNNING.
	 */
	private boolean allowAddingTask_;
	
	private WeakReference<MEKTaskManager> managerWeakRef_;
	
	private static final int INVOKETYPE_TASK_PREEXECUTE = 1;
	private static final int INVOKETYPE_TASK_FINISHED = 2;
	private static final int INVOKETYPE_QUEUE_PREEXECUTE = 3;
	private static final int INVOKETYPE_QUEUE_FINISHED = 4;
	private static final boolean REMOVE_FINISHED_TASK = true;
	
	public MEKTaskQueue() {
		this(0);
	}
	
	public MEKTaskQueue(int id) {
		id_ = id;
		taskList_ = new ArrayList<MEKTask>();
		currentTaskIndex_ = -1;
		status_ = MEKTask.STATUS.PENDING;
	}
	
	/**
	 * Unregisters from the old manager first, so the queue is not left registered with a manager
	 * it no longer references.
	 */
	public final void setTaskManager(MEKTaskManager mgr) {
		removeFromTaskManagerForExecuting();
		managerWeakRef_ = null;
		if(mgr != null) {
			managerWeakRef_ = new WeakReference<MEKTaskManager>(mgr);
		}

	}
	
	public final MEKTaskManager getTaskManager() {
		MEKTaskManager mgr = null;
		if(managerWeakRef_ != null) {
			mgr = managerWeakRef_.get();
		}
		return mgr;
	}
	
	private final void addToTaskManagerForExecuting() {
		MEKTaskManager mgr = getTaskManager();
		if(mgr != null) {
			mgr.addExecutingTaskQueue(this);
		}
	}
	
	private final void removeFromTaskManagerForExecuting() {
		MEKTaskManager mgr = getTaskManager();
		if(mgr != null) {
			mgr.removeExecutingTaskQueue(this);
		}
	}
	
	public final boolean addTask(MEKTask task)
	{
		// Adding is allowed while PENDING or inside the callbacks that enable it; null tasks are
		// always rejected.
		if( !(status_==MEKTask.STATUS.PENDING || allowAddingTask_) || task == null) {
			return false;
		}
		taskList_.add(task);
		return true;
	}
	
	public final boolean addTaskAfterCurrent(MEKTask task)
	{
		if( !(status_==MEKTask.STATUS.PENDING || allowAddingTask_) || task == null) {
			return false;
		}
		// Inserts right after the current task, clamped to the list bounds. Index -1 inserts at 0;
		// inside `onTaskFinished` the index is 0, so the task goes to 1, and after the head is
		// removed it becomes the next task to run.
		taskList_.add(Math.min(taskList_.size(), Math.max(0, currentTaskIndex_+1)), task);
		return true;
	}
	
	public final void execute(MEKTaskQueueCallback callback) {
		callbackWeakRef_ = new WeakReference<MEKTaskQueue.MEKTaskQueueCallback>(callback);
		if(status_ == MEKTask.STATUS.PENDING) {			
			// A queue cancelled before it starts runs nothing and only posts the finish.
			if(shouldStopQueue())
			{
				postFinishQueue();
			}
			else
			{
				status_ = MEKTask.STATUS.RUNNING;
				currentTaskIndex_ = -1;
				//execute MEKTaskQueue
				allowAddingTask_ = true;
				onQueuePreExecute();
				allowAddingTask_ = false;
				// An empty list gives -1 == size-1, so the queue finishes here without registering
				// with the manager.
				if(shouldStopQueue() || isCurrentTaskTheLast())
				{
					postFinishQueue();
				}
				else
				{
					addToTaskManagerForExecuting();
					startNextTask();
				}
			}
		}
		else if(status_ == MEKTask.STATUS.FINISHED) {
			postFinishQueue();
		}
	}
	
	/**
	 * The result of cancelling the current task is ignored. The queue stops when that task reports
	 * finished, because `shouldStopQueue()` is checked there.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning)
	{
		//cannot cancel if already being cancelled
		boolean cancelable = !isCancelled_;
		if(cancelable) {
			switch(status_) {
			case PENDING:
				break;	//do nothing - will finish up the queue by bottom code
			case RUNNING:
				MEKTask currentTask = getCurrentTask();
				if(currentTask != null) {
					currentTask.cancel(mayInterruptIfRunning);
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
	
	private final boolean shouldStopQueue() {
		return isCancelled();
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
	
	/**
	 * If there is no next task, it logs and finishes the queue synchronously.
	 */
	private final void startNextTask() {
		if(currentTaskIndex_ < taskList_.size()-1) {
			currentTaskIndex_++;
			MEKTask task = taskList_.get(currentTaskIndex_);
			onTaskPreExecute(task);
			task.execute(this);
		} else {
			MEKLog.wtf(LOG_TAG, "ERROR: Reach the last task but still want to execute!");
			finishQueue();
		}
	}
	
	//MEKTaskCallback
	@Override
	public final void onMEKTaskFinished(MEKTask task) {
		MEKTask currentTask = getCurrentTask();
		//task should be the current task, must make sure there is no current task change before this callback is called
		if(task == currentTask) {
			allowAddingTask_ = true;
			onTaskFinished(task);
			allowAddingTask_ = false;
			// Removes the task that just finished, which is at index 0, putting the index back to
			// -1.
			if(REMOVE_FINISHED_TASK) {
				if(taskList_.size() > 0) {
					taskList_.remove(0);
					--currentTaskIndex_;
				}
			}
			// Example with [A,B]: after A finishes the list is [B] and the index is -1, which is
			// not size-1=0, so B starts at index 0. After B finishes the list is empty and -1 ==
			// -1, so the queue finishes.
			if(shouldStopQueue() || isCurrentTaskTheLast())
			{
				finishQueue();
			} else {
				startNextTask();
			}
		}
	}
	
	private final boolean isCurrentTaskTheLast() {
		return currentTaskIndex_ == taskList_.size()-1;
	}
	
	private final MEKTask getCurrentTask() {
		MEKTask currentTask = null;
		if(currentTaskIndex_ >= 0 && currentTaskIndex_ < taskList_.size()) {
			currentTask = taskList_.get(currentTaskIndex_);
		}
		return currentTask;
	}
	
	private final void onTaskPreExecute(MEKTask task) {
		invokeCallback(INVOKETYPE_TASK_PREEXECUTE, task);
	}
	
	private final void onTaskFinished(MEKTask task) {
		invokeCallback(INVOKETYPE_TASK_FINISHED, task);
	}
	
	private final void onQueuePreExecute() {
		invokeCallback(INVOKETYPE_QUEUE_PREEXECUTE, null);
	}
	
	/**
	 * Can run more than once, via a posted call or a direct one; each call clears the list and
	 * unregisters again.
	 */
	private final void finishQueue() {
		status_ = MEKTask.STATUS.FINISHED;
		if(taskList_.size() > 0) {
			taskList_.clear();
			currentTaskIndex_ = -1;
		}
		removeFromTaskManagerForExecuting();
		invokeCallback(INVOKETYPE_QUEUE_FINISHED, null); //allowAddingTask_ is not true
	}
	
	private final void invokeCallback(final int type, MEKTask task) {
		if(callbackWeakRef_ != null) {
			MEKTaskQueueCallback callback = callbackWeakRef_.get();
			if(type == INVOKETYPE_QUEUE_FINISHED) { //make sure nothing unexpected happen if anywhere calls finishQueue() lots of time
				callbackWeakRef_ = null;
			}
			if(callback != null) {
				switch(type) {
				case INVOKETYPE_TASK_PREEXECUTE:
					callback.onMEKTaskQueuePreExecuteTask(this, task);
					break;
				case INVOKETYPE_TASK_FINISHED:
					callback.onMEKTaskQueueFinishedTask(this, task);
					break;
				case INVOKETYPE_QUEUE_PREEXECUTE:
					callback.onMEKTaskQueuePreExecute(this);
					break;
				case INVOKETYPE_QUEUE_FINISHED:
					callback.onMEKTaskQueueFinished(this);
					break;
				}
			}
		}
	}
	
	private final void postFinishQueue() {
		MEKHandlerHelper.post(new Runnable() {
			@Override
			public void run() {
				MEKTaskQueue.this.finishQueue();
			}
		});
	}
	
	public interface MEKTaskQueueCallback {
		public void onMEKTaskQueuePreExecute(MEKTaskQueue taskQ);
		public void onMEKTaskQueuePreExecuteTask(MEKTaskQueue taskQ, MEKTask task);
		public void onMEKTaskQueueFinishedTask(MEKTaskQueue taskQ, MEKTask task);
		public void onMEKTaskQueueFinished(MEKTaskQueue taskQ);
	}
}
