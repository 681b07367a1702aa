/*
 * Static time helpers: `system*` values come from the monotonic `System.nanoTime` and suit
 * measuring intervals, while `clock*` values come from wall-clock epoch milliseconds; both
 * truncate by integer division.
 */
package com.pelvirel.android.util;

public class MEKTime {
	public static long systemNanoSeconds() {
		return System.nanoTime();
	}
	
	public static long systemMilliSeconds() {
		return systemNanoSeconds()/1000000;
	}
	
	public static long systemSeconds() {
		return systemNanoSeconds()/1000000000;
	}
	
	public static long clockMilliSeconds() {
		return System.currentTimeMillis();
	}
	
	public static long clockSeconds() {
		return clockMilliSeconds()/1000;
	}
}
