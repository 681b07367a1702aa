/*
 * A singleton that buffers tracked events and sends them in batches, with at most one
 * PCOTrackEventTask in flight. trackEvent appends to the buffer, and a task is started with a
 * snapshot of it when none is running. onPcoTaskFinished clears the running task, re-buffers a
 * failed batch, adjusts the exponential delay and schedules a retry on the main looper while
 * events remain. Save and load move buffered events to and from SharedPreferences as numbered
 * string sets, used like a stack. The buffer and eventTask_ are guarded by this, storage by
 * storageLock_ and storageState_.
 */
package io.seltavex.android.sdk.track;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvirel.android.util.MEKHandlerHelper;

import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.task.PcoTask;
import io.seltavex.android.sdk.task.PcoTaskResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class PCOTrackManager implements PcoTask.Callback {
	private final static String LOG_TAG = PCOTrackManager.class.getSimpleName();

	/**
	 * The retry delay doubles after each failure from 2000 ms: 4000, 8000, 16000, 32000, then
	 * 64000 capped to 60000.
	 */
	private static long INITIAL_DELAY_MILLISECONDS = 2000;
	private static long MAX_DELAY_MILLISECONDS = 60000;
	private static long SAVE_TO_STORAGE_DELAY_MILLISECONDS = 9000;

	// STORAGE
	
	private final static String EVENTS_STORAGE_FILE_NAME = "io.seltavex.android.sdk.track.PCOTrackManager.EVENTS_STORAGE";
	/**
	 * Saved batch n lives under "BUFFER_n"; "TOTAL" counts the saved batches and is also the next
	 * free index.
	 */
	private final static String EVENTS_STORAGE_KEY_BUFFER_PREFIX = "BUFFER_";
	private final static String EVENTS_STORAGE_KEY_TOTAL = "TOTAL";

	// SINGLETON

	private static class SingletonHolder {
		/**
		 * The holder class is only initialised, and the instance built, on the first getInstance
		 * call.
		 */
		public final static PCOTrackManager instance_ = new PCOTrackManager();
	}

	public static PCOTrackManager getInstance() {
		return SingletonHolder.instance_;
	}

	// FIELDS

	private PCOTrackEventTask eventTask_;
	private ArrayList<PCOTrackEvent> bufferedEvents_;
	private static int STORAGE_IDLE = 0;
	private static int STORAGE_SAVING = 1;
	private static int STORAGE_LOADING = 2;
	private int storageState_;

	private Object storageLock_;
	private long lastDelayMilliSeconds;

	// CONSTRUCTOR

	private PCOTrackManager() {
		bufferedEvents_ = new ArrayList<PCOTrackEvent>();
		storageState_ = STORAGE_IDLE;
		storageLock_ = new Object();

		lastDelayMilliSeconds = INITIAL_DELAY_MILLISECONDS;
	}

	protected void trackEvent(final PCOTrackEvent event) {
		checkBufferedEvents(event);
	}

	protected void checkBufferedEvents(final PCOTrackEvent newEvent) {
		synchronized(this) {
			if(newEvent != null) {
				bufferedEvents_.add(newEvent);
			}

			// A non-null eventTask_ means a batch is in flight, and new events wait in the buffer
			// until the finish callback or a delayed retry calls this again.
			if(bufferedEvents_.size() > 0 && eventTask_ == null) {
				// The snapshot is taken before clearing, so events tracked during sending go into
				// a fresh buffer.
				ArrayList<PCOTrackEvent> copiedEvents = new ArrayList<PCOTrackEvent>(bufferedEvents_);
				bufferedEvents_.clear();

				eventTask_ = new PCOTrackEventTask(null, this, copiedEvents);
				eventTask_.execute();
			}
		}
	}
	
	@Override
	public void onPcoTaskFinished(PcoTaskResult result) {
		PcoTask task = result.getTask();
		if(task instanceof PCOTrackEventTask) {
			PCOTrackEventTask eventTask = (PCOTrackEventTask)task;
			int state = STORAGE_IDLE;
			synchronized (this) {
				// Only the task this manager started clears eventTask_, which reopens sending.
				if (eventTask == eventTask_) {
					eventTask_ = null;
				}

				if (!result.isSucceeded()) {
					// Failed events are appended after any events tracked meanwhile, so the buffer
					// is not kept in tracking order.
					bufferedEvents_.addAll(eventTask.events);

					// back off exponentially, capped at the maximum delay
					lastDelayMilliSeconds *= 2;
					if (lastDelayMilliSeconds > MAX_DELAY_MILLISECONDS)
						lastDelayMilliSeconds = MAX_DELAY_MILLISECONDS;
				} else {
					// Any success resets the delay, so leftover events are retried after 2000 ms.
					lastDelayMilliSeconds = INITIAL_DELAY_MILLISECONDS;
				}

				if(bufferedEvents_.size() > 0) {
					MEKHandlerHelper.delayCallOnMainLooper(new Runnable() {
						@Override
						public void run() {
							// Passing null sends only what is already buffered.
							checkBufferedEvents(null);
						}
					}, lastDelayMilliSeconds);
				}
			}

			if(state == STORAGE_SAVING) {
				MEKHandlerHelper.delayCall(new Runnable() {
					@Override
					public void run() {
						saveEventsToStorage();
					}
				}, 100);
			} else if(state == STORAGE_LOADING) {
				MEKHandlerHelper.delayCall(new Runnable() {
					@Override
					public void run() {
						loadEventsFromStorage();
					}
				}, 100);
			}
		}
	}

	protected void saveEventsToStorage() {
		// Returns at once while a save or load is underway.
		if(storageState_ != STORAGE_IDLE)
			return;

		synchronized (storageLock_) {
			storageState_ = STORAGE_SAVING;
			
			ArrayList<PCOTrackEvent> copiedBuffer = null;
			synchronized (this) {
				// An empty buffer writes nothing and leaves TOTAL unchanged.
				if(bufferedEvents_.size() > 0) {
					copiedBuffer = new ArrayList<PCOTrackEvent>(bufferedEvents_);
					bufferedEvents_.clear();
				}
			}

			if(copiedBuffer != null) {
				Context context = SeltavexSdk.getApplication();
				SharedPreferences storage = context.getSharedPreferences(EVENTS_STORAGE_FILE_NAME, Context.MODE_PRIVATE);
				int totalBuffer = storage.getInt(EVENTS_STORAGE_KEY_TOTAL, 0);

				SharedPreferences.Editor editor = storage.edit();
				// For example, with TOTAL 2 this batch goes to "BUFFER_2" and TOTAL becomes 3.
				editor.putInt(EVENTS_STORAGE_KEY_TOTAL, totalBuffer + 1);

				String bufferKey = EVENTS_STORAGE_KEY_BUFFER_PREFIX + totalBuffer;
				// Storing as a set drops order and merges events whose JSON strings are identical
				// (same id, time and data).
				HashSet<String> events = new HashSet<String>();
				for(PCOTrackEvent event : copiedBuffer)
					events.add(event.toJSONObjectForRequest().toString());
				editor.putStringSet(bufferKey, events);

				// commit writes synchronously before the state returns to idle.
				editor.commit();
			}

			storageState_ = STORAGE_IDLE;
		}
	}

	protected void loadEventsFromStorage() {
		if(storageState_ != STORAGE_IDLE)
			return;

		synchronized (storageLock_) {
			storageState_ = STORAGE_LOADING;
			
			Context context = SeltavexSdk.getApplication();
			SharedPreferences storage = context.getSharedPreferences(EVENTS_STORAGE_FILE_NAME, Context.MODE_PRIVATE);
			int totalBuffer = storage.getInt(EVENTS_STORAGE_KEY_TOTAL, 0);
			// Each call restores only the latest batch: with TOTAL 3 it reads "BUFFER_2", then
			// sets TOTAL to 2 and removes that key. Loaded events are not sent here; they wait for
			// the next checkBufferedEvents.
			if(totalBuffer > 0) {
				int lastBufferIndex = totalBuffer - 1;
				String bufferKey = EVENTS_STORAGE_KEY_BUFFER_PREFIX + lastBufferIndex;
				Set<String> events = storage.getStringSet(bufferKey, null);
				if(events != null) {
					synchronized (this) {
						for(String stored : events) {
							try {
								JSONObject json = new JSONObject(stored);
								PCOTrackEvent event = new PCOTrackEvent(json.getInt("event_id"), json.optJSONObject("data"));
								// The event keeps the time it was tracked at.
								event.time_ = Long.parseLong(json.getString("time"));
								bufferedEvents_.add(event);
							} catch (Exception e) {
							}
						}
					}
				}

				SharedPreferences.Editor editor = storage.edit();
				editor.putInt(EVENTS_STORAGE_KEY_TOTAL, lastBufferIndex);
				editor.remove(bufferKey);
				editor.commit();
			}

			storageState_ = STORAGE_IDLE;
		}
	}

	// EXTERNAL FUNCTIONS

	public static void trackEvent(int eventId, JSONObject data) {
		// The event is timestamped here, when it is tracked, not when it is sent.
		PCOTrackEvent event = new PCOTrackEvent(eventId, data);
		getInstance().trackEvent(event);
	}
}
