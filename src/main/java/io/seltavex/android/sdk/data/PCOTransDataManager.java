/*
 * Singleton that queues outgoing URLs, fetches incoming data and acknowledges received entries on
 * a server, using a new PCOTransDataTask for each request. Public calls and task callbacks hold
 * the instance lock and try work in the order clear, send, fetch. Each finished task schedules
 * checkNextDataTask on the main looper after lastDelayMilliSeconds, which doubles on every failure
 * up to one minute; nothing in this class lowers it again. Received entries are buffered, then
 * checkReceivedData keeps the newest by send time, launches its url as an intent and queues every
 * id for acknowledgement. Failed sends and clears go back into their buffers for retry.
 */
package io.seltavex.android.sdk.data;

import android.content.Context;
import android.content.Intent;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.util.MEKHandlerHelper;
import com.pelvirel.android.util.MEKLog;

import io.seltavex.android.sdk.app.IntentHandlerActivity2;
import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.task.PcoTask;
import io.seltavex.android.sdk.task.PcoTaskResult;

import java.util.ArrayList;

import org.json.JSONObject;

public class PCOTransDataManager implements PcoTask.Callback {
	
	private static final String LOG_TAG = PCOTransDataManager.class.getSimpleName();
	
	private static long INITIAL_DELAY_MILLISECONDS = 2000L;
	private static long MAX_DELAY_MILLISECONDS = 60 * 1000L;
	private static long SAVE_TO_STORAGE_DELAY_MILLISECONDS = 9 * 1000L;
	
	/**
	 * Wait before the next checkNextDataTask; it starts at two seconds and only grows.
	 */
	private long lastDelayMilliSeconds;
	
	private static class SingletonHolder {
		public static final PCOTransDataManager instance_ = new PCOTransDataManager();
	}
	
	private boolean needToFetch_;
	/**
	 * Set once a batch of received data has been handled and reset when a new fetch starts, so
	 * each fetch launches at most one intent.
	 */
	private boolean listenerCalledForReceiving_;
	private boolean hasMoreToFetch_;
	
	private ArrayList<SendingData> sendingBuffer_ = new ArrayList<>();
	private ArrayList<JSONObject> receivedBuffer_ = new ArrayList<>();
	
	private ArrayList<String> clearIdBuffer_ = new ArrayList<>();
	private ArrayList<String> sentIdBuffer_ = new ArrayList<>();
	
	public static PCOTransDataManager getInstance() {
		return SingletonHolder.instance_;
	}
	
	private PCOTransDataManager() {
		lastDelayMilliSeconds = INITIAL_DELAY_MILLISECONDS;
	}
	
	public void sendUrl(String targetAppId, String url) {
		if (url == null || targetAppId == null) return;

		// A leading "pco" is stripped, so "pco123" and "123" address the same target.
		if (targetAppId.startsWith("pco")) targetAppId = targetAppId.substring(3);

		JSONObject data = new JSONObject();
		JSONHelper.putNonNull(data, "url", url);

		SendingData sendingData = new SendingData(data, targetAppId);

		synchronized (this) {
			sendingBuffer_.add(sendingData);
			// checkDataTaskAvailable always builds a new idle task, so the queued item is sent at
			// once.
			sendDataInternal();
		}
	}

	public void fetchData() {
		synchronized (this) {
			needToFetch_ = true;

			fetchDataInternal();
		}
	}

	private boolean sendDataInternal() {
		boolean success = false;

		if (sendingBuffer_.size() > 0) {
			PCOTransDataTask dataTask = checkDataTaskAvailable();
			if (dataTask != null) {
				SendingData sendingData = sendingBuffer_.remove(0);
				MEKLog.i(LOG_TAG, "sending data to " + sendingData.targetAppId + ": " + sendingData.data.toString());
				success = dataTask.sendData(sendingData.targetAppId, sendingData.data);
			}
		}

		return success;
	}

	private boolean fetchDataInternal() {
		boolean success = false;

		if (needToFetch_) {
			PCOTransDataTask dataTask = checkDataTaskAvailable();
			if (dataTask != null) {
				needToFetch_ = false;
				listenerCalledForReceiving_ = false;

				MEKLog.i(LOG_TAG, "fetching data");
				success = dataTask.fetchData();
			}
		}

		return success;
	}
	
	private boolean clearDataInternal() {
		boolean success = false;
		
		if (clearIdBuffer_.size() > 0 || sentIdBuffer_.size() > 0) {
			PCOTransDataTask dataTask = checkDataTaskAvailable();
			if (dataTask != null) {
				// The task gets copies and the buffers are emptied, so ids added while the request
				// runs wait for the next clear; on failure onPcoTaskFinished adds the copies back.
				ArrayList<String> dataToMarkClear = (ArrayList<String>)clearIdBuffer_.clone();
				clearIdBuffer_.clear();
				ArrayList<String> dataToMarkSent = (ArrayList<String>)sentIdBuffer_.clone();
				sentIdBuffer_.clear();

				MEKLog.i(LOG_TAG, "clearing data: " + dataToMarkClear.toString() + ", and sent data: " + dataToMarkSent.toString());
				success = dataTask.clearData(dataToMarkClear, dataToMarkSent);
			}
		}
		
		return success;
	}
	
	private PCOTransDataTask checkDataTaskAvailable() {
		return new PCOTransDataTask("datatask", this);
	}

