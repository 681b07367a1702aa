/*
 * Base callback for test results; its method does nothing by default, so subclasses override only
 * what they need.
 */
package io.seltavex.android.sdk.ads;

abstract class AdTestListener
{
	public void onTestResult(String result)
	{
	}
}
