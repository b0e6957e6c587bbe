/*
 * Turns a broadcast carrying title and info extras into a posted notification, with the title's
 * hashCode as the notification id. On Android O and later it first creates the channel the builder
 * requires.
 */
package fabulous.ane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarms that Fabulous.scheduleNotification sets and posts their notification, with
 * the title's hash as its id so that cancelNotification can remove it.
 */
public class NotificationReceiver extends BroadcastReceiver {

	public static final String TITLE = "title";
	public static final String INFO = "info";
	private static final String CHANNEL_ID = "fabulous";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Expects a title extra: without one, title is null and title.hashCode() below throws.
		String title = intent.getStringExtra(TITLE);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists is allowed by the platform, so this can run
			// on every alarm.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setContentTitle(title);
		builder.setContentText(intent.getStringExtra(INFO));
		builder.setSmallIcon(context.getApplicationInfo().icon);
		// The same title gives the same id, so a second alarm for it replaces the shown
		// notification instead of adding one. NotificationTest looks up exactly
		// "Energy".hashCode().
		notificationManager.notify(title.hashCode(), builder.build());
	}
}
