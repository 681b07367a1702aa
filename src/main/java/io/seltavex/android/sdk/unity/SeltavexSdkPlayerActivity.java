/*
 * A Unity player activity whose lifecycle hooks initialize SeltavexSdk on create, deliver a
 * pending code result on resume and keep getIntent current on new intents. The hooks are public
 * static helpers that take the activity, so another UnityPlayerActivity subclass can call them
 * from its own lifecycle methods. All state is static and shared. A result found on resume is
 * posted to the main looper and handed to invokeCallback, which sends it to the result listener,
 * else the Unity SendMessage callback, else holds it. setUnityCallback and setCodeResultListener
 * then flush a held result younger than 30 seconds. The remaining helpers act on
 * UnityPlayer.currentActivity or pass straight through to SeltavexSdk.
 */
package io.seltavex.android.sdk.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvirel.android.util.MEKHandlerHelper;
import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKTime;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import io.seltavex.android.sdk.code.ActivateCallbackAdapter;
import io.seltavex.android.sdk.code.PCOCodeListener;
import io.seltavex.android.sdk.content.SeltavexSdk;

public class SeltavexSdkPlayerActivity extends UnityPlayerActivity
{
	private static final long PENDING_MESSAGE_EXPIRE_TIME = 30000L;
	private static final String LOG_TAG = SeltavexSdkPlayerActivity.class.getSimpleName();
	private static UnitySendMessageCallback cbSendMessage_;
	private static String pendingMessage_;
	private static long pendingStart_;
	private static CodeResultListenerUnity resultListener_;
	private static PCOCodeListener codeListener_;
	private static ActivateCallbackAdapter codeAdapter_;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		onCreateHelper(this, savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		onResumeHelper(this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		onNewIntentHelper(this, intent);
	}
	
	public static void onCreateHelper(UnityPlayerActivity activity, Bundle savedInstanceState)
	{
		SeltavexSdk.initialize(activity);
	}

	/**
	 * Reads the pending result from the activity's current intent. Any exception is logged and
	 * reported as false, so it never propagates out of onResume.
	 */
	public static boolean onResumeHelper(UnityPlayerActivity activity)
	{
		try
		{
			if(SeltavexSdk.hasPendingResult(activity, activity.getIntent()))
			{
				final String resultString = SeltavexSdk.getPendingResult(activity, activity.getIntent()).toJSONString();
				MEKLog.i(LOG_TAG, "Result String: " + resultString);
				MEKHandlerHelper.postOnMainLooper(new Runnable(){public void run(){invokeCallback(resultString);}});
				return true;
			}
		}
		catch(Exception e)
		{
			MEKLog.e(LOG_TAG, "onResumeHelper error: ", e);
		}
		
		return false;
	}

	/**
	 * Replacing the intent lets the next onResumeHelper see a result carried by the new intent.
	 */
	public static void onNewIntentHelper(UnityPlayerActivity activity, Intent intent)
	{
		activity.setIntent(intent);
	}
	
	public static void setUnityCallback(String objectName, String methodName)
	{
		cbSendMessage_ = new UnitySendMessageCallback(objectName, methodName);
		sendPendingMessage();
	}
	
	public static void setCodeResultListener(CodeResultListenerUnity listener)
	{
		resultListener_ = listener;
		sendPendingMessage();
	}
	
	public static boolean isCodeAdapterModeEnabled()
	{
		return SeltavexSdk.isCodeAdapterModeEnabled();
	}
	
	/**
	 * Does nothing unless code adapter mode is enabled. In that mode one shared adapter is created
	 * on first use and its listener is replaced on each call.
	 */
	public static void setCodeAdapterListener(PCOCodeListener listener)
	{
		if(isCodeAdapterModeEnabled())
		{
			if(codeAdapter_ == null)
				codeAdapter_ = new ActivateCallbackAdapter();
			
			codeAdapter_.setCodeListener(listener);
			SeltavexSdk.setActivateCallback(codeAdapter_);
		}
	}
	
	public static void startScannerFromPlayerActivity()
	{
		SeltavexSdk.startCodeScanner(UnityPlayer.currentActivity);
	}
	
	public static void setFullscreen(boolean flag)
	{
		SeltavexSdk.setFullscreenMode(flag);
	}

	public static void setNFCForeground(boolean flag)
	{
		Activity currentActivity = UnityPlayer.currentActivity;
		if(currentActivity != null)
		{
			String activityName = currentActivity.getClass().getName();
			
			if(flag)
				SeltavexSdk.addNFCForegroundRule(activityName, SeltavexSdk.NFCFOREGROUND_RULE_DETECTONLY);
			else
				SeltavexSdk.removeNFCForegroundRule(activityName);
		}

	}

	public static boolean isNFCAvailable()
	{
		return SeltavexSdk.isNFCAvailable();
	}

	public static boolean isNFCEnabled()
	{
		return SeltavexSdk.isNFCEnabled();
	}

	public static boolean showNFCSettings()
	{
		return SeltavexSdk.showNFCSettings(UnityPlayer.currentActivity);
	}

	/**
	 * Static and synchronized, so it shares the class lock with sendPendingMessage and the nested
	 * call from there re-enters it. Delivering a result discards any older held one. Holding a
	 * result overwrites the previous one and restarts its 30-second window.
	 */
	private static synchronized void invokeCallback(String resultJSON)
	{
		CodeResultListenerUnity listener = resultListener_;
		UnitySendMessageCallback callback = cbSendMessage_;

		if(listener != null)
		{
			pendingMessage_ = null;
			listener.onCodeResultReturned(resultJSON);
			MEKLog.d(LOG_TAG, "Message sent to listener: " + resultJSON);
		}
		else if(callback != null)
		{
			pendingMessage_ = null;
			callback.invoke(resultJSON);
			MEKLog.d(LOG_TAG, "Message sent: " + resultJSON);
		}
		else
		{
			pendingMessage_ = resultJSON;
			pendingStart_ = MEKTime.systemMilliSeconds();
			MEKLog.d(LOG_TAG, "Pending message: " + resultJSON);
		}
	}
	
	/**
	 * Empties the held slot before delivery so the result is sent at most once. For example, a
	 * result held at 1000 ms and flushed at 29999 ms has age 28999 and is sent. Flushed at 31000
	 * ms, its age of 30000 is not below the limit, so it is dropped.
	 */
	private static synchronized void sendPendingMessage()
	{
		if(pendingMessage_ != null)
		{
			String message = pendingMessage_;
			pendingMessage_ = null;

			long currentTime = MEKTime.systemMilliSeconds();
			
			if(currentTime - pendingStart_ < PENDING_MESSAGE_EXPIRE_TIME)
			{
				MEKLog.d(LOG_TAG, "Pending message will be sent: " + message);
				invokeCallback(message);
			}
			else
			{
				MEKLog.d(LOG_TAG, "Pending message expired after " + PENDING_MESSAGE_EXPIRE_TIME + "," + currentTime + "," + pendingStart_);
			}
		}
	}
}
