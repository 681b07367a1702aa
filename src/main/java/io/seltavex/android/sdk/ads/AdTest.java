/*
 * Schedules delayed test results. Each test is added to a static set, and one second later on the
 * main looper sendResult generates a result if none exists, delivers it to the listener and
 * removes the test. AdTestUrl's generateResult leaves the result null, so its listener receives
 * null.
 */
package io.seltavex.android.sdk.ads;

import com.pelvirel.android.util.MEKHandlerHelper;
import com.pelvirel.android.util.MEKLog;

import java.util.concurrent.CopyOnWriteArraySet;

class AdTest
{
	public static final int FLAG_RESPONSE_NORMAL = 0x01;
	public static final int FLAG_RESPONSE_ERROR = 0x02;
	public static final int FLAG_RESPONSE_BADFORMAT = 0x03;
	
	private static final int FLAG_RESPONSE_MASK = 0x0F;
	
	protected AdTestListener listener_;
	protected String url_;
	protected int flag_;
	protected String result_;
	
	
	// keeps pending tests referenced until their result is sent
	private static CopyOnWriteArraySet<AdTest> testList_ = new CopyOnWriteArraySet<AdTest>();
	
	/**
	 * The constructor schedules the delayed result, and registration follows right away, well
	 * before the one-second delay ends.
	 */
	public static void testUrl(AdTestListener listener, String url, int flag) {
		AdTestUrl adTestUrl = new AdTestUrl(listener, url, flag);
		addAdTest(adTestUrl);
	}
	
	private static void addAdTest(AdTest test) {
		testList_.add(test);
	}
	
	private static void removeAdTest(AdTest test) {
		testList_.remove(test);
	}
	
	private static class AdTestUrl extends AdTest
	{
		
		private AdTestUrl(AdTestListener listener, String url, int flag) {
			super(listener, url, flag);
		}
		
		protected void generateResult()
		{
			
		}
	}
	
	private AdTest(AdTestListener listener, String url, int flag) {
		listener_ = listener;
		url_ = url;
		flag_ = flag;
		
		// send result
		MEKHandlerHelper.delayCallOnMainLooper(new Runnable() {
			public void run()
			{
				sendResult();
			}
		}, 1000L);
	}
	
	/**
	 * Listener exceptions are caught and logged, so the test is always removed from the set.
	 */
	protected void sendResult()
	{
		try {
			if (result_ == null)
				generateResult();
			
			if (listener_ != null)
				listener_.onTestResult(result_);
		}catch (Exception e) {
			MEKLog.e("AdTest", "error on sendResult", e);
		}
		
		removeAdTest(this);
	}
	
	protected void generateResult()
	{
	}
	
}