	private void checkNextDataTask() {
		synchronized (this) {
			// At most one request starts per check: pending clears first, else one queued send,
			// else a fetch if needToFetch_ is set. Each step returns false when it has nothing to
			// do.
			if (!clearDataInternal()) {
				if (!sendDataInternal()) {
					fetchDataInternal();
				}
			}
		}
	}
	
	private void checkReceivedData() {
		// Checked outside the lock; the flag set below makes later calls return early until
		// fetchDataInternal resets it.
		if (receivedBuffer_.size() == 0 || listenerCalledForReceiving_) return;

		Context topContext = SeltavexSdk.getTopContextForIntent();

		listenerCalledForReceiving_ = true;

		JSONObject latestDataReceived = null;
		synchronized (this) {
			if (receivedBuffer_.size() > 0) {
				long latestSendTime = 0L;
				int idxOfLatestDataReceived = -1;
				int size = receivedBuffer_.size();
				for (int i = 0; i < size; i++) {
					JSONObject dataReceived = receivedBuffer_.get(i);
					if (dataReceived == null) continue;
					// Every non-null entry's id is queued for clearing, and the newest one is
					// moved to sentIdBuffer_ after the loop.
					clearIdBuffer_.add(dataReceived.optString("id"));
					long sendTime = Long.valueOf(dataReceived.optString("sendtime", "0"));
					// Example: send times 5, 9, 7 keep the second entry, and a tie keeps the
					// earlier one because the comparison is strict. The index is read after the
					// add, so it stays correct even if clearIdBuffer_ already held ids.
					if (latestDataReceived == null || sendTime > latestSendTime) {
						idxOfLatestDataReceived = clearIdBuffer_.size() - 1;
						latestDataReceived = dataReceived;
						latestSendTime = sendTime;
					}
				}
				receivedBuffer_.clear();
				// the latest entry is marked as sent, the others are cleared
				if (idxOfLatestDataReceived >= 0) {
					String idToMarkSent = clearIdBuffer_.remove(idxOfLatestDataReceived);
					sentIdBuffer_.add(idToMarkSent);
				}
				clearDataInternal();
			}
		}
		
		if (latestDataReceived == null) return;
		
		try {
			JSONObject data = latestDataReceived.optJSONObject("data");
			if (data != null) {
				String url = data.optString("url", null);
				if (url != null) {
					// The url is parsed as an intent: URI. Its selector and URI-grant flags are
					// removed, and setClass replaces any target component, so only the parsed
					// action, data and extras reach IntentHandlerActivity2. Any exception is
					// logged and dropped.
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					if (intent != null) {
						intent.setSelector(null);
						intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
								| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
								| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
						MEKLog.i(LOG_TAG, "send intent from received data: " + intent.toString());
						intent.setClass(SeltavexSdk.getApplication(), IntentHandlerActivity2.class);
						topContext.startActivity(intent);
					}
				}
			}
		} catch (Exception e) {
			MEKLog.e(LOG_TAG, "handling received data error", e);
		}
	}
	
	@Override
	public void onPcoTaskFinished(PcoTaskResult result) {
		PcoTask task = result.getTask();
		
		if (task instanceof PCOTransDataTask) {
			PCOTransDataTask dataTask = ((PCOTransDataTask)task);
			int status = dataTask.getStatus();
			
			synchronized (this) {
				if (result.isSucceeded()) {
					if (status == PCOTransDataTask.STATUS_RECEIVING) {
						// needToFetch_ follows the server's has_more, so the next check fetches
						// again when more is waiting; the received data is handled 100 ms later on
						// the main looper.
						receivedBuffer_.addAll(dataTask.getDataReceived());
						needToFetch_ = dataTask.hasMoreToFetch();
						MEKHandlerHelper.delayCallOnMainLooper(new Runnable() {
							@Override
							public void run() {
								checkReceivedData();
							}
						}, 100L);
					}
				} else {
					if (status == PCOTransDataTask.STATUS_SENDING) {
						// A failed send goes to the end of the buffer, behind sends queued
						// meanwhile. A failed fetch restores nothing and is repeated only after
						// needToFetch_ is set again.
						sendingBuffer_.add(new SendingData(dataTask.getDataToSend(), dataTask.getTargetAppIdToSend()));
					} else if (status == PCOTransDataTask.STATUS_CLEARING) {
						clearIdBuffer_.addAll(dataTask.getDataToMarkClear());
						sentIdBuffer_.addAll(dataTask.getDataToMarkSent());
					}
					
					// Example: from 2000 ms, five failures in a row give 4000, 8000, 16000, 32000,
					// then 64000 capped to 60000.
					lastDelayMilliSeconds *= 2;
					if (lastDelayMilliSeconds > MAX_DELAY_MILLISECONDS) lastDelayMilliSeconds = MAX_DELAY_MILLISECONDS;
				}
				
				// Scheduled after both success and failure, so the buffers keep draining.
				MEKHandlerHelper.delayCallOnMainLooper(new Runnable() {
					@Override
					public void run() {
						checkNextDataTask();
					}
				}, lastDelayMilliSeconds);
			}
		}
	}
	
	
	/**
	 * Pairs a payload with its target app id for the sending buffer and for re-queueing after a
	 * failed send.
	 */
	private static class SendingData {
		public JSONObject data;
		public String targetAppId;
		
		public SendingData(JSONObject data, String targetAppId) {
			this.targetAppId = targetAppId;
			this.data = data;
		}
	}
	
}
