/*
 * Schedules local notifications through AlarmManager from static calls, with this class also
 * acting as the receiver the alarms fire into. Each alarm is a broadcast PendingIntent carrying
 * title, ticker, text and its request code. When it fires, onReceive builds a notification from
 * those extras. releaseAlarm cancels alarms by probing a range of request codes. Every static
 * method takes its context from UnityPlayer.currentActivity, so a Unity activity must be current
 * when they are called.
 */
package com.evtenix.unitygcmplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class UnityAlarmRegister extends BroadcastReceiver {

	/**
	 * Each alarm needs its own request code. The intents are otherwise equal, so reusing a code
	 * replaces the earlier alarm and its extras. The counter is static and starts again at 0 in a
	 * new process, so codes still pending from an earlier one are skipped.
	 */
	static int _request_code = 0;

	public static void SetAlarm(int second, String title, String txticker, String txmsg)
	{
		Log.v("Unity", "SetAlarm setExact: " + second);
		Log.v("Unity", "currentActivity : " + UnityPlayer.currentActivity);

		Activity currentActivity = UnityPlayer.currentActivity;

		Calendar cal = Calendar.getInstance();
		// The delay is in seconds from now on the wall clock, e.g. second=60 fires one minute
		// after the call.
		cal.add(Calendar.SECOND, second);

		AlarmManager alarm = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
		Log.v("Unity", "alarm : " + alarm);

		Intent intent = new Intent(currentActivity, UnityAlarmRegister.class);
		// FLAG_NO_CREATE returns non-null only if a matching PendingIntent already exists, so the
		// loop stops at the first free code; with codes 0 and 1 pending and the counter at 0, it
		// ends at 2.
		while (PendingIntent.getBroadcast(currentActivity, _request_code, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null)
			_request_code++;
		intent.putExtra("title", title);
		intent.putExtra("ticker", txticker);
		intent.putExtra("text", txmsg);
		intent.putExtra("req_id", _request_code);

		Log.v("Unity", "_request_code : " + _request_code);

		// From API 23 setExactAndAllowWhileIdle lets the alarm fire during Doze; earlier versions
		// use setExact.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			alarm.setExactAndAllowWhileIdle(
					AlarmManager.RTC_WAKEUP,
					cal.getTimeInMillis(),
					PendingIntent.getBroadcast(currentActivity, _request_code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		else {
			alarm.setExact(
					AlarmManager.RTC_WAKEUP,
					cal.getTimeInMillis(),
					PendingIntent.getBroadcast(currentActivity, _request_code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}

		// Moves past the code just used, so the next call starts probing above it.
		_request_code++;
	}

	public static void SetAlarm_Repeat(int second, int interval, String title, String txticker, String txmsg)
	{
		Log.v("Unity", "SetAlarm_Repeat : " + second);
		Log.v("Unity", "currentActivity : " + UnityPlayer.currentActivity);

		Activity currentActivity = UnityPlayer.currentActivity;

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, second);

		AlarmManager alarm = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(currentActivity, UnityAlarmRegister.class);
		while (PendingIntent.getBroadcast(currentActivity, _request_code, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null)
			_request_code++;
		intent.putExtra("title", title);
		intent.putExtra("ticker", txticker);
		intent.putExtra("text", txmsg);
		intent.putExtra("req_id", _request_code);

		Log.v("Unity", "_request_code : " + _request_code);

		// The first firing is at cal, then about every interval seconds; the system may shift
		// inexact times. interval * 1000 is int arithmetic, so intervals above 2147483 seconds
		// overflow before widening to long.
		alarm.setInexactRepeating(
				AlarmManager.RTC_WAKEUP,
				cal.getTimeInMillis(),
				interval * 1000,
				PendingIntent.getBroadcast(currentActivity, _request_code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		_request_code++;
	}

	public static void releaseAlarm() {
		Log.v("Unity", "releaseAlarm");

		Activity currentActivity = UnityPlayer.currentActivity;

		AlarmManager am = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(currentActivity, UnityAlarmRegister.class);

		// Probes codes 0 up to _request_code + 99; e.g. a counter of 3 checks 0 through 102.
		for (int i = 0; i < _request_code + 100; ++i) {
			PendingIntent sender = PendingIntent.getBroadcast(currentActivity, i, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
			if (sender != null) {
				// Cancelling both the alarm and the PendingIntent makes later FLAG_NO_CREATE
				// probes return null, so the code becomes free again.
				am.cancel(sender);
				sender.cancel();
			}
		}

		_request_code = 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("Unity", ">Alarm Recieved: " + context);

		Bundle bundle = intent.getExtras();

		Log.v("Unity", ">title: " + bundle.getString("title"));
		Log.v("Unity", ">text: " + bundle.getString("text"));
		Log.v("Unity", ">ticker: " + bundle.getString("ticker"));
		Log.v("Unity", ">req_id: " + bundle.getInt("req_id"));

		// Offsetting by 999 gives each alarm its own id; req_id 2 becomes 1001. A repeating alarm
		// passes the same id on every firing.
		int noti_id = 999 + bundle.getInt("req_id");
		UnityGCMNotificationManager.showNotification(
				context,
				bundle.getString("title"),
				bundle.getString("text"),
				bundle.getString("ticker"),
				"",
				1,
				noti_id);
	}
}
