/*
 * Keeps a shared default registry of queues that are currently executing, held by strong
 * references in a list guarded by synchronizing on that list. Adding ignores null and any queue
 * already present, so each queue appears at most once.
 */
package com.pelvirel.android.util;

import java.util.ArrayList;

public class MEKTaskManager {

	private static MEKTaskManager defaultInstance_ = new MEKTaskManager();
	public static MEKTaskManager getDefault() {
		return defaultInstance_;
	}
	
	private ArrayList<MEKTaskQueue> executingQueues_ = new ArrayList<MEKTaskQueue>();
	
	public void addExecutingTaskQueue(MEKTaskQueue taskQ) {
		synchronized(executingQueues_) {
			if(taskQ != null && !executingQueues_.contains(taskQ)) {
				executingQueues_.add(taskQ);
			}
		}
	}
	
	public void removeExecutingTaskQueue(MEKTaskQueue taskQ) {
		synchronized(executingQueues_) {
			executingQueues_.remove(taskQ);			
		}
	}
}
