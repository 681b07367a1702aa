package com.evtenix.unitygcmplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.evtenix.hh2.resources.R;

/**
 * Posts the local notifications that UnityAlarmRegister's alarms bring.
 */
public class UnityGCMNotificationManager {

	private static final String CHANNEL_ID = "unity_notification";

	/**
	 * Shows title and text, with the ticker, under notificationId; a later call with the same id
	 * replaces it. The alarm passes "" and 1 for extra and option; nothing here reads them.
	 */
	public static void showNotification(Context context, String title, String text, String ticker, String extra, int option, int notificationId)
	{
		Log.v("Unity", "showNotification: " + notificationId);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder;
		// From API 26 every notification belongs to a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}
		else {
			builder = new Notification.Builder(context);
		}

		builder.setSmallIcon(R.drawable.icon_notibar_small)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(ticker);

		manager.notify(notificationId, builder.build());
	}
}
