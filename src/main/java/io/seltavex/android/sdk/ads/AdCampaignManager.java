/*
 * Process-wide singleton that fetches ad campaigns with an asynchronous task, caches them by id,
 * answers queries, opens popup-web campaigns, reports campaign events and passes results to weakly
 * held listeners. The first addListener call runs initialization, which reads the application and
 * app id; fetchCampaigns and notifyCampaignEvent refuse to run before then. onPcoTaskFinished, the
 * task callback, replaces the campaign cache, stores the auth user id that the fetch returned and
 * notifies listeners. A second fetch is refused while one is pending.
 */
package io.seltavex.android.sdk.ads;

import android.app.Activity;
import android.app.Application;

import com.pelvirel.android.util.MEKLog;

import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.task.PcoTask;
import io.seltavex.android.sdk.task.PcoTaskResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public class AdCampaignManager implements PcoTask.Callback
{
	private static final String LOG_TAG = AdCampaignManager.class.getSimpleName();
	
	/**
	 * The holder-class idiom creates the instance lazily on the first call, and class
	 * initialization guarantees there is only one.
	 */
	public static AdCampaignManager getInstance() {
		return SingletonHolder.instance_;
	}
	private static class SingletonHolder {
		public static final AdCampaignManager instance_ = new AdCampaignManager();
	}
	private AdCampaignManager(){}
	
	/**
	 * References are weak so that registering a listener does not keep it alive. Cleared
	 * references are pruned during add and remove, and the copy-on-write set allows removal while
	 * iterating.
	 */
	private CopyOnWriteArraySet<WeakReference<AdCampaignListener>> listenerSet_ = new CopyOnWriteArraySet<WeakReference<AdCampaignListener>>();
	public boolean addListener(AdCampaignListener listener)
	{
		// This is the only path in the class that triggers initialization.
		if (!initialized_) {
			initializeInternal();
		}
		
		try {
			boolean doAdd = true;
			// Duplicates are found by comparing referents with ==, because two WeakReference
			// objects to the same listener are not equal.
			for (WeakReference<AdCampaignListener> wr : listenerSet_) {
				AdCampaignListener l = wr.get();
				if (l == null) {
					listenerSet_.remove(wr);
				}else{
					if (l == listener)
						doAdd = false;
				}
			}
			
			if (doAdd) {
				listenerSet_.add(new WeakReference<AdCampaignListener>(listener));
				return true;
			}
			
		}catch (Exception e) {
			MEKLog.e(LOG_TAG, "addListener error", e);
		}
		
		return false;
	}
	/**
	 * Returns true only if the listener was found and removed, and drops cleared references along
	 * the way.
	 */
	public boolean removeListener(AdCampaignListener listener)
	{
		try {
			boolean doRemove = false;
			for (WeakReference<AdCampaignListener> wr : listenerSet_) {
				AdCampaignListener l = wr.get();
				if (l == null) {
					listenerSet_.remove(wr);
				}else{
					if (l == listener) {
						listenerSet_.remove(wr);
						doRemove = true;
					}
				}
			}
			
			return doRemove;
			
		}catch (Exception e) {
			MEKLog.e(LOG_TAG, "removeListener error", e);
		}
		
		return false;
	}
	
	private boolean initialized_;
	private void initializeInternal()
	{
		if (!initialized_) {
			try {
				application_ = SeltavexSdk.getApplication();
				
				appId_ = SeltavexSdk.getPcoAppId();
				
			}catch(Exception ex) {
				MEKLog.e(LOG_TAG, "initialize() error", ex);
			}
			
			// The flag is set even when the lookup threw, so initialization is never retried.
			initialized_ = true;
		}else
			MEKLog.w(LOG_TAG, "initialize() can not be called more than once!");
	}
	
	
	
	private Application application_;
	private String appId_;
	/**
	 * Taken from the most recent finished fetch, even a failed one, and handed to every event
	 * task; it is null until a fetch finishes.
	 */
	private String adUserIdForAuth_;
	
	/**
	 * True from a successful start until onPcoTaskFinished receives that same task.
	 */
	private boolean fetchingCampaigns_;
	
	private AdCampaignFetchTask fetchTask_;
	
	public boolean isFetchingCampaigns()
	{
		return fetchingCampaigns_;
	}
	
	public boolean fetchCampaigns()
	{
		if (!initialized_) {
			MEKLog.e(LOG_TAG, "must initialize first before invoke fetchCampaigns()");
			return false;
		}
		
		try {
		
			if (!fetchingCampaigns_) {
				// This manager is the task's callback, and onPcoTaskFinished recognizes the result
				// by comparing the task's identity with fetchTask_.
				fetchTask_ = new AdCampaignFetchTask(null, this);
				fetchTask_.appContext = application_.getApplicationContext();
				fetchTask_.adAppId = appId_;
				fetchTask_.execute();
				// Set only after execute() returns; if execute throws, the flag stays false and
				// the method returns false.
				fetchingCampaigns_ = true;
				
				return true;
			}
			
		}catch (Exception e) {
			MEKLog.e(LOG_TAG, "fetchCampaigns error", e);
		}
		
		return false;
	}
	
	/**
	 * Null until a fetch succeeds with a list, and reset to null each time a fetch finishes.
	 */
	private ConcurrentHashMap<String, AdCampaign> adCampaignMap_;
	
	/**
	 * Returns null, not an empty array, when nothing is cached, and does not filter out invalid
	 * campaigns.
	 */
	public AdCampaign[] getCampaigns()
	{
		AdCampaign[] ret = null;
		
		if (adCampaignMap_ != null) {
			ret = new AdCampaign[adCampaignMap_.size()];
			
			int i = 0;
			for (AdCampaign ac : adCampaignMap_.values()) {
				ret[i++] = ac;
			}
		}
		
		return ret;
	}
	
	public AdCampaign getCampaignById(String id)
	{
		if (adCampaignMap_ != null && id != null)
			return adCampaignMap_.get(id);
		return null;
	}
	
	/**
	 * Unlike getCampaigns, this always returns an array, possibly empty, holding only valid
	 * campaigns; a null type matches nothing.
	 */
	public AdCampaign[] getCampaignsByType(String type)
	{
		ArrayList<AdCampaign> retList = new ArrayList<AdCampaign>();
		
		if (adCampaignMap_ != null) {
			for (AdCampaign ac : adCampaignMap_.values()) {
				if (ac != null && ac.isValid() && ac.getType().equals(type))
					retList.add(ac);
			}
		}
		
		return retList.toArray(new AdCampaign[0]);
	}
	
	/**
	 * Returns false without logging when the id is unknown, the campaign is invalid or its type is
	 * not popup-web.
	 */
	public boolean showAdCampaignPopup(Activity act, String id, JSONObject config)
	{
		AdCampaign ac = getCampaignById(id);
		
		if (ac != null && ac.isValid()) {
			if (ac.getType().equals(AdCampaign.TYPE_POPUPWEB)) {
				return AdPopupWebActivity.startNewActivity(act, ac, config);
			}
		}
		
		return false;
	}
	
	/**
	 * If one listener throws, the loop ends and the remaining listeners are skipped.
	 */
	public void notifyCampaignPopupStopped(AdPopupWebActivity activity)
	{
		try {
			for (WeakReference<AdCampaignListener> wr : listenerSet_) {
				AdCampaignListener l = wr.get();
				if (l != null)
					l.onCampaignPopupStopped(activity);
			}
			
		}catch (Exception e) {
			MEKLog.e(LOG_TAG, "listener.onCampaignPopupStopped() error", e);
		}
	}
	
	public boolean notifyCampaignEvent(String adCampaignId, int adEventType, Activity activity)
	{
		if (!initialized_) {
			MEKLog.e(LOG_TAG, "must initialize first before invoke notifyCampaignEvent()");
			return false;
		}
		
		// The id must be in the cache, so a fetch must already have succeeded.
		if (getCampaignById(adCampaignId) == null) {
			MEKLog.e(LOG_TAG, "id not found for notifyCampaignEvent(): "+adCampaignId);
			return false;
		}
		
		try {
			AdCampaignEventTask eventTask = new AdCampaignEventTask(null, this);
			eventTask.adUserIdForAuth = adUserIdForAuth_;
			eventTask.adCampaignId = adCampaignId;
			eventTask.adAppId = appId_;
			eventTask.adEventType = adEventType;
			eventTask.activity = activity;
			eventTask.execute();
			
			// True means the event task was started, not that the event was delivered.
			return true;
		}catch (Exception e) {
			MEKLog.e(LOG_TAG, "notifyCampaignEvent error", e);
		}
		
		return false;
	}
	
	@Override
	public void onPcoTaskFinished(final PcoTaskResult result)
	{
		PcoTask task = result.getTask();
		
		// Results of other tasks, such as event tasks, are ignored here.
		if (task == fetchTask_) {
			fetchingCampaigns_ = false;
			fetchTask_ = null;
			
			int errCode = AdError.NO_ERROR;
			AdCampaign[] campaigns = null;
			
			AdCampaignFetchTask act = (AdCampaignFetchTask)task;
			
			adUserIdForAuth_ = act.adUserIdForAuth;
			
			// The cache is cleared before success is checked, so after a failed fetch listeners
			// get null campaigns with ERROR_CODE_INTERNAL_ERROR.
			adCampaignMap_ = null;
			
			if (result.isSucceeded()) {
				// A successful fetch with a null list leaves the map null, so listeners receive
				// null with NO_ERROR. For duplicate ids, the later entry wins.
				if (act.campaignList != null) {
					adCampaignMap_ = new ConcurrentHashMap<String, AdCampaign>(act.campaignList.size());
					
					for (AdCampaign ac : act.campaignList)
						adCampaignMap_.put(ac.getId(), ac);
				}
				
				campaigns = getCampaigns();
				
			}else
				errCode = AdError.ERROR_CODE_INTERNAL_ERROR;
			
			try {
				for (WeakReference<AdCampaignListener> wr : listenerSet_) {
					AdCampaignListener l = wr.get();
					if (l != null)
						l.onCampaignFetched(campaigns, errCode);
				}
				
			}catch (Exception e) {
				MEKLog.e(LOG_TAG, "listener.onCampaignFetched() error", e);
			}
		}
	}

}
